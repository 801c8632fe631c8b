package net.brataro.atlassian.ifaws.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * AWSConnectorDTO2 plus account, role, external id, inline policy and groups; used as request and response body.
 */
@XmlRootElement(name = "connector")
@XmlAccessorType(XmlAccessType.FIELD)
public class AWSConnectorDTO21 extends AWSConnectorDTO2 {

  @XmlElement(name = "accountId", nillable = true)
  private String accountId;

  @XmlElement(name = "roleArn", nillable = true)
  private String roleArn;

  @XmlElement(name = "externalId", nillable = true)
  private String externalId;

  @XmlElement(name = "iamPolicy", nillable = true)
  private String iamPolicy;

  @XmlElement(name = "groups", nillable = true)
  private String[] groups;

  public String getAccountId() {
    return accountId;
  }

  public void setAccountId(String accountId) {
    this.accountId = accountId;
  }

  public String getRoleArn() {
    return roleArn;
  }

  public void setRoleArn(String roleArn) {
    this.roleArn = roleArn;
  }

  public String getExternalId() {
    return externalId;
  }

  public void setExternalId(String externalId) {
    this.externalId = externalId;
  }

  public String getIamPolicy() {
    return iamPolicy;
  }

  public void setIamPolicy(String iamPolicy) {
    this.iamPolicy = iamPolicy;
  }

  public String[] getGroups() {
    return groups;
  }

  public void setGroups(String[] groups) {
    this.groups = groups;
  }

}
