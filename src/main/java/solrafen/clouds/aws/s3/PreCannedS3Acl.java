/*
 * Maps each canned S3 ACL to a jets3t AccessControlList constant, so an enum value can be used
 * wherever an S3Acl is expected.
 */
package solrafen.clouds.aws.s3;

import org.jets3t.service.acl.AccessControlList;

public enum PreCannedS3Acl implements S3Acl {
	PRIVATE(AccessControlList.REST_CANNED_PRIVATE),
	PUBLIC_READ(AccessControlList.REST_CANNED_PUBLIC_READ),
	PUBLIC_READ_WRITE(AccessControlList.REST_CANNED_PUBLIC_READ_WRITE), 	
	AUTHENTICATED_READ(AccessControlList.REST_CANNED_AUTHENTICATED_READ);
	
	private final AccessControlList mAccessControlList;
	private PreCannedS3Acl(AccessControlList pAccessControlList) {
		mAccessControlList = pAccessControlList; 
	}

	@Override
	public AccessControlList getAccessControlList() {
		return mAccessControlList;
	}

}
