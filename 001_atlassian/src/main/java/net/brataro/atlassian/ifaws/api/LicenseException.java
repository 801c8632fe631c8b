/*
 * An unchecked exception that carries a licensing failure as a LicenseErrorExtended value. Errors
 * from the Atlassian UPM LicenseError are translated by matching constant names. Anything
 * unrecognised or null becomes UNKNOWN.
 */
package net.brataro.atlassian.ifaws.api;

import com.atlassian.upm.api.license.entity.LicenseError;

public class LicenseException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public enum LicenseErrorExtended {
    EXPIRED,
    TYPE_MISMATCH,
    USER_MISMATCH,
    VERSION_MISMATCH,
    /**
     * These constants exist only on the extended side, so they can be raised directly but never
     * come out of a name match.
     */
    EDITION_MISMATCH,ROLE_EXCEEDED,ROLE_UNDEFINED,
    MISSING,
    NO_STORAGE_PLUGIN,
    UNKNOWN;

    public static LicenseErrorExtended fromLicenseError(LicenseError originalError) {
      if (null == originalError) {
        return LicenseErrorExtended.UNKNOWN;
      }

      try {
        // Matching uses the constant's name. For example, a LicenseError named EXPIRED maps to
        // EXPIRED, and a name not declared here falls into the catch.
        LicenseErrorExtended match = LicenseErrorExtended.valueOf(originalError.name());
        return match;
      } catch (IllegalArgumentException iae) {
        // No matching extended error
        return LicenseErrorExtended.UNKNOWN;
      }
    }
  }

  private final LicenseErrorExtended licenseErrorExtended;

  public LicenseException(LicenseErrorExtended error) {
    // The exception message is just the enum constant name. A null error would throw at
    // error.name(), but the LicenseError constructor never passes null, because null maps to
    // UNKNOWN.
    super(error.name());
    this.licenseErrorExtended = error;
  }

  public LicenseException(LicenseError originalError) {
    this(LicenseErrorExtended.fromLicenseError(originalError));
  }

  public LicenseErrorExtended getLicenseErrorExtended() {
    return this.licenseErrorExtended;
  }
}
