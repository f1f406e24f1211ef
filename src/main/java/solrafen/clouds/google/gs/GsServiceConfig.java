/*
 * Holds Google Storage session settings layered on the base storage config. initFrom resets every
 * field from its key or default, doUpdateFrom merges keys into the current values, and
 * doToProperties writes the fields back as strings. The public getters expose the values. Four
 * setters let callers override fields in memory, and the new value reaches Properties only on the
 * next doToProperties.
 */
package solrafen.clouds.google.gs;

import solrafen.clouds.aws.s3.StorageServiceConfig;
import solrafen.frameworks.config.ConfigProps;

import java.util.Properties;

/**
 * Google Storage settings on top of the base storage config, all under keys prefixed
 * "solrafen.gssession.". Any new field must be handled in initFrom, doUpdateFrom and doToProperties
 * with the same key, or it won't survive a save and reload.
 */
public class GsServiceConfig extends StorageServiceConfig {
	private String mPKCS12Path;
	private String mOAuth2Scopes;
	private String mServiceId;
	private String mProjectId;
	private boolean mPackedOAuth2;

	private String mMultipartSegmentsDir;
	private String mMultipartSegmentsComposeDir;
	private int    mMaxSegmentsPerCompose;

	public GsServiceConfig(Properties pProps) {
		super(pProps);
	} 

	/**
	 * Sets every field from scratch. Unset string keys become null, except the segment
	 * directories, which default to ".solrafen-segments" and "compose". The compose limit defaults
	 * to 1024 and the packed flag to false.
	 */
	protected void initFrom(ConfigProps pProps) {
		super.initFrom(pProps);
		mPKCS12Path    = pProps.getStringProperty("solrafen.gssession.pk12", null);
		mOAuth2Scopes  = pProps.getStringProperty("solrafen.gssession.oauth2.scopes", null);
		mServiceId     = pProps.getStringProperty("solrafen.gssession.serviceId", null);
		mProjectId     = pProps.getStringProperty("solrafen.gssession.projectId", null);
		mPackedOAuth2  = pProps.getBoolProperty("solrafen.gssession.packedOAuth2",false);
		mMultipartSegmentsDir          = pProps.getStringProperty("solrafen.gssession.multipart-upload.segment-dir",         ".solrafen-segments");
		mMultipartSegmentsComposeDir = pProps.getStringProperty("solrafen.gssession.multipart-upload.segment-dir.compose", "compose");
		mMaxSegmentsPerCompose         = pProps.getIntProperty("solrafen.gssession.multipart-upload.max-segments-per-compose", 1024);
	}

	/**
	 * Each field passes its current getter value as the default, so a key absent from pProps
	 * leaves that field as it was instead of resetting it to initFrom's default; for example, a
	 * compose limit of 1024 stays 1024 when the update has no max-segments-per-compose key. The
	 * base class is updated first, matching the order in initFrom.
	 */
	protected void doUpdateFrom(ConfigProps pProps) {
		super.doUpdateFrom(pProps);
		mPKCS12Path    = pProps.getStringProperty("solrafen.gssession.pk12",          getPKCS12Path());
		mOAuth2Scopes  = pProps.getStringProperty("solrafen.gssession.oauth2.scopes", getOAuth2Scopes());
		mServiceId     = pProps.getStringProperty("solrafen.gssession.serviceId",     getServiceId());
		mProjectId     = pProps.getStringProperty("solrafen.gssession.projectId",     getProjectId());
		mPackedOAuth2  = pProps.getBoolProperty  ("solrafen.gssession.packedOAuth2",  isPackedOAuth2());
		mMultipartSegmentsDir        = pProps.getStringProperty("solrafen.gssession.multipart-upload.segment-dir",         getMultipartSegmentsDir());
		mMultipartSegmentsComposeDir = pProps.getStringProperty("solrafen.gssession.multipart-upload.segment-dir.compose", getMultipartSegmentsComposeDir());
		mMaxSegmentsPerCompose       = pProps.getIntProperty   ("solrafen.gssession.multipart-upload.max-segments-per-compose", getMaxSegmentsPerCompose());
	}

	/**
	 * Null strings are skipped, so no key is written for them; a later initFrom then reads the
	 * missing key back as null, or as the default directory name for the two segment directories.
	 */
	protected void doToProperties(Properties pProps) {
		super.doToProperties(pProps);
		if (getPKCS12Path()   != null) pProps.setProperty("solrafen.gssession.pk12", String.valueOf(getPKCS12Path()));
		if (getOAuth2Scopes() != null) pProps.setProperty("solrafen.gssession.oauth2.scopes", String.valueOf(getOAuth2Scopes()));
		if (getServiceId()    != null) pProps.setProperty("solrafen.gssession.serviceId",     String.valueOf(getServiceId()));
		if (getProjectId()    != null) pProps.setProperty("solrafen.gssession.projectId",     String.valueOf(getProjectId()));
		// The boolean and int fields have no null state and are written every time; a config built
		// only from defaults saves packedOAuth2=false and max-segments-per-compose=1024.
		pProps.setProperty("solrafen.gssession.packedOAuth2", String.valueOf(isPackedOAuth2()));

		if (getMultipartSegmentsDir()        != null) pProps.setProperty("solrafen.gssession.multipart-upload.segment-dir",         String.valueOf(getMultipartSegmentsDir()));
		if (getMultipartSegmentsComposeDir() != null) pProps.setProperty("solrafen.gssession.multipart-upload.segment-dir.compose", String.valueOf(getMultipartSegmentsComposeDir()));
		                                              pProps.setProperty("solrafen.gssession.multipart-upload.max-segments-per-compose", String.valueOf(getMaxSegmentsPerCompose()));
	}

	public String getPKCS12Path(){
		return mPKCS12Path;
	}

	public String getOAuth2Scopes(){
		return mOAuth2Scopes;
	}

	public String getServiceId(){
		return mServiceId;
	}

	public String getProjectId(){
		return mProjectId;
	}

	public boolean isPackedOAuth2() {
		return mPackedOAuth2;
	}  

	public String getMultipartSegmentsDir() {
		return mMultipartSegmentsDir;
	}

	public String getMultipartSegmentsComposeDir() {
		return mMultipartSegmentsComposeDir;
	}

	public int getMaxSegmentsPerCompose() {
		return mMaxSegmentsPerCompose;
	}

	/**
	 * Narrows the base clone's return type to this class with a cast; the fields declared here are
	 * not touched by this method.
	 */
	@Override
   public GsServiceConfig clone(){
	   return (GsServiceConfig)super.clone();
   }

	/**
	 * Setters exist only for the project id, service id, PKCS12 path and compose limit; scopes,
	 * the packed flag and the segment directories change only through config keys.
	 */
	public void setProjectId(String pProjectId){
      mProjectId = pProjectId;
   }

	public void setServiceId(String pServiceId){
      mServiceId = pServiceId;
   }

	public void setPKCS12Path(String pPKCS12Path){
      mPKCS12Path = pPKCS12Path;
   }

	/**
	 * The value is stored without a range check and is saved unchanged by doToProperties.
	 */
	public void setMaxSegmentsPerCompose(int pMax){
      mMaxSegmentsPerCompose = pMax;
   }
}
