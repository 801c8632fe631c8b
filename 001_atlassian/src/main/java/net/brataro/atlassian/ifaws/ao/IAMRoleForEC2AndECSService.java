/*
 * Placeholder account check from the time the EC2/ECS instance role was the only external
 * credentials source; ExternalCredentialsProviderService now covers every source.
 */
package net.brataro.atlassian.ifaws.ao;

import net.brataro.atlassian.ifaws.api.ExternalCredentialsProviderService;
import net.brataro.atlassian.ifaws.model.AWSAccountEntity;

public final class IAMRoleForEC2AndECSService {

    private IAMRoleForEC2AndECSService() {
    }

    public static boolean isEC2PlaceholderAccount(AWSAccountEntity awsAccount) {
        return ExternalCredentialsProviderService.isPlaceholderAccount(awsAccount);
    }
}
