package net.brataro.atlassian.ifaws.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "callerIdentity")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class STSCallerIdentityDTO {
    private final String account;
    private final String arn;
    private final String userId;

    public STSCallerIdentityDTO(final String account, final String arn, final String userId) {
        this.account = account;
        this.arn = arn;
        this.userId = userId;
    }

    public String getAccount() {
        return this.account;
    }

    public String getArn() {
        return this.arn;
    }

    public String getUserId() {
        return this.userId;
    }
}
