/*
 * A JAXB bean that is also written as an account element, but every identifier here is a String
 * and each field carries an explicit XmlElement name. String fields are marked nillable, so a null
 * value is written as an element flagged xsi:nil instead of being left out. That lets a reader
 * tell a value that was cleared apart from one that is absent.
 */
package net.brataro.atlassian.ifaws.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "account")
@XmlAccessorType(XmlAccessType.FIELD)
public class AWSAccountDTO2 {

  /**
   * A fixed text constant. The class never writes it into awsSecretKey itself.
   */
  public static final String AWS_SECRET_KEY_PLACEHOLDER = "Secret key intentionally retained";

  /**
   * A single string id takes the place of the int id and id2 pair used in AWSAccountDTO.
   */
  @XmlElement(name = "id", nillable = true)
  private String id;

  @XmlElement(name = "name", nillable = true)
  private String name;

  @XmlElement(name = "awsAccessKeyId", nillable = true)
  private String awsAccessKeyId;

  @XmlElement(name = "awsSecretKey", nillable = true)
  private String awsSecretKey;

  @XmlElement(name = "cloudProviderKey", nillable = true)
  private String cloudProviderKey;

  /**
   * Not nillable, because a primitive boolean can never be null. It always appears, with false as
   * its default.
   */
  @XmlElement(name = "isDeletable")
  private boolean isDeletable;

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

  public String getAWSAccessKeyId() {
    return awsAccessKeyId;
  }

  public void setAWSAccessKeyId(String awsAccessKeyId) {
    this.awsAccessKeyId = awsAccessKeyId;
  }

  public String getAWSSecretKey() {
    return awsSecretKey;
  }

  public void setAWSSecretKey(String awsSecretKey) {
    this.awsSecretKey = awsSecretKey;
  }

  public boolean getIsDeletable() {
    return isDeletable;
  }

  public void setIsDeletable(boolean isDeletable) {
    this.isDeletable = isDeletable;
  }

  public String getCloudProviderKey() {
    return cloudProviderKey;
  }

  public void setCloudProviderKey(String cloudProviderKey) {
    this.cloudProviderKey = cloudProviderKey;
  }

}
