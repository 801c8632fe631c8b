/*
 * Configures the credentials variables task: the common fields plus the option to also create
 * caller identity variables.
 */
package net.brataro.atlassian.bamboo.ifaws;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class CredentialsVariablesTaskConfigurator extends BaseTaskConfigurator
{

    public static final String ADD_CALLER_IDENTITY_VARIABLES = "addCallerIdentityVariables";

    private static final Set<String> FIELD_COLLECTION =
            ImmutableSet.<String>builder()
                    .add(ADD_CALLER_IDENTITY_VARIABLES)
                    .build();

    @Override
    protected Set<String> getFieldCollection()
    {
        return FIELD_COLLECTION;
    }
}
