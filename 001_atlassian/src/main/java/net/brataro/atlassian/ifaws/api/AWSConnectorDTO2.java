package net.brataro.atlassian.ifaws.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "connector")
@XmlAccessorType(XmlAccessType.FIELD)
public class AWSConnectorDTO2 {

  @XmlElement(name = "id", nillable = true)
  private String id;

  @XmlElement(name = "name", nillable = true)
  private String name;

  @XmlElement(name = "type", nillable = true)
  private String type;

  @XmlElement(name = "scope", nillable = true)
  private String scope;

  @XmlElement(name = "durationSecondsMax", nillable = true)
  private Integer durationSecondsMax;

  @XmlElement(name = "partition", nillable = true)
  private String partition;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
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

  public String getPartition() {
    return partition;
  }

  public void setPartition(String partition) {
    this.partition = partition;
  }

}
