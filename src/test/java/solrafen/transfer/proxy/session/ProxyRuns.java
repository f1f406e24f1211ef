package solrafen.transfer.proxy.session;

import static org.junit.jupiter.api.Assertions.assertThrows;

import solrafen.frameworks.browse.clouds.Browsable;
import solrafen.frameworks.browse.clouds.S3BaseBrowseSession;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.transfer.UploadPolicy;
import solrafen.transfer.proxy.TrapException;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.tx.TrapTransfer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

/** What the proxy job tests share: test data, and TransferProxy's upload and browse, each on a session of its own. */
final class ProxyRuns {
    static final TrapServices sServices = new TrapServices(8);

    /** pSize random bytes, the same for the same size. */
    static byte[] data(int pSize) {
        byte[] result = new byte[pSize];
        new Random(pSize).nextBytes(result);
        return result;
    }

    static File file(Path pDir, byte[] pData) throws Exception {
        return Files.write(Files.createTempFile(pDir, "f", ".bin"), pData).toFile();
    }

    /** Uploads pFile to pTarget as {@code upload <file> <target> <options>} does. */
    static String upload(File pFile, URI pTarget, String... pOptions) throws Exception {
        return inSession(pTarget, s -> TransferProxy.upload(s, pFile, pTarget,
                Stream.concat(Stream.of("upload", pFile.getPath(), pTarget.toString()), Stream.of(pOptions)).toArray(String[]::new)));
    }

    /** The same upload run on another thread, as a separate transfer would be. */
    static CompletableFuture<String> uploadAside(File pFile, URI pTarget, String... pOptions) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return upload(pFile, pTarget, pOptions);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** A multipart upload of pData in 1000-byte parts whose source ends at pLength: the parts past the end fail. */
    static void uploadCutShort(Path pDir, URI pTarget, byte[] pData, int pLength, boolean pResume) throws Exception {
        File cut = file(pDir, Arrays.copyOf(pData, pLength));
        TrapTransfer transfer = new TrapTransfer("cut", pTarget, pData.length, new StatTimes(0L, 0L, null));
        transfer.setUploadPolicy(UploadPolicy.MULTIPART);
        transfer.setChunkSize(1000);
        transfer.setAllowResume(pResume);
        inSession(pTarget, s -> assertThrows(TrapException.class, () -> s.upload(new ConfiguredUpload(transfer, cut))));
    }

    /** Runs pCommand on the browse session of pTarget's proxy session. */
    static <T> T browse(URI pTarget, Command<S3BaseBrowseSession<?, ?, ?>, T> pCommand) throws Exception {
        return inSession(pTarget, s -> pCommand.run(((Browsable<?, ?, ?>) s.getRemoteSession()).createBrowseSession()));
    }

    private static <T> T inSession(URI pTarget, Command<BaseProxySession, T> pCommand) throws Exception {
        BaseProxySession session = TransferProxy.openSession(sServices, pTarget);
        try {
            return pCommand.run(session);
        } finally {
            session.close();
        }
    }

    interface Command<S, T> {
        T run(S pSession) throws Exception;
    }

    /** @return what pCall prints on System.err if pErr, else on System.out */
    static String output(boolean pErr, Callable<?> pCall) throws Exception {
        PrintStream old = pErr ? System.err : System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        set(pErr, new PrintStream(buf, true));
        try {
            pCall.call();
        } finally {
            set(pErr, old);
        }
        return buf.toString();
    }

    private static void set(boolean pErr, PrintStream pStream) {
        if (pErr) {
            System.setErr(pStream);
        } else {
            System.setOut(pStream);
        }
    }

    /** @return the paths of pFiles in their order */
    static String[] names(RemoteFile[] pFiles) {
        return Arrays.stream(pFiles).map(f -> f.getURI().getPath()).toArray(String[]::new);
    }
}
