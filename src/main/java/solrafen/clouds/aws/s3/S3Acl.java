/*
 * Acl that can supply the jets3t AccessControlList for S3 requests.
 */
package solrafen.clouds.aws.s3;

import solrafen.frameworks.acl.Acl;

import org.jets3t.service.acl.AccessControlList;

public interface S3Acl extends Acl {
	AccessControlList getAccessControlList();
}
