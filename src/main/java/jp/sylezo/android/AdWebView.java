/*
 * Renders ad HTML in a WebView and reports page start, page finish, load errors and link clicks to
 * one AdWebViewListener. Every navigation the page attempts is sent to the system as an
 * ACTION_VIEW intent before onUrlOpened fires, so the ad itself never navigates away. Scrolling is
 * suppressed by hidden scroll bars and zero scroll ranges, and the background is transparent.
 * destroyAdView tears the view down for good.
 */
package jp.sylezo.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.sylezo.android.util.AdLog;
import jp.sylezo.android.util.AdUtil;

class AdWebView extends WebView {

    interface AdWebViewListener {
        void onPageStarted();

        void onReceiveError(int errorCode);

        void onPageFinished();

        void onUrlOpened();
    }

    /**
     * Must be set before content loads: every client callback calls it without a null check.
     */
    AdWebViewListener listener;

    AdWebView(Context context) {
        super(context);

        setupWebView();
    }

    @SuppressLint("NewApi")
    private void setupWebView() {

        WebViewClient webViewClient = new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                AdLog.logDebug("", "webview.onPageFinished");

                listener.onPageFinished();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                AdLog.logDebug("", "onPageStarted");

                listener.onPageStarted();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {

                AdLog.logDebug("", "webview.onReceivedError");

                AdLog.logDebug("", "errorCode: " + errorCode + ", desc: " +
                        description + ", url:" + failingUrl);

                listener.onReceiveError(errorCode);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                AdLog.logDebug("", "webview.shouldOverrideUrlLoading");

                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // The intent is started from the view's context, and returning true stops the
                // WebView from loading the URL itself.
                view.getContext().startActivity(intent);

                listener.onUrlOpened();

                return true;
            }
        };
        setWebViewClient(webViewClient);

        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setVerticalScrollbarOverlay(true);
        // JavaScript and the other WebSettings are set up by AdUtil.
        AdUtil.configureWebSettings(getSettings());

        setBackgroundColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // A software layer is used only from API 11, where setLayerType exists.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

    }

    void destroyAdView() {

        // Loading stops and JavaScript and both clients are removed before destroy(), so no
        // callback reaches the listener during teardown; the view must not be used afterwards.
        AdLog.logDebug("jp.sylezo", "ADResultAdWebView: destroyAdView");

        // 処理中のロードの中止
        stopLoading();

        // JavaScriptを停止
        getSettings().setJavaScriptEnabled(false);
        // WebChromeClientを解除
        setWebChromeClient(null);
        // WebViewClientを解除
        setWebViewClient(null);

        removeAllViews();

        // WebViewのクリアとメモリ解放
        destroy();
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // Zero ranges with the scroll bars off keep the ad from showing any scrolling.
        return 0;
    }

    @Override
    protected int computeVerticalScrollRange() {
        return 0;
    }

    public void setListener(AdWebViewListener listener) {
        this.listener = listener;
    }
}
