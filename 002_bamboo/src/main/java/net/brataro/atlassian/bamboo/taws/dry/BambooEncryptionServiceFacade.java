/*
 * Chooses between two Bamboo encryption services by the plugin version saved with an encrypted
 * value. The one-argument encrypt and decrypt always use SecretEncryptionService. The two-argument
 * decrypt sends values saved before 2.20.0-alpha to the older EncryptionService. needsReencryption
 * exposes the same version test, so callers can tell that a stored value was written with the
 * older service.
 */
package net.brataro.atlassian.bamboo.taws.dry;

import com.atlassian.bamboo.crypto.instance.SecretEncryptionService;
import com.atlassian.bamboo.security.EncryptionService;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BambooEncryptionServiceFacade {
    /**
     * The plugin version at which the encryption service implementation 
     * changed from {@link com.atlassian.bamboo.security.EncryptionService}
     * to {@link com.atlassian.bamboo.crypto.instance.SecretEncryptionService}
     */
    private static final String  ENCRYPTION_SERVICE_EXCHANGE_VERSION = "2.20.0-alpha";
    
    private static final Logger log = LoggerFactory.getLogger(BambooEncryptionServiceFacade.class);
    private final SecretEncryptionService secretEncryptionService;
    private final EncryptionService encryptionService;

    public BambooEncryptionServiceFacade(SecretEncryptionService secretEncryptionService, EncryptionService encryptionService) {
        this.secretEncryptionService = secretEncryptionService;
        this.encryptionService = encryptionService;
    }

    public String decrypt(String encrypted) {
        return secretEncryptionService.decrypt(encrypted);
    }
    
    public String encrypt(String unencrypted) {
        return secretEncryptionService.encrypt(unencrypted);
    }

    /**
     * Determines cross-plugin-version-compatible decrypted value of 
     * the given encrypted value employing encryption service matching 
     * the version specified.
     * 
     * Needs to be used when decrypting of encrypted values that have
     * been saved using a prior version of this plugin and with a
     * different / incompatible encryption service implementation.
     * 
     * If no version is given, the value is returned as is.
     */
    public String decrypt(String encrypted, String pluginVersionOnSave) {
        // Only null returns the input unchanged. A blank but non-null version falls through to the
        // legacy branch, because needsReencryption treats blank as old.
        if (null == pluginVersionOnSave) {
            log.debug("PluginVersion on save is not set");
            log.debug("... assuming unencrypted key, returning as is ...");
            return encrypted;
        }
        else if (needsReencryption(pluginVersionOnSave)) {
            log.debug("PluginVersion on save is prior to 2.20.0"); 
            log.debug("... assuming legacy Bamboo encryption, decrypting ...");
            return encryptionService.decrypt(encrypted);
        }
        else {
            log.debug("PluginVersion on save is 2.20.0 or higher");
            log.debug("... assuming current Bamboo encryption, decrypting ...");
            return secretEncryptionService.decrypt(encrypted);
        }
    }

    public boolean needsReencryption(String pluginVersionOnSave) {
        // A blank or missing version is treated as older than the switch-over version.
        if (StringUtils.isBlank(pluginVersionOnSave))
            return true;
        
        ArtifactVersionComparator pluginVersionOnSaveComparator
            = new ArtifactVersionComparator(pluginVersionOnSave);
        
        // Under Maven ordering, "2.19.3" is lower and returns true. "2.20.0-alpha" equals the
        // constant, and "2.20.0" ranks above it, so both return false.
        return pluginVersionOnSaveComparator.isLowerThan(ENCRYPTION_SERVICE_EXCHANGE_VERSION);
    }
}
