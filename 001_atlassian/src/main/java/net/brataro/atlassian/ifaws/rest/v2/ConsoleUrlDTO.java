package net.brataro.atlassian.ifaws.rest.v2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "console")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConsoleUrlDTO {

    private String url;

    public static ConsoleUrlDTO fromUrl(String url) {
        ConsoleUrlDTO consoleUrlDTO = new ConsoleUrlDTO();
        consoleUrlDTO.url = url;
        return consoleUrlDTO;
    }

    public String getUrl() {
        return this.url;
    }
}
