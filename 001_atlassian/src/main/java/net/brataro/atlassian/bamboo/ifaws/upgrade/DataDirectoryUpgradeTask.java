/*
 * Decides, from the host version and whether SAL reports a shared home, which build number this
 * plugin upgrade task reports, and when run moves the plugin's "keys" directory from the local
 * home's data/<plugin key> folder to the same path under the shared home, then deletes the local
 * folder. Both getBuildNumber and doUpgrade call getUpgradabilityStatus, so the status is
 * recomputed on each call rather than cached. Only SHARED_HOME_AVAILABLE leads doUpgrade into
 * tryUpgrade, which stops early when there is no local plugin directory or it already equals the
 * shared one.
 */
package net.brataro.atlassian.bamboo.ifaws.upgrade;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.brataro.atlassian.dry.ApplicationVersionComparator;
import net.brataro.atlassian.dry.ExtendedApplicationProperties;
import net.brataro.atlassian.dry.PluginInfo;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The aim here is to ensure the plugin data directory is not on the local file system, but on the shared home
 * directory, iff the latter is available, i.e. the SAL version provides the new method
 * com.atlassian.sal.api.ApplicationProperties#getSharedHomeDirectory() {@link ApplicationProperties#getSharedHomeDirectory()}.
 */
public class DataDirectoryUpgradeTask implements PluginUpgradeTask {
    private static final Logger log = LoggerFactory.getLogger(DataDirectoryUpgradeTask.class);

    /**
     * Used both for the host version check and for probing the SAL shared home directory.
     */
    private final ApplicationProperties applicationProperties;
    /**
     * Supplies the local and shared home directories as File objects used to build the plugin
     * paths.
     */
    private final ExtendedApplicationProperties extendedApplicationProperties;

    public DataDirectoryUpgradeTask(ApplicationProperties applicationProperties,
                                    ExtendedApplicationProperties extendedApplicationProperties) {
        this.applicationProperties = applicationProperties;
        this.extendedApplicationProperties = extendedApplicationProperties;
    }

    /**
     * The build number determines whether the upgrade will run, it uses the SAL method
     * com.atlassian.sal.api.ApplicationProperties#getSharedHomeDirectory() {@link ApplicationProperties#getSharedHomeDirectory()}
     * to determine the result.
     *
     * @return the IFAWS build number to indicate the state of the shared home directory, see {@link UpgradabilityStatus} for details
     */
    @Override
    public int getBuildNumber() {
        // The number follows the status, e.g. 201500002 when a shared home is present, 201500001
        // when SAL reports none, and 201500000 when the host is below 7.1.0 or the SAL method is
        // missing.
        final int buildNumber = getUpgradabilityStatus().getBuildNumber();
        log.debug("getBuildNumber called, returning: " + String.valueOf(buildNumber));
        return buildNumber;
    }

    @Override
    public String getPluginKey() {
        return PluginInfo.PLUGIN_KEY;
    }

    @Override
    public String getShortDescription() {
        return "Ensure shared home directory usage";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        log.info("Check if plugin data directory needs to be moved to shared home directory ...");
        List<Message> messages = new ArrayList<>();
        // Evaluated again here, independent of the value returned earlier by getBuildNumber.
        final UpgradabilityStatus upgradabilityStatus = getUpgradabilityStatus();
        log.debug(String.format("... got UpgradabilityStatus '%s', isUpgradable = '%s", upgradabilityStatus.name(), upgradabilityStatus.isUpgradable()));
        if (upgradabilityStatus.isUpgradable()) {
            log.info("... shared home directory should be available, attempt upgrade");
            return tryUpgrade();
        } else {
            log.info("... no shared home directory available, no upgrade needed");
        }
        return messages;
    }


    private Collection<Message> tryUpgrade() throws Exception {
        log.info("Attempting plugin data directory upgrade, ensuring migration to shared home, if needed");
        List<Message> messages = new ArrayList<>();
        final File localHome = extendedApplicationProperties.getLocalHomeDirectory();
        // For a local home of /var/bamboo this yields /var/bamboo/data/<plugin key>.
        final File legacyPluginHome = createAbstractPluginHomeDirectory(localHome);
        log.debug("Determined legacy plugin home at: {}", legacyPluginHome.getAbsolutePath());
        // A plain file at that path counts as no legacy directory.
        final boolean hasLegacyPluginHome = legacyPluginHome.exists() && legacyPluginHome.isDirectory();
        if (!hasLegacyPluginHome) {
            log.info("No legacy plugin home directory found, nothing to upgrade");
            return messages;
        }

        // Fetched only after a legacy directory is known to exist.
        final File sharedHome = extendedApplicationProperties.getSharedHomeDirectory();
        final File sharedPluginHome = createAbstractPluginHomeDirectory(sharedHome);
        log.debug("Determined shared plugin home at: {}", sharedPluginHome.getAbsolutePath());
        // File.equals compares the path names as given, without resolving them to canonical paths.
        final boolean legacyPluginHomeIsSharedHome = sharedPluginHome.equals(legacyPluginHome);
        if (legacyPluginHomeIsSharedHome) {
            log.info("Legacy plugin home directory already in shared home, nothing to upgrade");
            return messages;
        }

        log.info("Found legacy plugin home directory, checking for possible data migration needs");
        // Only this subdirectory is carried over; anything else under the legacy plugin home is
        // removed with it below.
        final File legacyKeysDirectory = new File(legacyPluginHome, "keys");
        final boolean hasKeysDirectory = legacyKeysDirectory.exists() && legacyKeysDirectory.isDirectory();
        if (hasKeysDirectory) {
            log.info("Found legacy keys directory, migrating to new shared plugin home");
            final File sharedKeysDirectory = new File(sharedPluginHome, "keys");
            // Copies recursively and creates the target if needed; an IOException propagates out
            // of doUpgrade before the deletion step, so the legacy data is kept when the copy
            // fails.
            FileUtils.copyDirectory(legacyKeysDirectory, sharedKeysDirectory);
        }
        log.info("Removing legacy plugin home directory");
        // Failures are swallowed, so a partly deleted legacy directory is not reported.
        FileUtils.deleteQuietly(legacyPluginHome);  // ignore errors

        return messages;
    }

    /**
     * Despite the parameter name, also called with the shared home; the path is
     * <home>/data/<plugin key>.
     */
    private File createAbstractPluginHomeDirectory(File localHome) {
        final File legacyDataHome = new File(localHome, "data");
        final File legacyPluginHome = new File(legacyDataHome, getPluginKey());
        return legacyPluginHome;
    }


    /**
     * This enum reflects the possible upgradability states this upgrade task can be in.
     */
    private enum UpgradabilityStatus {
        /**
         * Only SHARED_HOME_AVAILABLE is upgradable; each constant carries a distinct build number.
         */
        SAL_TO_OLD(false, 201500000),
        SHARED_HOME_UNAVAILABLE(false, 201500001),
        SHARED_HOME_AVAILABLE(true, 201500002);

        private boolean isUpgradable;
        private int buildNumber;

        UpgradabilityStatus(boolean canUpgrade, int buildNumber) {
            this.isUpgradable = canUpgrade;
            this.buildNumber = buildNumber;
        }

        public boolean isUpgradable() {
            return isUpgradable;
        }

        public int getBuildNumber() {
            return buildNumber;
        }
    }

    private UpgradabilityStatus getUpgradabilityStatus() {
        log.debug("Determine upgradabilty, based on SAL methods depending on host app version");
        final ApplicationVersionComparator versionComparator = new ApplicationVersionComparator(applicationProperties);
        // Hosts below 7.1.0 skip the SAL probe entirely and end as SAL_TO_OLD.
        if (versionComparator.isHigherOrEqualTo("7.1.0")) {
            log.debug("... Bamboo >= 7.1.0, should be able to use new SAL method");
            try {
                // An empty Optional means the host runs without a shared home, giving
                // SHARED_HOME_UNAVAILABLE.
                final Optional<Path> homeDirOptional = applicationProperties.getSharedHomeDirectory(); // NoSuchMethodError if not available
                if (homeDirOptional.isPresent()) {  // shared home directory available, upgrade possible
                    log.debug("... shared home available, can upgrade");
                    return UpgradabilityStatus.SHARED_HOME_AVAILABLE;
                }
                log.debug("... shared home unavailable, cannot upgrade");
                return UpgradabilityStatus.SHARED_HOME_UNAVAILABLE;
            } catch (java.lang.NoSuchMethodError e) {  // 7.1+ but no such API
                log.warn("... unexpected NoSuchMethodError for getSharedHomeDirectory(), assuming SAL to old despite Bamboo version suggesting otherwise");
                /* fall through to SAL_TO_OLD */
            }
        } else {
            log.debug("... Bamboo < 7.1.0, can't upgrade");
        }
        return UpgradabilityStatus.SAL_TO_OLD;
    }
}
