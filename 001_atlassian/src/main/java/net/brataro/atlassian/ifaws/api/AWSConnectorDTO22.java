package net.brataro.atlassian.ifaws.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * AWSConnectorDTO21 plus the managed policy ARNs (JSON).
 */
@XmlRootElement(name = "connector")
@XmlAccessorType(XmlAccessType.FIELD)
public class AWSConnectorDTO22 extends AWSConnectorDTO21 {

  @XmlElement(name = "iamPolicyArns", nillable = true)
  private String iamPolicyArns;

  public String getIamPolicyArns() {
    return iamPolicyArns;
  }

  public void setIamPolicyArns(String iamPolicyArns) {
    this.iamPolicyArns = iamPolicyArns;
  }

}
