/*
 * Checks the Request builder against the stub server started in setUp. It covers the four ways to
 * run a request: into a ResponseModel, a raw Response callback, a blocking execute and a
 * fire-and-forget commit. It also covers the code given when no host answers, how
 * Response.toResult and JSONLint judge a body, and DomainRecovery's host switch. Asynchronous
 * results come through the main looper, so await spins that looper until the result is in. Echo is
 * the model the echo route fits.
 */
package cn.m4399.operate.support.network;

import android.os.Looper;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.toolbox.DomainRecovery;
import cn.m4399.operate.support.network.toolbox.JSONLint;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;
import stubs.server.SupportRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    /**
     * The echo route sends the posted name back under result, as the raw terminal test reads it.
     */
    private static final String API = "https://m.sdk-api.example/openapiv2/support-echo.html";

    private static class Echo implements ResponseModel {
        String name;

        @Override
        public boolean isSuccess(int httpStatus, JSONObject body) {
            // Both rules must hold: code equal to 200 and a non-empty name under result. Otherwise
            // the result is a failure carrying the body's code and message, as the refused case
            // shows.
            return new JSONLint().same(200, "code").notEmpty("result", "name").on(body);
        }

        @Override
        public void parse(JSONObject json) {
            // parse gets the result object rather than the whole body, which is why name is read
            // at top level.
            name = json.optString("name");
        }
    }

    @Before
    public void setUp() {
        // The server starts before init in every test; the dead-host test starts it again in its
        // finally block.
        StubServer.start();
        AlContext.init(new AlContext.Options(RuntimeEnvironment.getApplication()).sdkProgramName("test"));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Each pass checks the condition, fails with 'timed out' once 10 s have gone by, runs the
        // due main-looper tasks and sleeps 10 ms, so posted callbacks get delivered.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static <T extends ResponseModel> AlResult<T> model(Request request, Class<T> cls) throws Exception {
        // Holds the listener's result across threads; it stays null until onFinished runs.
        AtomicReference<AlResult<T>> result = new AtomicReference<>();
        request.execute(cls, new AlListener<T>() {
            @Override
            public void onFinished(AlResult<T> r) {
                result.set(r);
            }
        });
        await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void modelTerminalDeliversTheParsedResultOrTheRefusal() throws Exception {
        // Posting name=ann gives success with code 200 and the parsed name.
        AlResult<Echo> ok = model(Request.post().api(API).body(new ChainedMap<String, String>().chain("name", "ann")), Echo.class);
        assertTrue(ok.success());
        assertEquals(200, ok.code());
        assertEquals("ann", ok.data().name);

        // With an empty body the server answers 400 with 'name missing'. That is a refusal, not a
        // network error, and a model still arrives with name unset.
        AlResult<Echo> refused = model(Request.post().api(API).body(new ChainedMap<String, String>()), Echo.class);
        assertFalse(refused.success());
        assertEquals(400, refused.code());
        assertEquals("name missing", refused.message());
        assertFalse(refused.isNetworkError());
        assertNull(refused.data().name);
    }

    @Test
    public void rawSynchronousAndFireAndForgetTerminalsReachTheServer() throws Exception {
        AtomicReference<AlResult<Response>> raw = new AtomicReference<>();
        Request.post().api(API).body(new ChainedMap<String, String>().chain("name", "bea")).execute(
                new AlListener<Response>() {
                    @Override
                    public void onFinished(AlResult<Response> result) {
                        raw.set(result);
                    }
                });
        await(() -> raw.get() != null);
        // The raw terminal hands over the Response itself, whose json() is the whole body with
        // result nested inside.
        assertTrue(raw.get().success());
        assertEquals("bea", raw.get().data().json().optJSONObject("result").optString("name"));

        // execute() without a listener blocks and returns the Response; the test expects code() 0
        // from it while the body is still read.
        Response sync = Request.get().api(API).body(new ChainedMap<String, String>().chain("name", "cid")).execute();
        assertEquals(0, sync.code());
        assertEquals("cid", sync.json().optJSONObject("result").optString("name"));

        // commit() returns nothing, so the only proof it ran is the server's record of received
        // names, polled by await.
        Request.post().api(API).body(new ChainedMap<String, String>().chain("name", "dee")).commit();
        await(() -> SupportRoutes.received.contains("dee"));
    }

    @Test
    public void deadHostGivesTheNetworkErrorCode() throws Exception {
        // Points remote.host at loopback port 1 so requests fail at the network level.
        System.setProperty("remote.host", "http://127.0.0.1:1");
        try {
            AlResult<Echo> result = model(Request.post().api(API), Echo.class);
            // The model terminal and the synchronous one both report code 184 here, and the model
            // result counts as a network error.
            assertEquals(184, result.code());
            assertTrue(result.isNetworkError());
            assertEquals(184, Request.post().api(API).execute().code());
        } finally {
            // The server starts again as in setUp, whether or not the asserts passed.
            StubServer.start();
        }
    }

    @Test
    public void toResultAndLintRules() throws Exception {
        // Without a "result" object the model parses the body; without a "code" the HTTP status counts.
        AlResult<JSONModel> plain = Response.toResult(200, new JSONObject("{\"id\":\"x\"}"), JSONModel.class);
        assertEquals("x", plain.data().json().optString("id"));
        assertEquals(200, plain.code());
        // When the body has both, its code 100 wins over the HTTP 200, and the model gets only the
        // result object.
        AlResult<JSONModel> nested = Response.toResult(200, new JSONObject("{\"code\":100,\"result\":{\"id\":\"y\"}}"), JSONModel.class);
        assertEquals("y", nested.data().json().optString("id"));
        assertEquals(100, nested.code());

        // same(200, "code") fails when code is missing or differs. notEmpty("result", "faceId")
        // fails on an empty string, and notEmpty("result") alone fails when result is JSON null.
        JSONLint lint = new JSONLint().same(200, "code").notEmpty("result", "faceId");
        assertTrue(lint.on(new JSONObject("{\"code\":200,\"result\":{\"faceId\":\"f\"}}")));
        assertFalse(lint.on(new JSONObject("{\"result\":{\"faceId\":\"f\"}}")));
        assertFalse(lint.on(new JSONObject("{\"code\":201,\"result\":{\"faceId\":\"f\"}}")));
        assertFalse(lint.on(new JSONObject("{\"code\":200,\"result\":{\"faceId\":\"\"}}")));
        assertFalse(new JSONLint().notEmpty("result").on(new JSONObject("{\"result\":null}")));
    }

    @Test
    public void recoveryMovesAFailingHostToItsFallbackWhenNoCheckUrlAnswers() throws Exception {
        AtomicReference<String> changed = new AtomicReference<>();
        // One pair maps a primary host to its fallback. The single check URL sits on the primary
        // host and, per the test's premise, does not answer.
        DomainRecovery recovery = new DomainRecovery(new String[][]{{"m.sdk-api.example", "ext.sdk-api2.example"}},
                new String[]{"https://m.sdk-api.example/openapiv2/check.html"},
                new DomainRecovery.Listener() {
                    @Override
                    public void onChanged(String from, String to) {
                        changed.set(from + ">" + to);
                    }
                });
        // Reports can name a bare host or a full URL, and both count for m.sdk-api.example. The
        // switch is reported asynchronously through onChanged, hence await.
        recovery.reportHttp("m.sdk-api.example", 404);
        recovery.reportHttp(API, 503);
        await(() -> changed.get() != null);
        assertEquals("m.sdk-api.example>ext.sdk-api2.example", changed.get());
        // lookup rewrites only the host of a mapped URL and keeps path and query; a javascript:
        // URL has no such host and comes back unchanged.
        assertEquals("https://ext.sdk-api2.example/a?b=1", recovery.lookup("https://m.sdk-api.example/a?b=1"));
        assertEquals("javascript:go()", recovery.lookup("javascript:go()"));
    }
}
