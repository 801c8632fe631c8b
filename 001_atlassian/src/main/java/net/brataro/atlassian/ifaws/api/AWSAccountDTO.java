/*
 * A mutable JAXB bean that is written as an account element and carries an AWS account's
 * identifiers, name, key pair, cloud provider key and deletability flag. Because of field access,
 * JAXB reads and writes the private fields directly, so element names follow the field names
 * rather than getter names such as getAWSAccessKeyId.
 */
package net.brataro.atlassian.ifaws.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "account")
@XmlAccessorType(XmlAccessType.FIELD)
public class AWSAccountDTO {

  /**
   * Fixed text offered to callers. Nothing in this class assigns it to awsSecretKey or compares it
   * with that field.
   */
  public static final String AWS_SECRET_KEY_PLACEHOLDER = "Secret key intentionally retained";

  /**
   * Numeric identifier. id2 is a separate string identifier, and no setter keeps the two in step.
   */
  private int id;

  private String id2;

  private String name;

  private String awsAccessKeyId;

  private String awsSecretKey;

  private String cloudProviderKey;

  /**
   * A primitive, so it is always serialized and defaults to false when never set.
   */
  private boolean isDeletable;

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

  /**
   * Uses the is-prefixed name with get, so bean tools see a property named isDeletable.
   */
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
