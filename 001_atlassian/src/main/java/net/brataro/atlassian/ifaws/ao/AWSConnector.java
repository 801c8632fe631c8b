/*
 * Active Objects entity of a stored AWS connector, linked to its AWS account and owning its groups.
 */
package net.brataro.atlassian.ifaws.ao;

import java.sql.Types;

import net.java.ao.Accessor;
import net.java.ao.Generator;
import net.java.ao.Mutator;
import net.java.ao.OneToMany;
import net.java.ao.schema.SQLType;
import net.brataro.atlassian.ifaws.api.AWSConnectorScope;

public interface AWSConnector extends UUIDEntity {
    String getName();

    void setName(String name);

    String getType();

    void setType(String type);

    AWSConnectorScope getScope();

    void setScope(AWSConnectorScope scope);

    @Accessor("AWS_ACCOUNTID")
    AWSAccount getAWSAccount();

    @Mutator("AWS_ACCOUNTID")
    void setAWSAccount(AWSAccount awsAccount);

    String getRoleArn();

    void setRoleArn(String roleArn);

    String getExternalId();

    void setExternalId(String externalId);

    @Accessor("IAM_POLICY")
    @SQLType(Types.CLOB)
    String getIAMPolicy();

    @Mutator("IAM_POLICY")
    void setIAMPolicy(String policy);

    @Accessor("IAM_POLICY_ARNS")
    @SQLType(Types.CLOB)
    String getIAMPolicyArns();

    @Mutator("IAM_POLICY_ARNS")
    void setIAMPolicyArns(String policyArnsJson);

    Integer getDurationSecondsMax();

    void setDurationSecondsMax(Integer durationSecondsMax);

    @Generator(V1IdValueGeneratorAWSConnector.class)
    int getV1Id();

    void setV1Id(int v1Id);

    @OneToMany
    AWSConnectorGroup[] getGroups();
}
