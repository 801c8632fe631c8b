/*
 * Active Objects entity naming one user group that may use its AWS connector.
 */
package net.brataro.atlassian.ifaws.ao;

import net.java.ao.Accessor;
import net.java.ao.Mutator;

public interface AWSConnectorGroup extends UUIDEntity {
    String getName();

    void setName(String name);

    @Accessor("AWS_CONNECTORID")
    AWSConnector getAWSConnector();

    @Mutator("AWS_CONNECTORID")
    void setAWSConnector(AWSConnector awsConnector);
}
