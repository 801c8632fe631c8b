/*
 * Resolves which SVG icon to show for a service key. The key is first turned into an icon file
 * prefix through the fixed lookup table. That prefix is formatted into a classpath resource name
 * to test whether a service-specific icon exists. If it does, the same prefix is formatted into a
 * web-resource URL; otherwise the generic icon URL is returned. All members are static and the
 * table is immutable, so nothing here holds mutable shared state. The "Custom extensions" entries
 * point their keys at shared prefixes such as "general" or "managementconsole" rather than at a
 * name of their own.
 */
package net.brataro.atlassian.ifaws.aws;

import com.atlassian.plugin.util.ClassLoaderUtils;
import com.google.common.collect.ImmutableMap;

import java.net.URL;
import java.util.Map;

import net.brataro.atlassian.dry.PluginInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the logic to retrieve properly sanitized icons.
 */
public class AWSIcons {

    /**
     * Custom icon lookup table in case the service name and the file name deviate in some way and don't fit together.
     */
    private static final Map<String, String> SERVICE_ICON_NAME_DEVIATIONS = new ImmutableMap.Builder<String, String>()
            .put("accessanalyzer", "identityandaccessmanagement")
            .put("acm", "certificatemanager")
            .put("acm-pca", "certificatemanager")
            .put("aiq", "iq")
            .put("amp", "managedserviceforprometheus")
            .put("amazonlocationservice", "locationservice")
            .put("amplifybackend", "amplify")
            .put("apigatewaymanagementapi", "apigateway")
            .put("apigatewayv2", "apigateway")
            .put("appintegrations", "appflow")
            .put("application-autoscaling", "applicationautoscaling")
            .put("application-insights", "cloudwatch")
            .put("augmentedairuntime", "augmentedaia2i")
            .put("cloudhsmv2", "cloudhsm")
            .put("cloudsearch", "cloudsearch")
            .put("codeguruprofiler", "codeguru")
            .put("codeguru-reviewer", "codeguru")
            .put("codestar-connections", "codestar")
            .put("codestar-notifications", "codestar")
            .put("cognito-identity", "cognito")
            .put("cognito-idp", "cognito")
            .put("cognito-sync", "cognito")
            .put("comprehendmedical", "comprehend")
            .put("compute-optimizer", "computeoptimizer")
            .put("connect-contact-lens", "connect")
            .put("connectparticipant", "connect")
            .put("cur", "costandusagereport")
            .put("customer-profiles", "connect")
            .put("databrew", "gluedatabrew")
            .put("dax", "dynamodb")
            .put("deeplens", "deeplense")
            .put("discovery", "applicationdiscoveryservice")
            .put("dms", "databasemigrationservice")
            .put("docdb", "documentdb")
            .put("devops-guru", "devopsguru")
            .put("ds", "directoryservice")
            .put("dynamodbstreams", "dynamodb")
            .put("ebs", "elasticblockstore")
            .put("ecr-public", "elasticcontainerregistry")
            .put("ecr", "elasticcontainerregistry")
            .put("ecs", "elasticcontainerservice")
            .put("efs", "elasticfilesystem")
            .put("eks", "elasticcontainerkubernetes")
            .put("elastic-inference", "elasticinference")
            .put("elb", "elasticloadbalancing")
            .put("emr-containers", "emr")
            .put("es", "elasticsearchservice")
            .put("events", "eventbridge")
            .put("expressworkflow", "stepfunctions")
            .put("finspace-data", "finspace")
            .put("firehose", "kinesisfirehose")
            .put("fms", "firewallmanager")
            .put("forecastquery", "forecast")
            .put("freertosota", "freertos")
            .put("fsx-lustre", "fsxforlustre")
            .put("fsx-windows", "fsxforwindowsfileserver")
            .put("glacier", "simplestorageserviceglacier")
            .put("greengrass", "iotgreengrass")
            .put("health", "personalhealthdashboard")
            .put("iam", "identityandaccessmanagement")
            .put("identitystore", "singlesignon")
            .put("imagebuilder", "ec2imagebuilder")
            .put("iot-data", "iotanalytics")
            .put("iot", "iotcore")
            .put("iot1click-devices", "iot1click")
            .put("iot1click-projects", "iot1click")
            .put("iotdeviceadvisor", "iotdevicemanagement")
            .put("iotfleethub", "iotdevicemanagement")
            .put("iotevents-data", "iotevents")
            .put("iotwireless", "iotcore")
            .put("ivs", "interactivevideoservice")
            .put("kafka", "managedstreamingforkafka")
            .put("kinesis", "kinesisdatastreams")
            .put("kinesisanalytics", "kinesisdataanalytics")
            .put("kinesisvideo", "kinesisvideostreams")
            .put("kms", "keymanagementservice")
            .put("lex-models", "lex")
            .put("lex-runtime", "lex")
            .put("lexv2-models", "lex")
            .put("license-manager", "licensemanager")
            .put("logs", "cloudwatch")
            .put("lookoutequipment", "lookoutforequipment")
            .put("lookoutmetrics", "lookoutformetrics")
            .put("lookoutvision", "lookoutforvision")
            .put("marketplace", "marketplacelight")
            .put("marketplacecommerceanalytics", "marketplacelight")
            .put("marketplace-entitlement", "marketplacelight")
            .put("mcs", "keyspaces")
            .put("mediaconnect", "elementalmediaconnect")
            .put("mediaconvert", "elementalmediaconvert")
            .put("medialive", "elementalmedialive")
            .put("mediapackage", "elementalmediapackage")
            .put("mediapackage-vod", "elementalmediapackage")
            .put("mediastore", "elementalmediastore")
            .put("mediastore-data", "elementalmediastore")
            .put("mediatailor", "elementalmediatailor")
            .put("meteringmarketplace", "marketplacelight")
            .put("mgh", "migrationhub")
            .put("mgn", "managedserviceforgrafana")
            .put("mobile", "consolemobileapplication")
            .put("mwaa", "managedworkflowsforapacheairflow")
            .put("networkmanager", "transitgateway")
            .put("network-firewall", "networkfirewall")
            .put("nimble", "nimblestudio")
            .put("opsworkschefautomate", "opsworks")
            .put("opsworkscm", "opsworks")
            .put("opsworkspuppetenterprise", "opsworks")
            .put("phd", "personalhealthdashboard")
            .put("pi", "rds")
            .put("pinpoint-email", "pinpoint")
            .put("pinpoint-sms-voice", "pinpoint")
            .put("pricing", "costandusagereport")
            .put("qldb", "quantumledgerdatabase")
            .put("qldb-session", "quantumledgerdatabase")
            .put("ram", "resourceaccessmanager")
            .put("rds-data", "rds")
            .put("rdsvmware", "rdsonvmware")
            .put("redshift-data", "redshift")
            .put("resource-groups", "systemsmanager")
            .put("resourcegroupstaggingapi", "systemsmanager")
            .put("route53domains", "route53")
            .put("route53resolver", "route53")
            .put("s3outposts", "s3onoutpostsstorage")
            .put("s3", "simplestorageservice")
            .put("s3control", "simplestorageservice")
            .put("sagemaker-featurestore-runtime", "sagemaker")
            .put("sagemaker-runtime", "sagemaker")
            .put("schemas", "eventbridge")
            .put("serverlessrepo", "serverlessapplicationrepository")
            .put("servicediscovery", "cloudmap")
            .put("servicecatalog-appregistry", "servicecatalog")
            .put("ses", "simpleemailservice")
            .put("signer", "identityandaccessmanagement")
            .put("sms-voice", "pinpoint")
            .put("sms", "pinpoint")
            .put("sns", "simplenotificationservice")
            .put("sqs", "simplequeueservice")
            .put("ssm-contacts", "systemsmanager")
            .put("ssm-incidents", "systemsmanagerincidentmanager")
            .put("ssm", "systemsmanager")
            .put("sso", "singlesignon")
            .put("sso-oidc", "singlesignon")
            .put("sts", "identityandaccessmanagement")
            .put("synthetics", "cloudwatch")
            .put("transcribemedical", "transcribe")
            .put("transfer", "transferfamily")
            .put("vpc", "virtualprivatecloud")
            .put("vpn", "clientvpn")
            .put("waf-regional", "waf")
            .put("wam", "workspaces")
            .put("workmailmessageflow", "workmail")

            /*
             * Custom extensions
             */
            .put("dlm", "general")
            .put("fis", "general")
            .put("importexport", "general")
            .put("machinelearning", "general")
            .put("mturk", "general")
            .put("sdb", "general")
            .put("service-quotas", "managementconsole")
            .put("swf", "stepfunctions")
            .put("states", "stepfunctions")
            .build();

    private static final Logger log = LoggerFactory.getLogger(AWSIcons.class);

    /**
     * Classpath folder, with no leading slash, on which both the generic and the per-service
     * resource names are built. It has to stay in step with AWS_ICON_RESOURCE_URL_BASE, because
     * hasOwnIcon checks this folder while getIconUrlForService returns a URL under the
     * web-resource base.
     */
    private static final String ICON_RESOURCE_PATH_BASE = "net/brataro/atlassian/ifaws/svg/";

    /**
     * Public classpath name of the generic icon, the resource counterpart of
     * AWS_ICON_RESOURCE_URL_GENERIC.
     */
    public static final String GENERIC_ICON_RESOURCE_PATH
            = ICON_RESOURCE_PATH_BASE + "genericAwsIcon.svg";

    /**
     * Format template whose single %s takes the icon prefix, so prefix "simplestorageservice"
     * gives the name ending in svg/simplestorageserviceServiceIcon.svg.
     */
    private static final String SERVICE_ICON_RESOURCE_PATH_TEMPLATE
            = ICON_RESOURCE_PATH_BASE + "%sServiceIcon.svg";

    /**
     * Browser-facing base, made of the plugin resource base URL followed by the web resource key
     * and its svg folder.
     */
    private static final String AWS_ICON_RESOURCE_URL_BASE
            = PluginInfo.PLUGIN_RESOURCE_BASE_URL + "ifaws-main-web-resource/svg/";

    private static final String AWS_ICON_RESOURCE_URL_GENERIC
            = AWS_ICON_RESOURCE_URL_BASE + "genericAwsIcon.svg";

    /**
     * Uses the same file-name pattern as SERVICE_ICON_RESOURCE_PATH_TEMPLATE, so a prefix that
     * passed the classpath check yields a URL naming the same file.
     */
    private static final String AWS_ICON_RESOURCE_URL_SERVICE_TEMPLATE
            = AWS_ICON_RESOURCE_URL_BASE + "%sServiceIcon.svg";

    /**
     * Translates a service key into the file prefix used by both templates. Keys with a table
     * entry are replaced and any other key is returned unchanged, so "sqs" becomes
     * "simplequeueservice" while "lambda" stays "lambda".
     */
    public static String mapServiceKeyToIconPrefix(final String service) {

        // The lookup is a single, case-sensitive step. A returned value is not looked up again,
        // and "S3" would not match the "s3" entry.
        String iconPrefix = SERVICE_ICON_NAME_DEVIATIONS.get(service);

        return null != iconPrefix ? iconPrefix : service;
    }

    /**
     * Returns true only when an SVG named after the mapped prefix can be found by the class loader
     * of this class. The class loader is queried on every call and nothing is cached.
     */
    public static boolean hasOwnIcon(final String service) {
        String expectedResourceName = String.format(
                SERVICE_ICON_RESOURCE_PATH_TEMPLATE,
                mapServiceKeyToIconPrefix(service));

        // A null URL means there is no such resource, and that is the only signal used; the file
        // content is never read.
        URL resourceUrl = ClassLoaderUtils.getResource(expectedResourceName, AWSIcons.class);

        return null != resourceUrl;
    }

    /**
     * Always returns a non-null string: the service-specific URL when hasOwnIcon finds the file,
     * otherwise the generic one. For example, "iam" maps to "identityandaccessmanagement", and if
     * identityandaccessmanagementServiceIcon.svg is on the classpath the result ends in
     * svg/identityandaccessmanagementServiceIcon.svg.
     */
    public static String getIconUrlForService(final String service) {
        if (hasOwnIcon(service)) {
            // The prefix is computed again here, so the mapping must stay deterministic for the
            // URL to name the same file that hasOwnIcon found.
            return String.format(AWS_ICON_RESOURCE_URL_SERVICE_TEMPLATE, mapServiceKeyToIconPrefix(service));
        } else {
            return getIconUrlGeneric();
        }
    }

    /**
     * Fixed URL of the fallback icon. It is returned both for unmapped keys without a file and for
     * mapped prefixes with no matching file.
     */
    public static String getIconUrlGeneric() {
        return AWS_ICON_RESOURCE_URL_GENERIC;
    }
}
