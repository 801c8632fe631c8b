package net.brataro.atlassian.ifaws.rest.v2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "fragment")
@XmlAccessorType(XmlAccessType.FIELD)
public class MarkupFragmentDTO {

    private String markup;

    public static MarkupFragmentDTO fromString(String markup) {
        MarkupFragmentDTO markupFragmentDTO = new MarkupFragmentDTO();
        markupFragmentDTO.markup = markup;
        return markupFragmentDTO;
    }

    public String getMarkup() {
        return this.markup;
    }
}
