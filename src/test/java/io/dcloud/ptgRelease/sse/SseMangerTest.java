/*
 * Drives SseManger.initSse against a MockWebServer that the rule starts before each test and shuts
 * down after it. send queues one canned two-event stream, starts the request, waits on the Calls
 * listener until the stream closes or fails, then takes the recorded request so its method, path,
 * headers and body can be checked. The tests pin how method 0 turns a data JSON object into query
 * parameters, how method 1 posts it as a JSON body, and that malformed header JSON or an
 * unreachable server end in onFailure.
 */
package io.dcloud.ptgRelease.sse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SseMangerTest {
    @Rule
    public final MockWebServer server = new MockWebServer();

    /** Keeps each callback as text, until the stream closes or fails. */
    private static class Calls implements OnSseListener {
        /**
         * Copy-on-write because the callbacks may arrive on another thread while the test thread
         * reads the list.
         */
        private final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Opened by whichever of onClosed or onFailure comes first; a later end callback would
         * still be appended to calls.
         */
        private final CountDownLatch ended = new CountDownLatch(1);

        @Override
        public void onClosed() {
            calls.add("closed");
            ended.countDown();
        }

        @Override
        public void onEvent(String id, String type, String data) {
            calls.add(id + "/" + type + "/" + data);
        }

        @Override
        public void onFailure(String fail) {
            calls.add("failure: " + fail);
            ended.countDown();
        }

        @Override
        public void onOpen() {
            calls.add("open");
        }

        /**
         * Fails the test if no end arrives within 10 seconds; once the latch is open, later calls
         * return at once, as the first test relies on when it calls this again.
         */
        List<String> awaitEnd() throws InterruptedException {
            assertTrue(ended.await(10, TimeUnit.SECONDS));
            return calls;
        }
    }

    private RecordedRequest send(String path, int requestMethod, String params, String data, Calls calls)
            throws InterruptedException {
        // Each send queues exactly one response for its one request; the body holds two complete
        // events, each ended by a blank line, which should reach onEvent as 1/a/x and 2/b/y.
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/event-stream")
                .setBody("id: 1\nevent: a\ndata: x\n\nid: 2\nevent: b\ndata: y\n\n"));
        SseManger.initSse(server.url("/").toString() + path, requestMethod, params, data, calls);
        calls.awaitEnd();
        // The request is taken only after the stream ended, so it has already arrived and
        // takeRequest does not wait.
        return server.takeRequest();
    }

    @Test
    public void getSendsHeadersAndDataAsQueryAndForwardsEachEvent() throws Exception {
        Calls calls = new Calls();
        RecordedRequest request = send("s?a=1", 0, "{\"Token\":\"t1\"}", "{\"b\":\"2\"}", calls);
        assertEquals("GET", request.getMethod());
        // The data field b=2 is joined to the existing query a=1 with an ampersand.
        assertEquals("/s?a=1&b=2", request.getPath());
        assertEquals("t1", request.getHeader("Token"));
        assertEquals(List.of("open", "1/a/x", "2/b/y", "closed"), calls.awaitEnd());

        // Without a query a question mark is added, giving /s?b=2; a URL that already ends in &
        // gets no second separator.
        assertEquals("/s?b=2", send("s", 0, null, "{\"b\":\"2\"}", new Calls()).getPath());
        assertEquals("/s?a=1&b=2", send("s?a=1&", 0, null, "{\"b\":\"2\"}", new Calls()).getPath());
        // Method 1 with null data still goes out as GET, so a POST is sent only when there is a
        // body.
        RecordedRequest plain = send("s?a=1", 1, null, null, new Calls());
        assertEquals("GET", plain.getMethod());
        assertEquals("/s?a=1", plain.getPath());
    }

    @Test
    public void postSendsDataUnchangedAsJsonBody() throws Exception {
        // The spaces inside this JSON show that the body is passed through as written rather than
        // parsed and serialized again.
        String data = "{ \"b\": \"2\" }";
        RecordedRequest request = send("s", 1, null, data, new Calls());
        assertEquals("POST", request.getMethod());
        assertEquals("/s", request.getPath());
        assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"));
        assertEquals(data, request.getBody().readUtf8());
    }

    @Test
    public void failuresReachOnFailure() throws Exception {
        Calls badParams = new Calls();
        // A JSON array where a header object is expected must fail before any request is sent,
        // which the zero request count confirms.
        SseManger.initSse(server.url("/s").toString(), 0, "[\"not a map\"]", null, badParams);
        List<String> calls = badParams.awaitEnd();
        assertEquals(1, calls.size());
        // (?s) lets the dot match line breaks, so a multi-line failure message still matches, but
        // the message must not be empty.
        assertTrue(calls.get(0), calls.get(0).matches("(?s)failure: .+"));
        assertEquals(0, server.getRequestCount());

        String url = server.url("/s").toString();
        // After shutdown nothing answers at the saved URL, so the only callback must be a single
        // onFailure, with no open or closed.
        server.shutdown();
        Calls noServer = new Calls();
        SseManger.initSse(url, 0, null, null, noServer);
        List<String> failed = noServer.awaitEnd();
        assertEquals(1, failed.size());
        assertTrue(failed.get(0).startsWith("failure: "));
    }
}
