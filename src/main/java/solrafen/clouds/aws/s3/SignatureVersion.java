/*
 * Lists the two request signing versions and converts them to and from text, ignoring case and
 * treating '-' and '_' alike.
 */
package solrafen.clouds.aws.s3;

import java.util.Locale;

public enum SignatureVersion {
	AWS2,AWS4_HMAC_SHA256;
	public static SignatureVersion fromString(String pVersion){
		if(pVersion==null) return null;
		String v=pVersion.toUpperCase(Locale.US);
		// For example "aws4-hmac-sha256" gives AWS4_HMAC_SHA256, while null or unknown text gives
		// null.
		String v1=pVersion.toUpperCase(Locale.US).replace('-', '_');
		for(SignatureVersion sv:values())
			if(sv.name().equals(v) || sv.name().equals(v1)) return sv;
		return null;
	}

	public static String toString(SignatureVersion pVersion){
		if(pVersion==null) return null;
		return pVersion.name().replace('_', '-');
	}
}
