/*
 * Tests GetTask and PostTask against a local HTTP server, through execute() and the task
 * callbacks. Outcome records in one string how each task ended, and its await() polls that string
 * while the main looper runs. Tests cover success, a non-200 code, a refused connection, a POST
 * body and content type, a Basic auth challenge and a read timeout.
 */
package rensalix.glconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Job 13: GetTask and PostTask against a local HTTP server, through execute() and the callbacks. */
public class RestTaskTest extends AppTest {

    /** Keeps how a task ended: "complete <code> <type> <body>", "failure <code>" or "failure <throwable>". */
    static class Outcome extends RestTaskCallback {
        /**
         * Null until the task ends; volatile because a callback may set it on another thread while
         * await() polls it.
         */
        volatile String ended;

        @Override public void onPreRestCall() { }
        @Override public void onTaskComplete(RestResult r) {
            // For example "complete 200 text/xml <a/>".
            ended = "complete " + r.getResponseCode() + " " + r.getContentType() + " " + r.getResponseBody();
        }
        @Override public void onTaskFailure(int responseCode) { ended = "failure " + responseCode; }
        /**
         * Only the simple class name is kept, for example "failure ConnectException".
         */
        @Override public void onTaskFailure(Throwable t) { ended = "failure " + t.getClass().getSimpleName(); }

        String await() throws InterruptedException {
            // After 15 s without an outcome this returns null and the caller's assertion fails.
            AppTest.await(() -> ended != null);
            return ended;
        }
    }

    @Test
    public void getCompletesOn200AndFailsWithTheCodeOtherwise() throws Exception {
        // Only /table.xml gets 200; any other path gets 404 with the same body.
        String addr = serve(exchange -> reply(exchange, exchange.getRequestURI().getPath().equals("/table.xml") ? 200 : 404, "<a/>"));
        Outcome ok = new Outcome();
        new GetTask("http://" + addr + "/table.xml", ok).execute("");
        assertEquals("complete 200 text/xml <a/>", ok.await());

        Outcome missing = new Outcome();
        new GetTask("http://" + addr + "/none.xml", missing).execute("");
        // A non-200 reply goes to onTaskFailure(int) with the code, not to onTaskComplete.
        assertEquals("failure 404", missing.await());
    }

    @Test
    public void noServerFailsWithTheThrowable() throws Exception {
        int port;
        // Opening and closing a socket on port 0 yields a port that nothing listens on, so the
        // connection is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Outcome outcome = new Outcome();
        new GetTask("http://127.0.0.1:" + port + "/table.xml", outcome).execute("");
        assertEquals("failure ConnectException", outcome.await());
    }

    @Test
    public void postSendsItsBodyAndContentType() throws Exception {
        String[] got = new String[2];
        String addr = serve(exchange -> {
            got[0] = exchange.getRequestHeaders().getFirst("Content-Type");
            got[1] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            reply(exchange, 200, "done");
        });
        Outcome outcome = new Outcome();
        // The content type is sent as given and the body arrives unchanged.
        new PostTask("http://" + addr + "/table.xml", outcome, "<x>1</x>", "text/xml; charset=ISO-8859-1").execute("");
        assertEquals("complete 200 text/xml done", outcome.await());
        assertEquals("text/xml; charset=ISO-8859-1", got[0]);
        assertEquals("<x>1</x>", got[1]);
    }

    @Test
    public void basicAuthAnswersTheChallenge() throws Exception {
        // The expected header is "Basic " followed by the Base64 of "user:secret".
        String expected = "Basic " + java.util.Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.US_ASCII));
        String addr = serve(exchange -> {
            if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 200, "in");
            } else {
                // A request without the right header gets a 401 challenge, so the task completes
                // only if it retries with the credentials.
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"logger\"");
                reply(exchange, 401, "");
            }
        });
        Outcome outcome = new Outcome();
        new GetTask("http://" + addr + "/table.xml", outcome, "user", "secret").execute("");
        assertEquals("complete 200 text/xml in", outcome.await());
    }

    @Test
    public void aServerThatNeverAnswersTimesOut() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) { // the kernel accepts; nothing ever answers
            Outcome outcome = new Outcome();
            long start = System.currentTimeMillis();
            new GetTask("http://127.0.0.1:" + silent.getLocalPort() + "/table.xml", outcome).execute("");
            assertEquals("failure SocketTimeoutException", outcome.await());
            // The task's own timeout must end the wait well before the 15 s await limit.
            assertTrue(System.currentTimeMillis() - start < 10000);
        }
    }
}
