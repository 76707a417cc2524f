/*
 * Checks the pieces below the view directly. AdSpec's parse of a server answer and which keys it
 * requires, ApiClient's result code when a connection is refused or cut, and the query string
 * QueryParams builds.
 */
package jp.sylezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.sylezo.android.exception.MissingParamException;

/** The rules under the jobs: AdSpec's statuses and required keys, ApiClient's results, the query. */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {

    @Test
    public void emptyAdHasNoSizeOrTagAndRequiredKeysMayNotBeEmptyOrNull() throws Exception {
        // Status 0 is a valid empty answer and leaves size and tag null.
        AdSpec empty = new AdSpec("{\"status\":0}");
        assertTrue(empty.isEmpty());
        assertNull(empty.size);
        assertNull(empty.tag);

        // An empty width, a null tag and a missing status each throw MissingParamException instead
        // of giving a spec.
        for (String json : new String[] {
                "{\"status\":1,\"width\":\"\",\"height\":50,\"tag\":\"x\"}",
                "{\"status\":1,\"width\":320,\"height\":50,\"tag\":null}",
                "{\"width\":320}"}) {
            try {
                new AdSpec(json);
                fail(json);
            } catch (MissingParamException expected) {
            }
        }
    }

    @Test
    public void requestToAClosedPortOrACutBodyIsAConnectionError() throws Exception {
        int port;
        // The socket binds a free port and is closed again, so a connection to that port is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ApiClient client = new ApiClient(RuntimeEnvironment.getApplication(),
                "http://127.0.0.1:" + port + "/ads/op_tag_sp.ad");
        // A refused connection comes back as ERROR_CONNECTION_IO in the result, not as an
        // exception.
        assertEquals(ApiClient.ResultCode.ERROR_CONNECTION_IO,
                client.request(ApiClient.ResponseType.TEXT).status);

        // A server that closes the connection before the body it announced has been sent.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                while (true) {
                    try (Socket s = socket.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        // Reads the request headers up to the blank line before answering.
                        while (!in.readLine().isEmpty()) {
                        }
                        s.getOutputStream().write(
                                "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n64\r\n{\"status\"".getBytes());
                    } catch (IOException e) {
                        // accept fails once try-with-resources closes the server socket, which
                        // ends this thread.
                        return;
                    }
                }
            }).start();
            client = new ApiClient(RuntimeEnvironment.getApplication(),
                    "http://127.0.0.1:" + socket.getLocalPort() + "/ads/op_tag_sp.ad");
            // Both response types must map the cut body to the same connection error.
            for (ApiClient.ResponseType type : new ApiClient.ResponseType[] {
                    ApiClient.ResponseType.BINARY, ApiClient.ResponseType.TEXT}) {
                assertEquals(type.toString(), ApiClient.ResultCode.ERROR_CONNECTION_IO,
                        client.request(type).status);
            }
        }
    }

    @Test
    public void queryStringEncodesValuesAndSkipsNullOnes() throws Exception {
        ApiClient.QueryParams params = new ApiClient.QueryParams();
        params.params.put("spid", "a b&c");
        // A null value is left out of the query entirely, and the space and & in spid are
        // form-encoded as + and %26.
        params.params.put("ua", null);
        assertEquals("?spid=a+b%26c", params.toQueryString());
    }
}
