package net.brataro.atlassian.bamboo.ifaws.vcs;

import com.atlassian.bamboo.commit.CommitFile;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.atlassian.bamboo.vcs.configuration.VcsRepositoryData;
import com.atlassian.bamboo.vcs.viewer.runtime.VcsRepositoryViewer;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.brataro.atlassian.ifaws.sso.AWSConsoleLoginUrlCreator;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@code VcsRepositoryViewer} to create a web and SSO URL for browsing the CodeCommit web or AWS Console.
 */
public class CodeCommitVcsRepositoryViewer implements VcsRepositoryViewer {
    private static final Logger log = LoggerFactory.getLogger(CodeCommitVcsRepositoryViewer.class);
    private final CustomVariableContext customVariableContext;
    private final AWSConsoleLoginUrlCreator awsConsoleLoginUrlCreator;

    public CodeCommitVcsRepositoryViewer(CustomVariableContext customVariableContext, AWSConsoleLoginUrlCreator awsConsoleLoginUrlCreator) {
        this.customVariableContext = customVariableContext;
        this.awsConsoleLoginUrlCreator = awsConsoleLoginUrlCreator;
    }

    @Nullable
    @Override
    public String getWebRepositoryUrlForFile(@NotNull CommitFile commitFile, @NotNull VcsRepositoryData vcsRepositoryData) {
        return createCodeCommitConsoleLink(vcsRepositoryData, "browse/--/" + commitFile.getName());
    }

    @Nullable
    @Override
    public String getWebRepositoryUrlForFileDiff(@NotNull CommitFile commitFile, @NotNull VcsRepositoryData vcsRepositoryData) {
        return createCodeCommitConsoleLink(vcsRepositoryData, "commit/" + commitFile.getRevision());
    }

    @Nullable
    @Override
    public String getWebRepositoryUrlForFileRevision(@NotNull CommitFile commitFile, @NotNull VcsRepositoryData vcsRepositoryData) {
        return createCodeCommitConsoleLink(vcsRepositoryData, "browse/" + commitFile.getRevision() + "/--/" + commitFile.getName());
    }

    @Nullable
    @Override
    public String getWebRepositoryUrlForRevision(@NotNull String revisionId, @NotNull VcsRepositoryData vcsRepositoryData) {
        return createCodeCommitConsoleLink(vcsRepositoryData, "commit/" + revisionId);
    }

    @NotNull
    @Override
    public Map<String, String> getWebRepositoryUrlForRevisions(Stream<String> stream, VcsRepositoryData vcsRepositoryData) {
        return stream.collect(HashMap::new,
                (map, revId) -> map.put(revId, getWebRepositoryUrlForRevision(revId, vcsRepositoryData)),
                HashMap::putAll);
    }

    private String createCodeCommitConsoleLink(@NotNull VcsRepositoryData repositoryData, @NotNull String suffix) {
        if (!repositoryData.getPluginKey().equals("com.atlassian.bamboo.plugins.atlassian-bamboo-plugin-git:gitv2")) {
            log.warn("Cannot generate link for CodeCommit web repository viewer: Repository is not of type Git v2.");
            return null; // return null for unsupported repo types
        }
        Map<String, String> configuration = repositoryData.getVcsLocation().getConfiguration();
        URI repositoryUrl = URI.create(configuration.get("repository.git.repositoryUrl"));
        String link = getCodeCommitBaseUrl(repositoryUrl.getHost(), repositoryUrl.getPath(), suffix);
        return addOptionalSSOIndirection(link, repositoryData);
    }

    private String getCodeCommitBaseUrl(String host, String path, String suffix) {
        if (host == null || path == null) {
            log.warn("Cannot generate link for CodeCommit web repository viewer: Repository definition does not match CodeCommit repository URL.");
            return null;
        }
        // parse AWS region
        String[] hostParts = host.split("\\.");
        if (hostParts[0].equals("git-codecommit")) {    // must have
            String region = hostParts[1];   // allow any here, assume valid
            // parse repository slug
            String[] repoParts = path.split("/", 4);    // Limiting to avoid flattening any slash in the Git name itself
            String repositorySlug = repoParts[3];
            // return construct console URL
            return String.format("https://%s.console.aws.amazon.com/codesuite/codecommit/repositories/%s/%s?region=%s",
                    region, repositorySlug, suffix, region);
        } else {
            log.warn("Cannot generate link for CodeCommit web repository viewer: Repository definition does not match CodeCommit repository URL.");
        }
        return null;    // fall thru
    }

    /**
     * Add potential single signon indirection, if, and only if, the selected AWS connector is not 'NO CONNECTOR', which
     * is mapped to a special ID,see {@link CodeCommitVcsRepositoryViewerConfigurator#AWS_CONNECTOR_NO_CONNECTOR_KEY}.
     *
     * @param link           the link to use form SSO
     * @param repositoryData the Bamboo repository data with possible AWS connector configuration to use
     * @return the potential SSO link if allowed per configuration, else the original link
     */
    private String addOptionalSSOIndirection(String link, VcsRepositoryData repositoryData) {
        String newLink = link;
        final Map<String, String> config = repositoryData.getViewerConfiguration().getConfiguration();
        String connectorIdSelection = config.get(CodeCommitVcsRepositoryViewerConfigurator.AWS_CONNECTOR_ID);
        boolean shouldTrySSO = StringUtils.isNotBlank(connectorIdSelection) &&
                (!CodeCommitVcsRepositoryViewerConfigurator.AWS_CONNECTOR_NO_CONNECTOR_KEY.equals(connectorIdSelection));
        if (shouldTrySSO) { // any connector
            String connectorId = connectorIdSelection;
            if (CodeCommitVcsRepositoryViewerConfigurator.AWS_CONNECTOR_VARIABLE_KEY.equals(connectorIdSelection)) {   // variable
                String variable = config.get(CodeCommitVcsRepositoryViewerConfigurator.AWS_CONNECTOR_ID_VARIABLE);
                connectorId = customVariableContext.substituteString(variable); // resolve using Bamboo's variable manager
            }
            newLink = awsConsoleLoginUrlCreator.createConsoleLoginUrl(connectorId, link);
        }
        return newLink;
    }
}
