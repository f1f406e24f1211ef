/*
 * Holds the settings for an S3 storage access (endpoint, storage class, server side encryption and
 * credentials), filled from a URI by the base class. Two types are accepted, aws-s3 and ibm-s3.
 * For ibm-s3 the bucket from the URI is moved to the front of the path, so getBucket reports none.
 * validate checks the type, supplies empty credentials when none were given, and applies the
 * ibm-s3 limits. toSafeMap masks the secret in a map form of the access, and equals and hashCode
 * cover the base fields plus the five declared here.
 */
package solrafen.clouds.aws.s3;

import solrafen.frameworks.remote.CloudStorageAccess;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * describes the access to an aws or ibm s3 cloud storage, parsed from a uri.
 */
public class StorageAccess extends CloudStorageAccess {
	/**
	 * These two type values are the only ones validate accepts.
	 */
	public static final String ALIAS="aws-s3";
	public static final String ALIAS_IBM="ibm-s3";
	public static final String CREDENTIAL_TYPE_KEY="key";
	public static final String CREDENTIAL_TYPE_IAM_ROLE="iam-role";
	public static final String CREDENTIAL_TYPE_ASSUME_ROLE="assume-role";
	/**
	 * Key of the secret inside the nested "credentials" map that toSafeMap masks.
	 */
	public static final String SECRET_ACCESS_KEY="secret_access_key";
	private String mEndpoint;
	private S3Options.StorageClass mStorageClass;
	private S3Options.ServerSideEncryption mServerSideEncryption;
	private String mServerSideEncryptionKeyId;
	private S3Credentials mCredentials;
	protected StorageAccess(){
		
	}
	/**
	 * An ibm-s3 access has no separate bucket, because takeValuesFrom has already folded it into
	 * the path; mBucket itself still holds the value.
	 */
	protected String getBucket(){
		if(ALIAS_IBM.equals(getType())) return null;
		return mBucket;
	}
	protected void setBucket(String pContainer){
		mBucket=pContainer;
	}

	
	@Override
	protected void takeValuesFrom(URI pUri){
		super.takeValuesFrom(pUri);
		// For example, ibm-s3 with bucket "b" and path "/dir/f" ends with path "/b/dir/f".
		if(ALIAS_IBM.equals(getType()) && mBucket!=null){
			setPath("/"+mBucket+getPath());
		}
	}
	
	/**
	 * Failing checks are passed to illegal. Missing credentials are replaced by an empty
	 * S3Credentials before the checks, so after this runs getCredentials is not null. An aws-s3
	 * access needs no checks beyond the type and credentials.
	 */
	protected void validate() throws IllegalStateException{
		if(!ALIAS.equals(getType()) && !ALIAS_IBM.equals(getType()))  illegal("Illegal type ["+getType()+"]. Expecting one of ["+ALIAS+","+ALIAS_IBM+"]");
		if(mCredentials==null) mCredentials=new S3Credentials();
		mCredentials.validate();
		// An ibm-s3 access needs a key id, a secret and an endpoint. It rejects assume-role fields
		// and an encryption key id, and it allows only no encryption and the standard storage
		// class, where null counts as allowed.
		if(ALIAS_IBM.equals(getType())){
			if(isEmpty(mCredentials.getAccessKeyId()))illegal("Null acccess key id not allowed.");
			if(isEmpty(mCredentials.getSecretAccessKey()))illegal("Null secret acccess key not allowed.");
			if(mCredentials.hasAssumeOption())illegal("Assume role not supporetd.");
			if(isEmpty(getEndpoint()))illegal("Null end point not allowed.");
			if(!isEmpty(getServerSideEncryptionKeyId()))illegal("Server side encryption key is not supported. Got ["+getServerSideEncryptionKeyId()+"].");
			if(getServerSideEncryption()!=null && getServerSideEncryption()!=S3Options.ServerSideEncryption.NONE)
				illegal("Server side encryption is not supported. Got ["+getServerSideEncryption()+"].");
			if(getStorageClass()!=null && getStorageClass()!=S3Options.StorageClass.STANDARD)
				illegal("Storage class is not supported. Got ["+getStorageClass()+"].");
		}
	}
	
	
	/**
	 * @param pMap to display and hide the password
	 * @return map with secret hidden
	 */
	protected HashMap<String,Object> toSafeMap(HashMap<String,Object> pMap){
		// Changes pMap in place and returns the same map. The credentials value must be a Map, or
		// the cast throws ClassCastException. Only a non-null secret is replaced, so a missing
		// secret stays missing.
		if(pMap.get("credentials")!=null){
			@SuppressWarnings("unchecked")
			Map<String, Object> creds=(Map<String,Object>)pMap.get("credentials");
			if(creds.get(SECRET_ACCESS_KEY)!=null){
				creds.put(SECRET_ACCESS_KEY, "xxxxx");
			}			
		}
		return pMap;
	}
	
	
	public String getEndpoint(){
		return mEndpoint;
	}
	public S3Options.StorageClass getStorageClass(){
		return mStorageClass;
	}
	public S3Options.ServerSideEncryption getServerSideEncryption(){
		return mServerSideEncryption;
	}
	public String getServerSideEncryptionKeyId(){
		return mServerSideEncryptionKeyId;
	}
	public S3Credentials getCredentials(){
		return mCredentials;
	}
	
	
	
	public void setEndpoint(String pEndpoint){
		mEndpoint=pEndpoint;
	}
	public void setStorageClass(S3Options.StorageClass pStorageClass){
		mStorageClass=pStorageClass;
	}
	public void setServerSideEncryption(S3Options.ServerSideEncryption pServerSideEncryption){
		mServerSideEncryption=pServerSideEncryption;
	}
	public void setServerSideEncryptionKeyId(String pServerSideEncryptionKeyId){
		mServerSideEncryptionKeyId=pServerSideEncryptionKeyId;
	}
	public void setCredentials(S3Credentials pCredentials){
		mCredentials=pCredentials;
	}

	/**
	 * Starts from the base hash and mixes in the same five fields that equals compares, so equal
	 * objects hash alike.
	 */
	@Override
	public int hashCode(){
		final int prime=31;
		int result=super.hashCode();
		result=prime*result+((mCredentials==null)?0:mCredentials.hashCode());
		result=prime*result+((mEndpoint==null)?0:mEndpoint.hashCode());
		result=prime*result+((mServerSideEncryption==null)?0:mServerSideEncryption.hashCode());
		result=prime*result+((mServerSideEncryptionKeyId==null)?0:mServerSideEncryptionKeyId.hashCode());
		result=prime*result+((mStorageClass==null)?0:mStorageClass.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj){
		if(this==obj) return true;
		if(!super.equals(obj)) return false;
		if(getClass()!=obj.getClass()) return false;
		StorageAccess other=(StorageAccess)obj;
		if(mCredentials==null){
			if(other.mCredentials!=null) return false;
		} else if(!mCredentials.equals(other.mCredentials)) return false;
		if(mEndpoint==null){
			if(other.mEndpoint!=null) return false;
		} else if(!mEndpoint.equals(other.mEndpoint)) return false;
		// Enum fields are compared by identity, which also covers the case where both are null.
		if(mServerSideEncryption!=other.mServerSideEncryption) return false;
		if(mServerSideEncryptionKeyId==null){
			if(other.mServerSideEncryptionKeyId!=null) return false;
		} else if(!mServerSideEncryptionKeyId.equals(other.mServerSideEncryptionKeyId)) return false;
		if(mStorageClass!=other.mStorageClass) return false;
		return true;
	}
	/**
	 * Credential settings: an access key pair and assume-role fields. The has methods treat empty
	 * strings the same as null.
	 */
	public static class S3Credentials {
		private String mType;
		private String mAccessKeyId;
		private String mSecretAccessKey;
		private String mAssumeRoleArn;
		private String mAssumeRoleExternalId;
		private String mAssumeRoleSessionName;
		S3Credentials(){
			
		}
		/**
		 * Does no checking of its own; the rules for credentials are applied in
		 * StorageAccess.validate.
		 */
		public void validate() throws IllegalStateException{
		}
		/**
		 * JsonIgnore keeps these helper checks out of Jackson serialization, so they don't show up
		 * as properties next to the real fields.
		 */
		@JsonIgnore
		public boolean hasAccessKeyId(){
			return !isEmpty(mAccessKeyId);
		}
		public String getType(){
			return mType;
		}
		public String getAccessKeyId(){
			return mAccessKeyId;
		}
		@JsonIgnore
		public boolean hasSecretAccessKey(){
			return !isEmpty(mSecretAccessKey);
		}
		@JsonIgnore	
		public boolean hasAssumeOption(){
			// True as soon as any one of the three assume-role fields is non-empty.
			return !isEmpty(mAssumeRoleArn) || !isEmpty(mAssumeRoleExternalId) || !isEmpty(mAssumeRoleSessionName) ;
		}
		public String getSecretAccessKey(){
			return mSecretAccessKey;
		}
		
		public String getAssumeRoleArn(){
			return mAssumeRoleArn;
		}
		public String getAssumeRoleExternalId(){
			return mAssumeRoleExternalId;
		}
		public String getAssumeRoleSessionName(){
			return mAssumeRoleSessionName;
		}
		public void setType(String pType){
			mType=pType;
		}
		public void setAccessKeyId(String pAccessKeyId){
			mAccessKeyId=pAccessKeyId;
		}
		public void setSecretAccessKey(String pSecretAccessKey){
			mSecretAccessKey=pSecretAccessKey;
		}
		public void setAssumeRoleArn(String pAssumeRoleArn){
			mAssumeRoleArn=pAssumeRoleArn;
		}
		public void setAssumeRoleExternalId(String pAssumeRoleExternalId){
			mAssumeRoleExternalId=pAssumeRoleExternalId;
		}
		public void setAssumeRoleSessionName(String pAssumeRoleSessionName){
			mAssumeRoleSessionName=pAssumeRoleSessionName;
		}
		@Override
		public int hashCode(){
			// All six fields go into the hash, the secret included, matching the fields compared
			// in equals.
			final int prime=31;
			int result=1;
			result=prime*result+((mAccessKeyId==null)?0:mAccessKeyId.hashCode());
			result=prime*result+((mAssumeRoleArn==null)?0:mAssumeRoleArn.hashCode());
			result=prime*result+((mAssumeRoleExternalId==null)?0:mAssumeRoleExternalId.hashCode());
			result=prime*result+((mAssumeRoleSessionName==null)?0:mAssumeRoleSessionName.hashCode());
			result=prime*result+((mSecretAccessKey==null)?0:mSecretAccessKey.hashCode());
			result=prime*result+((mType==null)?0:mType.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj){
			if(this==obj) return true;
			if(obj==null) return false;
			// The exact class is compared, so a subclass instance is never equal to a plain
			// S3Credentials.
			if(getClass()!=obj.getClass()) return false;
			S3Credentials other=(S3Credentials)obj;
			if(mAccessKeyId==null){
				if(other.mAccessKeyId!=null) return false;
			} else if(!mAccessKeyId.equals(other.mAccessKeyId)) return false;
			if(mAssumeRoleArn==null){
				if(other.mAssumeRoleArn!=null) return false;
			} else if(!mAssumeRoleArn.equals(other.mAssumeRoleArn)) return false;
			if(mAssumeRoleExternalId==null){
				if(other.mAssumeRoleExternalId!=null) return false;
			} else if(!mAssumeRoleExternalId.equals(other.mAssumeRoleExternalId)) return false;
			if(mAssumeRoleSessionName==null){
				if(other.mAssumeRoleSessionName!=null) return false;
			} else if(!mAssumeRoleSessionName.equals(other.mAssumeRoleSessionName)) return false;
			if(mSecretAccessKey==null){
				if(other.mSecretAccessKey!=null) return false;
			} else if(!mSecretAccessKey.equals(other.mSecretAccessKey)) return false;
			if(mType==null){
				if(other.mType!=null) return false;
			} else if(!mType.equals(other.mType)) return false;
			return true;
		}
	}
	
}
