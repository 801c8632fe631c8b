package net.brataro.atlassian.ifaws.rest.v2;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "group")
@XmlAccessorType(XmlAccessType.FIELD)
public class AutocompleteGroupDTO {

    private String name;

    private String hashCode;

    public static AutocompleteGroupDTO fromGroupNameAndHashCode(String name, String hashCode) {
        AutocompleteGroupDTO autocompleteGroupDTO = new AutocompleteGroupDTO();
        autocompleteGroupDTO.name = name;
        autocompleteGroupDTO.hashCode = hashCode;
        return autocompleteGroupDTO;
    }

    public String getName() {
        return this.name;
    }

    public String getHashCode() {
        return this.hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AutocompleteGroupDTO)) {
            return false;
        }
        AutocompleteGroupDTO other = (AutocompleteGroupDTO) obj;
        return Objects.equals(name, other.name) && Objects.equals(hashCode, other.hashCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, hashCode);
    }
}
