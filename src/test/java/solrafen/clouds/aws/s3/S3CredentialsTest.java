/*
 * Tests the S3Session credential routes that don't use fixed keys: instance-role credentials read
 * from a local EC2 metadata server, and a role assumed through a local STS server. standIns starts
 * both on free ports and points the code at them through system properties, which every test here
 * relies on.
 */
package solrafen.clouds.aws.s3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import solrafen.stubs.Ec2MetadataStandIn;
import solrafen.stubs.StsStandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jets3t.service.ServiceException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The AWS credentials: instance role from the EC2 metadata stand-in, AssumeRole through the STS stand-in. */
class S3CredentialsTest {
    static final String ARN = "arn:aws:iam::123456789012:role/standin";

    @BeforeAll
    static void standIns() throws Exception {
        S3TestSupport.start();
        // credentials that expire in 4 minutes: less than the 5 minutes under which they are renewed
        int imds = Ec2MetadataStandIn.start(0, "us-east-1a", "role1", S3TestSupport.ID, S3TestSupport.SECRET, 240).getAddress().getPort();
        System.setProperty("solrafen.aws.imds.uri", "http://127.0.0.1:" + imds + "/");
        int sts = StsStandIn.start(0, S3TestSupport.ID, S3TestSupport.SECRET, 3600).getAddress().getPort();
        System.setProperty("solrafen.aws.sts.endpoint", "http://127.0.0.1:" + sts + "/");
    }

    @Test
    void commandLinePutAndGetWithTheInstanceRole(@TempDir Path pDir) throws Exception {
        // bytes is seeded by its size, so the data is the same on every run.
        byte[] data = S3SessionTest.bytes(100_000);
        Path src = Files.write(pDir.resolve("src.bin"), data), back = pDir.resolve("back.bin");
        // No keys are given on the command line, so the session signs with the instance role. One
        // verb is upper case and the other lower case.
        S3Session.main(new String[] {"PUT", "s3jobs-cli", src.toString(), "dir/f.bin"});
        S3Session.main(new String[] {"get", "s3jobs-cli", "dir/f.bin", back.toString()});
        assertArrayEquals(data, Files.readAllBytes(back));
    }

    @Test
    void instanceCredentialsAreRenewedBeforeTheyExpire() {
        IamAuthProvider role = new IamAuthProvider();
        // The 240-second lifetime already falls inside the renewal window, so each call fetches
        // new credentials and the two tokens differ.
        assertNotEquals(role.getIamCredentials().getToken(), role.getIamCredentials().getToken());
    }

    @Test
    void assumedRoleSignsInsteadOfTheBaseKeys() throws Exception {
        // S3Proxy refuses the base secret; the role's credentials (from STS) are the ones it accepts
        S3Session plain = new S3Session(S3TestSupport.ID, "base-secret");
        plain.connect();
        // The base keys alone get a 403 from the server.
        assertEquals(403, assertThrows(ServiceException.class, () -> plain.listBuckets()).getResponseCode());

        S3Session fromUri = new S3Session(S3TestSupport.ID, "base-secret");
        // The role ARN and the session name come from the URI query.
        fromUri.configureFromUri(URI.create("s3://127.0.0.1/?iam-role.arn=" + ARN + "&iam-role.session-name=s3jobs"));
        fromUri.connect();
        fromUri.upload("s3jobs-role", "k", new ByteArrayInputStream(new byte[] {1, 2}), 2, null, null);

        // Gives the same role another way: the query of an aws-s3 URI is a JSON object whose
        // credentials carry the base keys and assume_role_arn. Reading back the two bytes written
        // through fromUri shows that both routes reach the same data.
        S3Session fromAccess = S3SessionFactory.createS3Session(new URI("aws-s3", "s3jobs-role", "/", "{\"endpoint\":\"127.0.0.1\","
                + "\"credentials\":{\"access_key_id\":\"" + S3TestSupport.ID + "\",\"secret_access_key\":\"base-secret\",\"assume_role_arn\":\"" + ARN + "\"}}", null));
        fromAccess.connect();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        fromAccess.download("s3jobs-role", "k", 0L, null, os);
        assertArrayEquals(new byte[] {1, 2}, os.toByteArray());
    }
}
