// Stand-in for AWS: writes the SDK v1 regions file (-Dcom.amazonaws.regions.RegionUtils.fileOverride)
// that sends every service the plugins call, in every region, to the stand-in.
package standin.aws;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static standin.aws.Xml.el;

public final class RegionsOverride {

    static final List<String> REGIONS = List.of("us-east-1", "us-east-2", "us-west-1", "us-west-2", "ca-central-1",
            "ca-west-1", "mx-central-1", "sa-east-1", "eu-west-1", "eu-west-2", "eu-west-3", "eu-central-1",
            "eu-central-2", "eu-north-1", "eu-south-1", "eu-south-2", "il-central-1", "me-central-1", "me-south-1",
            "af-south-1", "ap-east-1", "ap-east-2", "ap-south-1", "ap-south-2", "ap-southeast-1", "ap-southeast-2",
            "ap-southeast-3", "ap-southeast-4", "ap-southeast-5", "ap-southeast-6", "ap-southeast-7", "ap-northeast-1",
            "ap-northeast-2", "ap-northeast-3", "cn-north-1", "cn-northwest-1", "us-gov-west-1", "us-gov-east-1");

    /** Endpoint prefixes, as the v1 clients and the plugins' region lists name them. */
    static final List<String> SERVICES = List.of("api.ecr", "apprunner", "cloudformation", "codeartifact",
            "codedeploy", "ec2", "ecs", "elasticbeanstalk", "lambda", "opsworks", "s3", "ssm", "states", "sts");

    private RegionsOverride() {
    }

    /** @param hostAndPort the stand-in's HTTPS listener: SDK v1 keeps its own protocol (https) and drops the file's */
    public static Path write(Path file, String hostAndPort) throws IOException {
        StringBuilder xml = new StringBuilder("<XmlRegionMetadata><Regions>");
        for (String region : REGIONS) {
            region(xml, region, SERVICES, hostAndPort);
        }
        // The v1 STS client sends most regions to this global pseudo-region unless AWS_STS_REGIONAL_ENDPOINTS=regional
        region(xml, "aws-global", List.of("sts"), hostAndPort);
        return Files.writeString(file, xml.append("</Regions></XmlRegionMetadata>"), StandardCharsets.UTF_8);
    }

    private static void region(StringBuilder xml, String region, List<String> services, String hostAndPort) {
        xml.append("<Region>").append(el("Name", region))
                .append(el("Domain", region.startsWith("cn-") ? "amazonaws.com.cn" : "amazonaws.com"));
        for (String service : services) {
            xml.append("<Endpoint>").append(el("ServiceName", service)).append(el("Http", true))
                    .append(el("Https", true)).append(el("Hostname", hostAndPort)).append("</Endpoint>");
        }
        xml.append("</Region>");
    }
}
