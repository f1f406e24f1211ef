/*
 * Command-line start of the transfer proxy. main picks upload or a browse command from the first
 * argument, opens the session that matches the target URI's scheme, and prints the result. It
 * exits with 2 on bad usage and 1 on a TrapException or BrowseException. Any other exception
 * leaves main after the finally block has closed the session and shut down the services. upload
 * turns the local file's attributes and the options into a TrapTransfer. target and
 * withoutUserInfo reshape every URI before the store sees it or a message shows it.
 */
package solrafen.transfer.proxy.session;

import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.browse.clouds.Browsable;
import solrafen.frameworks.browse.clouds.S3BaseBrowseSession;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.UploadPolicy;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.TrapTransfer;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * The transfer proxy's start: opens the proxy session for the target URI's scheme (s3, gs, icos,
 * oss) or a storage-access alias, and runs one upload or one browse command. The URI's user info
 * carries the credentials (id:secret), its query the session settings.
 */
public final class TransferProxy
{
    /**
     * 8 MiB multipart part length, used unless --chunk-size sets another.
     */
    private static final int DEFAULT_CHUNK_SIZE = 8 * 1024 * 1024;

    private static final String USAGE = "usage: upload <local file> <target URI> [--policy SINGLE_PUT|MULTIPART|DYNAMIC]"
            + " [--chunk-size N] [--part-size N] [--section <unique id>:<offset>:<length>] [--resume]"
            + " [--delete-before-upload] [--no-start-checks] [--meta key=value]...\n"
            + "   or: info|ls|stat|mkdir|du|md5sum|df <URI>\n"
            + "   or: rm <URI> [<URI>]...\n"
            + "   or: mv|cp <URI> <URI or path>";

    private TransferProxy()
    {
    }

    public static void main(String[] pArgs) throws Exception
    {
        // upload needs the command, the local file and the target URI; every other command needs
        // the command and one URI.
        if (pArgs.length < 2 || ("upload".equals(pArgs[0]) && pArgs.length < 3)) {
            System.err.println(USAGE);
            System.exit(2);
        }
        // Eight transfer threads, above the two a multipart upload needs for its parts plus the
        // job waiting for them.
        TrapServices services = new TrapServices(8);
        BaseProxySession session = null;
        int rc = 0;
        try {
            boolean upload = "upload".equals(pArgs[0]);
            // The target URI is the third argument for upload, after the local file, and the
            // second for browse commands.
            URI target = new URI(pArgs[upload ? 2 : 1]);
            session = openSession(services, target);
            if (upload) {
                System.out.println(upload(session, new File(pArgs[1]), target, pArgs));
            } else {
                // The connector must implement Browsable; otherwise the cast throws
                // ClassCastException, which leaves main after cleanup.
                browse(((Browsable<?, ?, ?>) session.getRemoteSession()).createBrowseSession(), pArgs, target);
            }
        } catch (TrapException e) {
            // Known proxy and browse errors print one line to standard output and give exit code
            // 1.
            System.out.println("error: " + e.getError() + ": " + e.getMessage());
            rc = 1;
        } catch (BrowseException e) {
            System.out.println("error: " + e.getBrowseErrCode() + ": " + e.getMessage());
            rc = 1;
        } finally {
            // session stays null when openSession threw, so there is nothing to close.
            if (session != null) {
                session.close();
            }
            services.shutdown();
            S3ProxySession.destroyService();
        }
        // Only reached when no exception escaped; the exit code is 0 on success.
        System.exit(rc);
    }

    /**
     * @return the proxy session of the URI's scheme, or of the alias one of them accepts
     */
    static BaseProxySession openSession(TrapServices pServices, URI pURI) throws InvalidRequestException
    {
        SessionKey key = new SessionKey(pURI);
        // A null Properties gives the session an empty configuration.
        SessionConfig config = new SessionConfig(null);
        String scheme = pURI.getScheme();
        // Schemes are checked in this order, so an alias accepted by more than one session goes to
        // the first of them; the gs session needs no service initialization.
        if ("s3".equals(scheme) || S3ProxySession.getAcceptedAliases().contains(scheme)) {
            S3ProxySession.initializeService();
            return new S3ProxySession(pServices, key, config, null);
        }
        if ("icos".equals(scheme) || IcosProxySession.getAcceptedAliases().contains(scheme)) {
            IcosProxySession.initializeService();
            return new IcosProxySession(pServices, key, config, null);
        }
        if ("oss".equals(scheme)) {
            OssProxySession.initializeService();
            return new OssProxySession(pServices, key, config, null);
        }
        if ("gs".equals(scheme) || GSProxySession.getAcceptedAliases().contains(scheme)) {
            return new GSProxySession(pServices, key, config, null);
        }
        throw new InvalidRequestException(TrapError.SESSION_INIT_FAILURE, "No proxy session for scheme [" + scheme + "]");
    }

    static String upload(BaseProxySession pSession, File pFile, URI pTarget, String[] pArgs) throws Exception
    {
        BasicFileAttributes attrs = Files.readAttributes(pFile.toPath(), BasicFileAttributes.class);
        URI target = target(pTarget);
        // The transfer gets a random id, the file's current length, and its access and
        // modification times from the attributes read above.
        TrapTransfer transfer = new TrapTransfer(UUID.randomUUID().toString(), target, pFile.length(),
                new StatTimes(attrs.lastAccessTime().toMillis(), attrs.lastModifiedTime().toMillis(), null));
        transfer.setChunkSize(DEFAULT_CHUNK_SIZE);
        Map<String, Object> meta = new HashMap<String, Object>();
        String[] section = null;
        // Options start after the command, the file and the target; each option taking a value
        // consumes the next argument through ++i.
        for (int i = 3; i < pArgs.length; i++) {
            switch (pArgs[i]) {
                case "--policy": transfer.setUploadPolicy(UploadPolicy.valueOf(pArgs[++i])); break;
                case "--chunk-size": transfer.setChunkSize(Integer.parseInt(pArgs[++i])); break;
                case "--part-size": transfer.setPartSize(Long.parseLong(pArgs[++i])); break;
                case "--section": section = pArgs[++i].split(":"); break;
                case "--resume": transfer.setAllowResume(true); break;
                case "--delete-before-upload": transfer.setDeleteBeforeUploadEnabled(true); break;
                case "--no-start-checks": transfer.setUploadStartChecksEnabled(false); break;
                // Splitting with limit 2 keeps later '=' in the value: "a=b=c" gives key "a" and
                // value "b=c".
                case "--meta": String[] kv = pArgs[++i].split("=", 2); meta.put(kv[0], kv[1]); break;
                default: throw new IllegalArgumentException("Unknown option [" + pArgs[i] + "]\n" + USAGE);
            }
        }
        if (section != null) {
            // The section is built after all options are read, so --chunk-size counts wherever it
            // appears; "u1:0:104857600" gives id u1, offset 0, length 100 MiB.
            transfer.setTransferSection(new TransferSection(section[0], Long.parseLong(section[1]), Long.parseLong(section[2]), transfer.getChunkSize()));
            // With no --part-size given (0), each section's size is taken to be this section's
            // length.
            if (transfer.getPartSize() == 0) {
                transfer.setPartSize(Long.parseLong(section[2]));
            }
        } else if (pFile.length() == 0) {
            // no part to upload: a multipart upload of nothing can't complete
            transfer.setUploadPolicy(UploadPolicy.SINGLE_PUT);
        }
        transfer.setMetadata(meta);
        Object result = pSession.upload(new ConfiguredUpload(transfer, pFile));
        return "uploaded " + pFile + " to " + target.getPath() + ": " + result;
    }

    static void browse(S3BaseBrowseSession<?, ?, ?> pBrowse, String[] pArgs, URI pURI) throws Exception
    {
        // Browse commands act on the store target and never show the credentials in their output.
        pURI = withoutUserInfo(target(pURI));
        switch (pArgs[0]) {
            case "info": System.out.println(pBrowse.remoteInfo(pURI)); break;
            case "df": System.out.println(Objects.toString(pBrowse.remoteDf(pURI), "unknown")); break;
            case "md5sum": System.out.println(Objects.toString(pBrowse.remoteMd5sum(pURI), "unknown") + "  " + pURI.getPath()); break;
            case "du": System.out.println(pBrowse.remoteDu(pURI) + "\t" + pURI.getPath()); break;
            case "mkdir": System.out.println("mkdir " + pURI.getPath() + ": " + pBrowse.remoteMkdir(pURI, true, null)); break;
            case "stat": System.out.println(format(pBrowse.remoteStat(pURI))); break;
            case "ls":
                for (RemoteFile f : pBrowse.remoteLs(pURI, true)) {
                    System.out.println(format(f));
                }
                break;
            case "rm":
                // Each URI argument, the first included, is resolved against the first one and
                // stat'ed, so remoteRm gets all of them in one call.
                RemoteFile[] files = new RemoteFile[pArgs.length - 1];
                for (int i = 0; i < files.length; i++) {
                    files[i] = pBrowse.remoteStat(withoutUserInfo(pURI.resolve(pArgs[i + 1])));
                }
                pBrowse.remoteRm(files);
                System.out.println("removed " + files.length + " file(s)");
                break;
            case "mv": pBrowse.remoteMv(pURI, withoutUserInfo(pURI.resolve(pArgs[2]))); System.out.println("moved"); break;
            case "cp": pBrowse.remoteCp(pURI, withoutUserInfo(pURI.resolve(pArgs[2]))); System.out.println("copied"); break;
            default: throw new IllegalArgumentException("Unknown command [" + pArgs[0] + "]\n" + USAGE);
        }
    }

    /**
     * A storage-access URI (an alias scheme such as aws-s3) names its bucket as host: its target is
     * /bucket/path. A store URI (s3, gs, icos, oss) is its own target, its host the endpoint.
     */
    static URI target(URI pURI) throws URISyntaxException
    {
        return pURI.getHost() == null || Arrays.asList("s3", "gs", "icos", "oss").contains(pURI.getScheme()) ? pURI
                : new URI(null, null, "/" + pURI.getHost() + pURI.getPath(), null);
    }

    /** The browse messages name the URIs: without the user info, they don't show the secret. */
    private static URI withoutUserInfo(URI pURI) throws URISyntaxException
    {
        // Rebuilt from its parts so the user info and the fragment are dropped while scheme, host,
        // port, path and query stay.
        return new URI(pURI.getScheme(), null, pURI.getHost(), pURI.getPort(), pURI.getPath(), pURI.getQuery(), null);
    }

    private static String format(RemoteFile pFile)
    {
        // One ls-style line: type, octal permissions (420 prints as 0644), size padded to 12
        // columns, an ISO-8601 instant or "-" when the time is 0, then the path.
        return String.format("%s %04o %12d %s %s", pFile.isDirectory() ? "d" : "-", pFile.getPermissions(), pFile.getSize(),
                pFile.getLastModified() == 0 ? "-" : Instant.ofEpochMilli(pFile.getLastModified()), pFile.getURI().getPath());
    }
}
