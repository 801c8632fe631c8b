/*
 * Base of the tasks still written against AWS SDK v1 (OpsWorks): AWSTask's SDK v2 credentials,
 * retry count and region are handed on to the v1 form of execute.
 */
package net.brataro.atlassian.bamboo.taws;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.RegionUtils;
import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.atlassian.bamboo.variable.CustomVariableContext;

import net.brataro.atlassian.bamboo.taws.aws.dry.SdkV1CredentialsProviderBridge;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.regions.Region;

public abstract class AWSTaskSdkV1 extends AWSTask {

    public AWSTaskSdkV1(CustomVariableContext customVariableContext, I18nBeanFactory i18nBeanFactory) {
        super(customVariableContext, i18nBeanFactory);
    }

    @Override
    protected final TaskResult execute(final TaskResultBuilder taskResultBuilder, final ConfigurationMap configurationMap, final BuildLogger buildLogger,
                final CommonTaskContext commonTaskContext, AwsCredentialsProvider credentialsProvider,
                ClientOverrideConfiguration clientConfiguration, final Region region,
                final String resourceAction)
                    throws TaskException {
        return execute(taskResultBuilder, configurationMap, buildLogger, commonTaskContext,
                new SdkV1CredentialsProviderBridge(credentialsProvider),
                new ClientConfiguration().withMaxErrorRetry(this.maxErrorRetry),
                RegionUtils.getRegion(region.id()), resourceAction);
    }

    protected abstract TaskResult execute(final TaskResultBuilder taskResultBuilder, final ConfigurationMap configurationMap, final BuildLogger buildLogger,
                final CommonTaskContext commonTaskContext, AWSCredentialsProvider credentialsProvider,
                ClientConfiguration clientConfiguration, final com.amazonaws.regions.Region region,
                final String resourceAction)
                    throws TaskException;
}
