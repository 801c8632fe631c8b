/*
 * Unchecked exception that carries a license problem as a LicenseErrorExtended value, whose name
 * also becomes the exception message. UPM LicenseError values map onto the extended enum by name,
 * and null or unmatched values become UNKNOWN. The message therefore always equals the name of a
 * constant here, which callers can use as a lookup key.
 */
package net.brataro.atlassian.bamboo.taws.dry;

import com.atlassian.upm.api.license.entity.LicenseError;

/**
 * The <code>LicenseException</code> class represents an exception that
 * denotes an error with the plugin license.
 */
public class LicenseException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    
    /**
     * Both constructors set this field. The first calls error.name(), so it throws on a null
     * argument and a constructed instance never holds null.
     */
    private final LicenseErrorExtended licenseErrorExtended;
    
    /**
     * Extended license error wrapper enum.
     * <p>
     * Include values of the original <code>LicenseError</code> enum
     * in addition to a dedicated missing license value as well as an 
     * unknown license value.
     * <p>
     * Enables locating values that have no equivalent in the original
     * enum but are relevant to this plugin.
     */
    public static enum LicenseErrorExtended {
        /**
         * Matching is by constant name, so a constant here pairs with a LicenseError value only
         * while both names are identical. Renaming one would map that error to UNKNOWN.
         */
        EXPIRED,
        TYPE_MISMATCH,
        USER_MISMATCH,
        VERSION_MISMATCH,
        EDITION_MISMATCH,
        ROLE_EXCEEDED,
        ROLE_UNDEFINED,
        /**
         * MISSING is thrown directly by LicenseHelper when no license is defined at all.
         */
        MISSING,
        NO_STORAGE_PLUGIN,
        UNKNOWN
        ;
        
        /**
         * Return equivalent {@link LicenseErrorExtended} from {@link LicenseError}.
         */
        public static LicenseErrorExtended fromLicenseError(LicenseError originalError) {
            if (null == originalError)
                return UNKNOWN;
            
            try {
                // valueOf throws IllegalArgumentException for any LicenseError name this enum
                // lacks, and that case is caught and mapped to UNKNOWN.
                LicenseErrorExtended match = valueOf(originalError.name());
                return match;
            }
            catch (IllegalArgumentException iae) {
                return UNKNOWN;
            }
        }
    }
    
    /**
     * Create new instance from explicit LicenseErrorExtended.
     */
    public LicenseException(LicenseErrorExtended error) {
        super(error.name());
        this.licenseErrorExtended = error;
    }
    
    /**
     * Create new instance from LicenseError.
     * <p>
     * Will create extended version from original value for
     * processing by external code.
     * <p>
     * If passed <code>LicenseError</code> value is <code>null</code>
     * internal value is set to <code>LicenseErrorExtended.UNKNOWN</code>.
     */
    public LicenseException(LicenseError originalError) {
        this(LicenseErrorExtended.fromLicenseError(originalError));
    }

    public LicenseErrorExtended getLicenseErrorExtended() {
        return licenseErrorExtended;
    }

}
