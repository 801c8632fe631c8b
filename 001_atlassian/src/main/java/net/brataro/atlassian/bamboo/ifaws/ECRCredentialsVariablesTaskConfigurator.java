/*
 * Configures and validates the ECR credentials task. It adds one optional field, the registry id,
 * to the base configurator's fields and checks region and registry id on save. It also limits the
 * region choices to those listed for ECR.
 */
package net.brataro.atlassian.bamboo.ifaws;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.ifaws.aws.AWS;
import net.brataro.atlassian.ifaws.aws.ECR;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ECRCredentialsVariablesTaskConfigurator extends BaseTaskConfigurator
{

    public static final String REGISTRY_ID = "registryId";

    private static final Set<String> FIELD_COLLECTION =
            ImmutableSet.<String>builder()
                    .add(REGISTRY_ID)
                    .build();

    @Override
    protected Set<String> getFieldCollection()
    {
        return FIELD_COLLECTION;
    }

    @Override
    public void validate(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection)
    {
        super.validate(params, errorCollection);

        validateRegion(params, errorCollection);
        // Each check adds to the same error collection, so several problems can be reported at
        // once.
        validateRegistryId(params, errorCollection);
    }

    private void validateRegistryId(ActionParametersMap params, ErrorCollection errorCollection)
    {
        String registryId = params.getString(REGISTRY_ID);
        // A blank id is allowed because execute then passes an empty registry id list; values for
        // which isVariable holds also skip the format check, so only literal ids reach
        // ECR.isValidECRRegistryId.
        if (StringUtils.isBlank(registryId) || isVariable(registryId))
        {
            return;
        }

        if (!ECR.isValidECRRegistryId(registryId))
        {
            errorCollection.addError(
                    REGISTRY_ID,
                    getI18nBean().getText("net.brataro.atlassian.bamboo.ifaws.ecrcredentialsvariables.registryId.error"));
        }
    }

    @Override
    protected Map<String, String> getRegionMap()
    {
        // The offered regions are looked up under the "api.ecr" key.
        return AWS.getRegionMap("api.ecr");
    }
}
