package net.brataro.atlassian.bamboo.ifaws.vcs;

import static net.brataro.atlassian.ifaws.IfawsTestHost.createBehindLicence;
import static net.brataro.atlassian.ifaws.IfawsTestHost.createConnector;
import static net.brataro.atlassian.ifaws.IfawsTestHost.host;
import static net.brataro.atlassian.ifaws.IfawsTestHost.plugin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.bamboo.collections.ActionParametersMapImpl;
import com.atlassian.bamboo.commit.CommitFile;
import com.atlassian.bamboo.utils.error.SimpleErrorCollection;
import com.atlassian.bamboo.vcs.configuration.VcsLocationDefinition;
import com.atlassian.bamboo.vcs.configuration.VcsRepositoryData;
import com.atlassian.bamboo.vcs.viewer.configuration.VcsRepositoryViewerDefinition;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/** CodeCommit links for commits, files and diffs, signed in through a connector or not, and their configurator. */
public class CodeCommitVcsRepositoryViewerTest {

    private static final String GIT = "com.atlassian.bamboo.plugins.atlassian-bamboo-plugin-git:gitv2";
    private static final String REPO = "https://git-codecommit.eu-west-1.amazonaws.com/v1/repos/my-repo";
    private static final String CONSOLE = "https://eu-west-1.console.aws.amazon.com/codesuite/codecommit/repositories/my-repo/";
    private static final CommitFile FILE = new CommitFile() {
        public String getName() {
            return "src/Main.java";
        }

        public String getRevision() {
            return "abc123";
        }
    };
    private static String developers;
    private static Element module;

    @BeforeClass
    public static void connector() throws Exception {
        developers = createConnector("developers", "ASSUME_ROLE", "arn:aws:iam::123456789012:role/dev", null, "developers");
        module = plugin().module("codecommit-repository-viewer");
    }

    private static VcsRepositoryData repository(String pluginKey, String url, String connectorId) {
        return new VcsRepositoryData() {
            public String getPluginKey() {
                return pluginKey;
            }

            public VcsLocationDefinition getVcsLocation() {
                return () -> Map.of("repository.git.repositoryUrl", url);
            }

            public VcsRepositoryViewerDefinition getViewerConfiguration() {
                return () -> Map.of("awsConnectorId", connectorId, "awsConnectorIdVariable", "");
            }
        };
    }

    @Test
    public void linksForCommitFileAndDiff() throws Exception {
        CodeCommitVcsRepositoryViewer viewer = (CodeCommitVcsRepositoryViewer) plugin().create(module.attributeValue("class"));
        VcsRepositoryData plain = repository(GIT, REPO, "AWS_CONNECTOR_NO_CONNECTOR_KEY");
        assertEquals(CONSOLE + "commit/abc123?region=eu-west-1", viewer.getWebRepositoryUrlForRevision("abc123", plain));
        assertEquals(CONSOLE + "browse/--/src/Main.java?region=eu-west-1", viewer.getWebRepositoryUrlForFile(FILE, plain));
        assertEquals(CONSOLE + "browse/abc123/--/src/Main.java?region=eu-west-1", viewer.getWebRepositoryUrlForFileRevision(FILE, plain));
        assertEquals(Map.of("abc123", CONSOLE + "commit/abc123?region=eu-west-1", "def456", CONSOLE + "commit/def456?region=eu-west-1"),
                viewer.getWebRepositoryUrlForRevisions(Stream.of("abc123", "def456"), plain));

        String diff = viewer.getWebRepositoryUrlForFileDiff(FILE, repository(GIT, REPO, developers));
        assertEquals(host().getBaseUrl() + "/plugins/servlet/identity-federation-for-aws/aws-console-login/" + developers + "?destination="
                + URLEncoder.encode(CONSOLE + "commit/abc123?region=eu-west-1", StandardCharsets.UTF_8), diff);

        assertNull(viewer.getWebRepositoryUrlForRevision("abc123", repository("com.atlassian.bamboo.plugins.atlassian-bamboo-plugin-hg:hg", REPO, developers)));
        assertNull(viewer.getWebRepositoryUrlForRevision("abc123", repository(GIT, "https://github.com/o/my-repo.git", "AWS_CONNECTOR_NO_CONNECTOR_KEY")));
        assertEquals(Set.of("abc123", "def456"), viewer.getWebRepositoryUrlForRevisions(Stream.of("abc123", "def456"),
                repository(GIT, "https://github.com/o/my-repo.git", "AWS_CONNECTOR_NO_CONNECTOR_KEY")).keySet());
        assertEquals(host().getBaseUrl() + "/plugins/servlet/identity-federation-for-aws/aws-console-login/" + developers,
                viewer.getWebRepositoryUrlForRevision("abc123", repository(GIT, "https://github.com/o/my-repo.git", developers)));
    }

    @Test
    public void configuratorValidatesAndStoresTheConnectorChoice() throws Exception {
        String configuratorClass = module.element("configuration").attributeValue("class");
        CodeCommitVcsRepositoryViewerConfigurator configurator = (CodeCommitVcsRepositoryViewerConfigurator) plugin().create(configuratorClass);
        Map<String, Object> create = new HashMap<>();
        configurator.populateContextForCreate(create);
        assertTrue(create.get("messages").toString(), create.get("messages").toString().contains("License problem"));
        assertEquals(Map.of("AWS_CONNECTOR_NO_CONNECTOR_KEY", "No AWS connector (links without sign-in)", "-1",
                "No license: AWS connectors cannot be listed."), create.get("awsConnectorIdOptions"));

        SimpleErrorCollection errors = new SimpleErrorCollection();
        configurator.validate(new ActionParametersMapImpl(Map.of()), errors);
        configurator.validate(new ActionParametersMapImpl(Map.of("awsConnectorId", "AWS_CONNECTOR_VARIABLE_KEY", "awsConnectorIdVariable", "connector")), errors);
        assertEquals(Map.of("awsConnectorId", List.of("Choose an AWS connector."),
                "awsConnectorIdVariable", List.of("Enter a variable such as ${bamboo.awsConnectorId}.")), errors.getFieldErrors());

        CodeCommitVcsRepositoryViewerConfigurator behind = createBehindLicence(CodeCommitVcsRepositoryViewerConfigurator.class, "user");
        Map<String, Object> edit = new HashMap<>();
        Map<String, String> config = behind.generateConfigMap(new ActionParametersMapImpl(Map.of("awsConnectorId", developers)), null);
        behind.populateContextForEdit(edit, () -> config);
        assertEquals(List.of("AWS_CONNECTOR_NO_CONNECTOR_KEY", developers, "AWS_CONNECTOR_VARIABLE_KEY"),
                List.copyOf(((Map<?, ?>) edit.get("awsConnectorIdOptions")).keySet()));
        assertEquals(developers, edit.get("awsConnectorId"));
        SimpleErrorCollection unknown = new SimpleErrorCollection();
        behind.validate(new ActionParametersMapImpl(Map.of("awsConnectorId", "nope")), unknown);
        behind.validate(new ActionParametersMapImpl(Map.of("awsConnectorId", developers)), unknown);
        assertEquals(Map.of("awsConnectorId", List.of("There is no AWS connector with this id.")), unknown.getFieldErrors());
    }
}
