package net.brataro.atlassian.dry.licensing;

import com.atlassian.upm.api.license.entity.LicenseError;

public class LicenseException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	/*
	 * The LicenseErrorExtended values are matched by name against the
	 * LicenseError values reported by UPM; names that don't match map to UNKNOWN.
	 */
	public static enum LicenseErrorExtended {
		EXPIRED,						// "The license has expired."
		TYPE_MISMATCH,					// The license type does not match the request.
		USER_MISMATCH,					// The number of licensed users does not match the request.
		VERSION_MISMATCH,				// "The server version does not match the license version."
		EDITION_MISMATCH,				// "The server edition does not match the license edition."
		MISSING,						// A dummy error that is for our use only (not from Atlassian), used when upm reports no license.
		NO_STORAGE_PLUGIN,				// The license storage plugin is missing.
		UNKNOWN;
		
		public static LicenseErrorExtended fromLicenseError (final LicenseError originalError) {
			if (null == originalError) {
				return UNKNOWN;
			}
			try {
				LicenseErrorExtended match = valueOf(originalError.name());
				return match;
				
			} catch (IllegalArgumentException iae){
				return UNKNOWN;
			}
		}
	};
	
	private final LicenseErrorExtended licenseErrorExtended;
	
	
	public LicenseException(LicenseErrorExtended error) {
		// The message is the error name, used to look up the i18n error text.
		super (error.name());
		this.licenseErrorExtended = error;
	}
	
	
	public LicenseException(LicenseError originalError) {
		this(LicenseErrorExtended.fromLicenseError(originalError));
	}
	
	
    public LicenseErrorExtended getLicenseErrorExtended (){
		return licenseErrorExtended;
	}
    
}
