package net.brataro.atlassian.ifaws.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "connector")
@XmlAccessorType(XmlAccessType.FIELD)
public class AWSConnectorDTO {

  private int id;

  private String id2;

  private String name;

  private String type;

  private String scope;

  private Integer durationSecondsMax;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getId2() {
    return id2;
  }

  public void setId2(String id2) {
    this.id2 = id2;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getScope() {
    return scope;
  }

  public void setScope(String scope) {
    this.scope = scope;
  }

  public Integer getDurationSecondsMax() {
    return durationSecondsMax;
  }

  public void setDurationSecondsMax(Integer durationSecondsMax) {
    this.durationSecondsMax = durationSecondsMax;
  }

}
