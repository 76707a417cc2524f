/*
 * Drives ADResultAdView as an app would, under Robolectric, against a loopback HttpServer whose
 * status and body each test sets through shared static fields. Listener calls are recorded in a
 * list. A test builds a view and loads it, then pumps the main looper until a WebView appears or
 * an event arrives. It then checks the WebView, the logged error codes, the events and the
 * requests the server saw. Before each test, setUp resets the answer to a 320 by 50 banner and
 * rewrites the metadata with debug logging on and this run's server port.
 */
package jp.sylezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import jp.sylezo.android.example.R;
import jp.sylezo.android.util.AdUtil;

/** The jobs of the SDK, through ADResultAdView as an app uses it, against a loopback ad server. */
@RunWith(RobolectricTestRunner.class)
public class ADResultAdViewTest {
    /**
     * The ad markup the server returns, later compared with the HTML the WebView was given.
     */
    private static final String TAG = "<a href=\"https://www.example.com/\">Ad</a>";
    /**
     * A status 1 answer with a size and the tag, whose quotes are escaped so the tag stays one
     * JSON string.
     */
    private static final String BANNER =
            "{\"status\":1,\"width\":320,\"height\":50,\"tag\":\"" + TAG.replace("\"", "\\\"") + "\"}";
    private static final String AD_PATH = "/ads/op_tag_sp.ad";

    private static HttpServer server;
    /**
     * volatile because the server thread reads these while the test thread changes them between
     * cases.
     */
    private static volatile int httpStatus;
    private static volatile String body;
    /**
     * Copy-on-write because the server thread appends while the test thread reads.
     */
    private static final List<URI> requests = new CopyOnWriteArrayList<>();

    private final List<String> events = new CopyOnWriteArrayList<>();
    private Activity activity;

    private final ADResultAdListener listener = new ADResultAdListener() {
        @Override public void onReceiveAd() { events.add("onReceiveAd"); }
        @Override public void onReceiveEmptyAd() { events.add("onReceiveEmptyAd"); }
        @Override public void onFailedToReceiveAd() {
            // Marks a failure reported off the main looper, so the exact-list checks would catch
            // it.
            events.add(Looper.myLooper() == Looper.getMainLooper()
                    ? "onFailedToReceiveAd" : "onFailedToReceiveAd off the main thread");
        }
        @Override public void onClick() { events.add("onClick"); }
        @Override public void onDismissScreen() { events.add("onDismissScreen"); }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which setMetaData reads back into the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // -1 declares no body; a length of 0 would mean chunked encoding. The empty-body cases
            // rely on this.
            exchange.sendResponseHeaders(httpStatus, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        httpStatus = 200;
        body = BANNER;
        requests.clear();
        setMetaData(true, AD_PATH);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void setMetaData(boolean debuggable, String path) {
        Bundle metaData = new Bundle();
        metaData.putBoolean("ADResultDebuggable", debuggable);
        metaData.putString("ADResultServerUrl",
                "http://127.0.0.1:" + server.getAddress().getPort() + path);
        Context app = RuntimeEnvironment.getApplication();
        // Replaces the metadata bundle in Robolectric's package record, so a test can change the
        // path or turn debug logging off without a manifest.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    /** Puts the view in the activity when it has no parent, loads an ad and waits for it. */
    private ADResultAdView load(ADResultAdView view) throws InterruptedException {
        // A view from a layout, or one loaded before, already has a parent, so only a fresh view
        // is set as content.
        if (view.getParent() == null) {
            activity.setContentView(view);
        }
        view.setADResultAdListener(listener);
        view.loadAd();
        await(view);
        return view;
    }

    /** Runs the main looper until the view shows an ad or the listener heard something. */
    private void await(ADResultAdView view) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 s; idle runs what the background fetch posted to
        // the main looper.
        for (int i = 0; i < 200 && view.getChildCount() == 0 && events.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private static void assertLogged(String code) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("jp.sylezo")) {
            // Debug lines start with "error:" and the code, so a prefix match checks the code and
            // its detail number but not the message.
            if (item.msg.startsWith("error:" + code)) {
                return;
            }
        }
        throw new AssertionError(code + " not in " + ShadowLog.getLogsForTag("jp.sylezo"));
    }

    @Test
    public void adFromCodeLoadsTagIntoSizedWebViewAndReportsWhenPageFinished() throws Exception {
        // The SDK must send this property as ua; clearing it in finally keeps other tests
        // unaffected.
        System.setProperty("http.agent", "TestAgent");
        try {
            ADResultAdView view = load(new ADResultAdView(activity, "banner"));

            WebView webView = (WebView) view.getChildAt(0);
            float density = activity.getResources().getDisplayMetrics().density;
            // The JSON size is in dp: at density 2, 320 by 50 becomes 640 by 100 pixels.
            assertEquals((int) (320 * density), webView.getLayoutParams().width);
            assertEquals((int) (50 * density), webView.getLayoutParams().height);
            assertEquals(TAG, shadowOf(webView).getLastLoadDataWithBaseURL().data);
            // Loading the tag is not yet a received ad; onReceiveAd waits for the page to finish.
            assertTrue(events.isEmpty());
            shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://foobar");
            assertEquals(List.of("onReceiveAd"), events);

            List<String> query = Arrays.asList(requests.get(0).getQuery().split("&"));
            assertTrue(query.toString(), query.containsAll(List.of("spid=banner", "sdk=1", "ua=TestAgent")));
            assertTrue(query.toString(), query.stream().anyMatch(p -> p.matches("uid=[0-9a-f]{40}")));
        } finally {
            System.clearProperty("http.agent");
        }
    }

    @Test
    public void adFromLayoutLoadsItsSpaceIdAndWithoutSpaceIdLogsSSE501ThenFails() throws Exception {
        activity.setContentView(R.layout.main);
        // The layout gives this view the space id banner through an attribute, as the query check
        // shows.
        ADResultAdView view = load(activity.findViewById(R.id.ad_view));
        assertEquals(1, view.getChildCount());
        assertTrue(requests.get(0).getQuery().contains("spid=banner"));

        // A view built without a space id logs SSE501(1) at construction, before any load.
        ADResultAdView noSpaceId = new ADResultAdView(activity, Robolectric.buildAttributeSet().build());
        assertLogged("SSE501(1)");
        // An empty body fails a load with SE01, so the only check left is that the listener hears
        // the failure.
        body = "";
        load(noSpaceId);
        assertEquals(List.of("onFailedToReceiveAd"), events);
    }

    @Test
    public void emptyAdReportsEmptyAndLogsSSE00() throws Exception {
        body = "{\"status\":0}";
        ADResultAdView view = load(new ADResultAdView(activity, "banner"));
        assertEquals(List.of("onReceiveEmptyAd"), events);
        assertEquals(0, view.getChildCount());
        assertLogged("SSE00");
    }

    @Test
    public void failedAdsReportFailureAndLogTheirCode() throws Exception {
        // Each row is HTTP status, body and expected log code. A 500 gives detail 2, non-JSON 3, a
        // JSON array 4, a missing tag 5 and status 2 gives 6. An empty body gives SE01 and a width
        // of 3200 gives SSE503.
        String[][] cases = {
                {"500", "", "SSE502(2)"},
                {"200", "not json", "SSE502(3)"},
                {"200", "[" + BANNER + "]", "SSE502(4)"},
                {"200", "{\"status\":1,\"width\":320,\"height\":50}", "SSE502(5)"},
                {"200", "{\"status\":2}", "SSE502(6)"},
                {"200", "", "SE01"},
                {"200", "{\"status\":1,\"width\":3200,\"height\":50,\"tag\":\"x\"}", "SSE503"},
        };
        for (String[] c : cases) {
            httpStatus = Integer.parseInt(c[0]);
            body = c[1];
            events.clear();
            // Cleared per case so assertLogged cannot match a line left by an earlier case.
            ShadowLog.clear();
            load(new ADResultAdView(activity, "banner"));
            assertEquals(c[2], List.of("onFailedToReceiveAd"), events);
            assertLogged(c[2]);
        }

        httpStatus = 200;
        body = BANNER;
        events.clear();
        WebView webView = (WebView) load(new ADResultAdView(activity, "banner")).getChildAt(0);
        // A WebView error after a good answer also fails the ad, with the WebView's error code as
        // the detail.
        shadowOf(webView).getWebViewClient().onReceivedError(webView,
                WebViewClient.ERROR_HOST_LOOKUP, "host lookup", "http://foobar");
        assertEquals(List.of("onFailedToReceiveAd"), events);
        assertLogged("SSE01(" + WebViewClient.ERROR_HOST_LOOKUP + ")");

        events.clear();
        requests.clear();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        load(new ADResultAdView(activity, "banner"));
        assertEquals(List.of("onFailedToReceiveAd"), events);
        assertLogged("SSE502(1)");
        assertTrue(requests.isEmpty());
    }

    @Test
    public void tapOpensLinkInBrowserAndReportsClickThenDismissOnFocus() throws Exception {
        ADResultAdView view = load(new ADResultAdView(activity, "banner"));
        WebView webView = (WebView) view.getChildAt(0);

        assertTrue(shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, "https://www.example.com/"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.example.com/", intent.getDataString());
        assertEquals(List.of("onClick"), events);

        // Losing and then regaining window focus after a click is what yields onDismissScreen.
        view.onWindowFocusChanged(false);
        view.onWindowFocusChanged(true);
        assertEquals(List.of("onClick", "onDismissScreen"), events);
    }

    @Test
    public void stopAdStopsLoadAndFreesWebViewLoadAdStartsAgainDetachDestroys() throws Exception {
        ADResultAdView view = new ADResultAdView(activity, "banner");
        activity.setContentView(view);
        view.setADResultAdListener(listener);
        view.loadAd();
        // Stopping right after loadAd means no request reaches the server and no WebView is added,
        // so await runs its full 5 s.
        view.stopAd();
        await(view);
        assertTrue(requests.isEmpty());
        assertEquals(0, view.getChildCount());

        WebView webView = (WebView) load(view).getChildAt(0);
        view.stopAd();
        assertEquals(0, view.getChildCount());
        assertTrue(shadowOf(webView).wasDestroyCalled());

        webView = (WebView) load(view).getChildAt(0);
        ((ViewGroup) view.getParent()).removeView(view);
        assertEquals(0, view.getChildCount());
        assertTrue(shadowOf(webView).wasDestroyCalled());

        // The view still loads after detaching; load puts it back into the activity because it has
        // no parent.
        assertTrue(load(view).getChildAt(0) instanceof WebView);
    }

    @Test
    public void sdkVersionIs101() {
        assertEquals("1.01", ADResultAdView.getSDKVersion());
    }

    @Test
    public void uidIsMadeOnceKeptInFilesDirAndSentWithEveryRequest() throws Exception {
        // Reflection empties AdUtil's static uidcache so the uid cannot come from memory.
        Field cache = AdUtil.class.getDeclaredField("uidcache");
        cache.setAccessible(true);
        cache.set(null, null);
        load(new ADResultAdView(activity, "banner"));
        String uid = new String(Files.readAllBytes(
                new File(activity.getFilesDir(), "ADResultUID").toPath()), StandardCharsets.UTF_8);
        assertTrue(uid, uid.matches("[0-9a-f]{40}"));

        // Emptied again, so the second load must read the uid back from ADResultUID, and both
        // requests carry the same value.
        cache.set(null, null);
        load(new ADResultAdView(activity, "banner"));
        assertEquals(2, requests.size());
        for (URI request : requests) {
            assertTrue(request.getQuery().contains("uid=" + uid));
        }
    }

    @Test
    public void errorsReachTheDebugLogOnlyWhenDebuggable() throws Exception {
        // With debug off the failure still reaches the listener, but nothing is logged under
        // jp.sylezo.
        setMetaData(false, AD_PATH);
        httpStatus = 500;
        load(new ADResultAdView(activity, "banner"));
        assertEquals(List.of("onFailedToReceiveAd"), events);
        assertTrue(ShadowLog.getLogsForTag("jp.sylezo").isEmpty());
    }

    @Test
    public void serverUrlSettingPointsTheSdkAtTheServer() throws Exception {
        setMetaData(true, "/other/ads.ad");
        load(new ADResultAdView(activity, "banner"));
        assertEquals("/other/ads.ad", requests.get(0).getPath());
    }
}
