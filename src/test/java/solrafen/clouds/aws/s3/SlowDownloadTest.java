/*
 * A local HTTP server on a free port serves one object of 100000 random bytes. Its first answer
 * sends half the bytes at once and then 100 bytes every 100 ms, about 1 KB/s. That is far below
 * the expected rate of 80 kbps set through the session URI's query. The session should halt the
 * slow stream and resume with a second ranged request. The test checks that the downloaded bytes
 * equal the data and that exactly two Range headers arrived, the first asking for the whole
 * object.
 */
package solrafen.clouds.aws.s3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** A download whose stream turns slow is halted by the rate watch and asked for again from where it stopped. */
class SlowDownloadTest {

    @Test
    void slowStreamIsHaltedAndTheRestRequestedAgain() throws Exception {
        byte[] data = new byte[100000];
        new Random(1).nextBytes(data);
        List<String> ranges = new CopyOnWriteArrayList<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // an object server whose first answer sends half the bytes, then 1 KB/s
        server.createContext("/slow/", pEx -> {
            String range = pEx.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // The start offset comes from the Range header, so a resumed request is served from
            // where it asks: "bytes=0-99999" gives 0.
            int from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            pEx.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            pEx.sendResponseHeaders(206, data.length - from);
            try (OutputStream out = pEx.getResponseBody()) {
                // Only the answer starting at 0 is throttled: it sends 50000 bytes at once. A
                // later answer, for example from 50300, writes all 49700 remaining bytes in one
                // go, so one resume finishes the download.
                int burst = from == 0 ? data.length / 2 : data.length - from;
                out.write(data, from, burst);
                out.flush();
                for (int pos = from + burst; pos < data.length; pos += 100) {
                    Thread.sleep(100);
                    out.write(data, pos, Math.min(100, data.length - pos));
                    out.flush();
                }
            } catch (IOException | InterruptedException e) {
                // the reader went away
            }
        });
        server.start();
        try {
            S3Session session = new S3Session("id", "secret");
            session.configureFromUri(URI.create("s3://127.0.0.1/?s3service.s3-endpoint-http-port=" + server.getAddress().getPort()
                    + "&s3service.disable-dns-buckets=true&solrafen.io-monitor.expected-rate-kbps=80"
                    + "&solrafen.io-monitor.first-delay=2&solrafen.io-monitor.period=1&solrafen.io-monitor.halt-threshold=1"));
            session.connect();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            session.download("slow", "obj", 0L, (long) data.length, out);
            assertArrayEquals(data, out.toByteArray());
            // The first request plus one resume; a third would mean the resumed stream was halted
            // too.
            assertEquals(2, ranges.size());
            // The second range is not checked, since its start depends on how many slow bytes
            // arrived before the halt.
            assertEquals("bytes=0-99999", ranges.get(0));
        } finally {
            server.stop(0);
        }
    }
}
