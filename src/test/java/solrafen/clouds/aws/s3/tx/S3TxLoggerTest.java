package solrafen.clouds.aws.s3.tx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solrafen.frameworks.httpclient.HttpClientConfig;
import solrafen.frameworks.httpclient.HttpClientFactory;
import solrafen.frameworks.httpclient.HttpThreadLocal;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Properties;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class S3TxLoggerTest {

    @Test
    void writesRecordWithSizeSetAfterTheResponse() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            x.getResponseHeaders().add("x-amz-request-id", "REQ1");
            x.getResponseHeaders().add("x-amz-id-2", "ID2");
            x.getResponseHeaders().add("ETag", "\"e1\"");
            x.sendResponseHeaders(200, 5);
            x.getResponseBody().write("hello".getBytes());
            x.close();
        });
        server.start();
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            S3TxLogger logger = new S3TxLogger();
            HttpClient client = new HttpClientFactory(new HttpClientConfig(new Properties())).createHttpClient(null, null, logger);
            BasicHttpContext ctx = new BasicHttpContext();
            EntityUtils.consume(client.execute(new HttpGet("http://127.0.0.1:" + server.getAddress().getPort() + "/b/k?acl"), ctx).getEntity());
            // what AsS3Service.transferFinished does once the transfer is over
            HttpThreadLocal.get().getHttpContext().setAttribute("x-asp-size", 5L);
            System.setErr(new PrintStream(out, true));
            logger.shutDown();
        } finally {
            System.setErr(err);
            server.stop(0);
        }
        String[] lines = out.toString().trim().split("\n");
        assertEquals(2, lines.length, out.toString());
        assertTrue(lines[0].endsWith(S3TxLogger.S3TxLogRecord.getColumnHeaders()), lines[0]);
        String[] cols = lines[1].substring(lines[1].indexOf(" - ") + 3).split("\t");
        assertEquals("1 GET 200 127.0.0.1 /b/k acl REQ1 ID2", String.join(" ", Arrays.copyOf(cols, 8)));
        assertEquals("\"e1\" 127.0.0.1 5", String.join(" ", Arrays.copyOfRange(cols, 9, 12)));
    }
}
