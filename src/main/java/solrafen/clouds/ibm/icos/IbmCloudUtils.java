package solrafen.clouds.ibm.icos;

import solrafen.clouds.ibm.icos.oauth.ApiKey;

/**
 * Some utils methods for IBM Cloud.
 */
public class IbmCloudUtils {
	/**
	 * @param pCrn the CRN.
	 * @return the service instance id (eighth CRN field), or null if absent.
	 */
	static String crnToServiceInstanceId(String pCrn) {
		if (pCrn == null) {
			return null;
		}
		// crn:v1:bluemix:public:cloud-object-storage:global:a/<account>:<service-instance>::
		final String[] names = pCrn.split(":");
		if (names.length < 8) {
			return null;	
		}
		// Index 7 is the service instance field.
		return names[7] == null || names[7].isEmpty() ? null : names[7];
	}
	
	/**
	 * @param pApiKey the API key.
	 * @return the service instance id from the key's resource instance CRN, or null.
	 */
	static String getServiceInstanceId(final ApiKey pApiKey) {
		if (pApiKey == null) {
			return null;
		}
		return crnToServiceInstanceId(pApiKey.getResourceInstanceId());
	}
}
