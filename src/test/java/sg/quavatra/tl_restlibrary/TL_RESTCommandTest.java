/*
 * Robolectric tests that run TL_RESTCommand and TL_RESTPostRun against an in-process HTTP server
 * on a free loopback port. The server echoes each request's method, Authorization header and body,
 * so each assertion reads what was sent straight from the returned string. A 404 path and an
 * invalid URL check that failures give an empty string. The server is created before each test and
 * stopped after it, and the last test adds a /command context that answers with fixed JSON.
 */
package sg.quavatra.tl_restlibrary;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TL_RESTCommandTest {
    private HttpServer mServer;
    private String mBaseURL;

    @Before
    public void setUp() throws Exception {
        standin.StandIns.Install();
        // Answers with method, Authorization header and request body; /missing answers 404.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String reply = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization") + " " + body;
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The content length is declared up front, so the body written below must be exactly
            // bytes.length long.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        mServer.start();
        mBaseURL = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private HashMap<String, String> headers() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer abc");
        return headers;
    }

    @Test
    public void getCallSendsHeadersAndReturnsBody() {
        // The trailing space comes from the empty GET body that follows the header value.
        assertEquals("GET Bearer abc ", TL_RESTCommand.GetCall(mBaseURL + "/user", headers()));
    }

    @Test
    public void postCallSendsFormAndHeaders() {
        HashMap<String, String> form = new HashMap<>();
        form.put("code", "a b");
        // The space in the form value arrives percent-encoded as %20.
        assertEquals("POST Bearer abc code=a%20b", TL_RESTCommand.PostCall(mBaseURL + "/token", form, headers()));
    }

    @Test
    public void failureGivesEmptyString() {
        assertEquals("", TL_RESTCommand.GetCall(mBaseURL + "/missing", headers()));
        // Null form and header maps are skipped, and the exception the bad URL raises inside the
        // call is caught there.
        assertEquals("", TL_RESTCommand.PostCall("not a url", null, null));
    }

    @Test
    public void postRunHandsTheReceivedCommandToTheCallback() throws Exception {
        // This path is more specific than "/", so it gets the fixed JSON here instead of the echo.
        mServer.createContext("/command", exchange -> {
            byte[] bytes = "{\"command\":\"start\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        ArrayBlockingQueue<String> received = new ArrayBlockingQueue<>(4);
        TL_RESTPostRun run = new TL_RESTPostRun();
        run.SetServerURL(mBaseURL + "/command");
        run.SetCallback(received::add);
        run.execute();
        HashMap<String, String> command = new HashMap<>();
        command.put("id", "1");
        run.SendCommand(command);
        // poll gives null if nothing arrives within five seconds, and a null makes the assertion
        // below fail.
        String data = received.poll(5, TimeUnit.SECONDS);
        run.release();
        assertEquals("{\"command\":\"start\"}", data);
    }
}
