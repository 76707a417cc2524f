/*
 * Takes the server URL from the app's metadata and starts the local ad server on that URL's port.
 * It then brings up MainActivity and pumps the main looper until the ad arrives or the listener
 * logs. Next it finishes the page load by hand and pauses the activity so stopAd runs. Last it
 * prints the collected logs and HTML, stopping the server in finally even when a step throws.
 */
package jp.sylezo.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.URL;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import adserver.AdServer;
import jp.sylezo.android.util.AdUtil;

/**
 * Runs the example app under Robolectric, the Android host here, against the stand-in ad server
 * of stubs/ on the port of the manifest's ADResultServerUrl, and prints what the listener got and
 * the HTML that the WebView was given. It is no test: the README names the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        URL serverUrl = new URL(AdUtil.getMetaData(RuntimeEnvironment.getApplication(),
                "ADResultServerUrl").toString());
        HttpServer server = AdServer.start(serverUrl.getPort(), Paths.get("stubs/ads"));
        try {
            ActivityController<MainActivity> controller =
                    Robolectric.buildActivity(MainActivity.class).setup();
            ViewGroup adView = controller.get().findViewById(R.id.ad_view);
            // The ad is fetched on a background thread and delivered on the main looper.
            for (int i = 0; i < 200 && adView.getChildCount() == 0
                    && ShadowLog.getLogsForTag(MainActivity.TAG).isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            String html = null;
            if (adView.getChildCount() > 0) {
                // Robolectric renders nothing: play the end of the page load.
                WebView webView = (WebView) adView.getChildAt(0);
                // This call is what makes the listener hear onReceiveAd, since loading the tag
                // alone reports nothing.
                shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://foobar");
                html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
            }
            // Pausing runs MainActivity.onPause and so stopAd, before the logs are read.
            controller.pause();

            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MainActivity.TAG)) {
                System.out.println("listener: " + item.msg);
            }
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("jp.sylezo")) {
                System.out.println("debug log: " + item.msg);
            }
            System.out.println("WebView HTML: " + html);
        } finally {
            server.stop(0);
        }
    }
}
