/*
 * Active Objects entity of a stored AWS account; the secret key is kept encrypted.
 */
package net.brataro.atlassian.ifaws.ao;

import net.java.ao.Accessor;
import net.java.ao.Generator;
import net.java.ao.Mutator;
import net.java.ao.OneToMany;

public interface AWSAccount extends UUIDEntity {
    String getName();

    void setName(String name);

    @Accessor("AWS_ACCESS_KEY_ID")
    String getAWSAccessKeyId();

    @Mutator("AWS_ACCESS_KEY_ID")
    void setAWSAccessKeyId(String awsAccessKeyId);

    @Accessor("AWS_SECRET_KEY")
    String getAWSSecretKey();

    @Mutator("AWS_SECRET_KEY")
    void setAWSSecretKey(String awsSecretKey);

    String getCloudProviderKey();

    void setCloudProviderKey(String cloudProviderKey);

    @Generator(V1IdValueGeneratorAWSAccount.class)
    int getV1Id();

    void setV1Id(int v1Id);

    @OneToMany
    AWSConnector[] getAWSConnectors();
}
