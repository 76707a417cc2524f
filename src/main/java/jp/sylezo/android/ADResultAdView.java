/*
 * Shows one ad slot inside a RelativeLayout. Construction reads the space id, from the argument or
 * the layout's "spaceid" attribute, caches display metrics and creates an AdManager whose
 * callbacks come back to this view. loadAd asks the manager for a fetch. A WEBVIEW ad replaces all
 * children with a fresh AdWebView whose events are forwarded to the ADResultAdListener. Focus
 * changes go to the manager, and regaining focus after a click raises onDismissScreen. Detaching
 * tears down the web view and the manager's listener, and attaching registers this view as the
 * listener again.
 */
package jp.sylezo.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

import jp.sylezo.android.util.AdLog;
import jp.sylezo.android.util.AdUtil;

/**
 * This custom View can be added to a layout, and receives ads through AdManager.
 *
 */
public final class ADResultAdView extends RelativeLayout implements
		AdManager.AdManagerListener {

	/**
	 * Static, so all instances share it: each init copies the current value into prevOrientation
	 * before storing the new one, and both stay -1 until the first init.
	 */
	private static int orientation = -1;
	private static int prevOrientation = -1;
    private AdManager adManager;
    private AdWebView webView;
    private String spaceId;
    /**
     * Filled only by the first init in the process and reused by every later instance, while
     * density is reassigned from it on each init and used to scale ad sizes into pixels.
     */
    static DisplayMetrics displayMetrics;
    static float density;

    ADResultAdListener listener;
    /**
     * Set when the ad opens a URL and cleared when window focus returns, so onDismissScreen fires
     * at most once per click.
     */
    private boolean clicked;
    /**
     * Weakly held context read by the web view error callback and onAttachedToWindow; get() may
     * return null once the context is collected.
     */
    WeakReference<Context> contextRef;

    private boolean windowFocus;

    public ADResultAdView(Context context, String spaceId) {
        super(context);

        contextRef = new WeakReference<Context>(context);

        this.spaceId = spaceId;

        try {
            // Any Throwable from init is logged as SSE501 instead of propagating, with detail 1
            // for IllegalArgumentException and 0 otherwise, so a view can exist with no AdManager
            // and then loadAd and stopAd do nothing.
            init(context);
        } catch (Throwable t) {
            AdLog.logError("ADResultAdView", AdUtil.stackTraceToString(t));
            int err;
            if (t instanceof IllegalArgumentException) {
               err = 1;
            } else {
               err = 0;
            }
            AdLog.logErrorIfDebuggable(context, ErrorMessages.create(
                    "SSE501",
                    "システムエラーが発生しました",
                    err
            ));
        }
	}

    /**
     * Constructor called by the layout inflater. You should never need to call
     * this.
     */
    public ADResultAdView(Context context, AttributeSet attrs) {
        super(context, attrs);

        contextRef = new WeakReference<Context>(context);

        // Read with no namespace; a missing attribute is thrown inside the try so it is reported
        // as detail 1, while other failures report 2.
        String _spaceId = attrs
                .getAttributeValue(null, "spaceid");

        try {
            if ( _spaceId == null ) {
                throw new IllegalArgumentException("parameter is null");
            }

            this.spaceId = _spaceId;

            init(context);
        } catch (Throwable t) {
            AdLog.logError("ADResultAdView", AdUtil.stackTraceToString(t));
            int err;
            if (t instanceof IllegalArgumentException) {
               err = 1;
            } else {
               err = 2;
            }
            AdLog.logErrorIfDebuggable(context, ErrorMessages.create(
                    "SSE501",
                    "システムエラーが発生しました",
                    err
            ));
        }

    }

	/**
	 * initialize display metrics, ad manager and orientation.
	 *
	 * @param context
	 */
	private synchronized void init(Context context) throws Throwable {

        // ディスプレイ情報取得
        if (displayMetrics == null) {
            // Only the first view in the process queries the WindowManager; later views reuse
            // these static metrics as they are.
            displayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displayMetrics);
        }
        density = displayMetrics.density;

		adManager = new AdManager(context, spaceId);
        // Must follow construction directly, since the manager calls its listener without a null
        // check when it delivers an ad, an empty ad or a failure.
        adManager.setListener(this);

        // 向き取得
        Configuration cfg = getResources().getConfiguration();
        prevOrientation = orientation;
        orientation = cfg.orientation;
        AdLog.logDebug("ADResultAdView", "init prevOrientaion: "
                + prevOrientation);
        AdLog.logDebug("ADResultAdView", "init orientaion: " + orientation);
	}

    /**
     * Called from handleAd on the main thread; all children go first so each ad replaces the last,
     * and a non-WEBVIEW response leaves the view empty.
     */
    private void showAd(AdSpec adResponse) {

        AdLog.logInfo("ADResultAdView", "showAdView");

        removeAllViews();
        webView = null;

        if (adResponse.type == AdSpec.ViewType.WEBVIEW) {

            webView = new AdWebView(getContext());
            // The callbacks read this.listener at call time, so a listener set or cleared after
            // loading still takes effect.
            webView.setListener(new AdWebView.AdWebViewListener() {

                @Override
                public void onPageStarted() {

                }

                @Override
                public void onReceiveError(int errorCode) {
                    String msg = ErrorMessages.create("SSE01", "広告が取得できませんでした",
                            errorCode);

                    AdLog.logErrorIfDebuggable(contextRef.get(), msg);
                    if (listener != null) {
                        listener.onFailedToReceiveAd();
                    }
                }

                @Override
                public void onPageFinished() {
                    if (listener != null) {
                        listener.onReceiveAd();
                    }
                }

                @Override
                public void onUrlOpened() {
                    // Set before onClick so that the focus return after the opened activity can
                    // raise onDismissScreen in onWindowFocusChanged.
                    clicked = true;
                    if (listener != null) {
                        listener.onClick();
                    }
                }
            });
            // The ad size is in dp: a 320x50 ad at density 2.0 gets a 640x100 pixel layout, and
            // the cast truncates fractions.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    (int) (adResponse.size[0] * density), (int) (adResponse
                            .size[1] * density));

            addView(webView, layoutParams);

            // WebView timers are process-wide, so this resumes JavaScript timers for the new ad
            // even if they were paused elsewhere.
            webView.resumeTimers();

            // The tag is loaded as HTML under a fixed base URL, so relative references in the
            // markup resolve against it.
            webView.loadDataWithBaseURL("http://foobar", adResponse.tag,
                    "text/html", "UTF-8", null);
        }
    }

    /**
     * Stopping cancels the manager's pending task but keeps the manager and listener, so a later
     * loadAd can restart fetching.
     */
    private void stopAdView() {
        adManager.setStopped(true);

        if (webView != null) {
            webView.destroyAdView();
            removeView(webView);
            webView = null;
        }

    }

    private void destroy() {
        AdLog.logDebug("ADResultAdView", "adView: destory");
        // The app listener is cleared first so no callback reaches it during teardown;
        // adManager.destroy then cancels the task and drops this view as its listener, while the
        // adManager field stays set.
        setADResultAdListener(null);
        adManager.destroy(this);
        removeAllViews();

        if (webView != null) {
            webView.destroyAdView();
            removeView(webView);
            webView = null;
        }
    }

    public static String getSDKVersion() {
        return AdUtil.getVersion();
    }

    @Override
    public void onEmptyAd() {
        if (listener != null) {
            listener.onReceiveEmptyAd();
        }
    }

    @Override
    public void onAdReceived(AdSpec adResponse) {
        // Reached only for WEBVIEW ads whose pixel size fits the screen; the size check is made in
        // the manager.
        showAd(adResponse);
    }

    @Override
    public void onAdFailed() {
        if (listener != null) {
            listener.onFailedToReceiveAd();
        }
    }

    /**
     * Load ad.
     */
    public void loadAd() {
        AdLog.logInfo("ADResultAdView", "loadAd");

        // stop() されている場合は再開
        if (adManager != null) {
            // Clearing the stopped flag undoes stopAd, but refresh schedules only when no task is
            // pending or the last one completed, so calls during a running fetch do nothing.
            adManager.setStopped(false);
            adManager.refresh(this);
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Null only if init failed before creating the manager; the listener is set on every
        // attach because destroy in onDetachedFromWindow cleared it.
        if (adManager == null) {

            Context context = contextRef.get();

            adManager = new AdManager(context, spaceId);
        }
        adManager.setListener(this);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Teardown runs before super so the web view is destroyed while the view is still
        // attached.
        destroy();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {

        super.onLayout(changed, left, top, right, bottom);

        AdLog.logInfo("ADResultAdView", "spaceId: " + spaceId + " onLayout() changed: " + changed);

        if (changed && adManager != null) {

            // A changed layout is reported to the manager as gained focus.
            adManager.onFocusChanged(true);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        AdLog.logDebug("ADResultAdView", "spaceId: " + spaceId + " onWindowFocusChanged: "
                + hasFocus + ", hasWindowFocus(): " + hasWindowFocus());

        super.onWindowFocusChanged(hasFocus);
        windowFocus = hasFocus;
        if (adManager != null) {

            adManager.onFocusChanged(hasFocus);

            // Pairs with the flag set in onUrlOpened: focus returning after a click means the
            // opened screen was left.
            if (hasFocus && clicked) {
                if (listener != null) {
                    listener.onDismissScreen();
                }

                clicked = false;
            }

        }
    }

    /**
     * Set ADResultAdListener
     *
     * @param listener
     *            ADResultAdListener
     */
    public void setADResultAdListener(ADResultAdListener listener) {
        this.listener = listener;
    }

	/**
	 * Stop receiving ad and freed Ad Resources.
	 *
	 * You must call this method in lifecycle/events of Activity:
	 * onPause() or onDestroy() methods.
	 *
	 */
	public void stopAd() {
		// Does nothing when construction failed to create a manager.
		if (adManager != null) {
			stopAdView();
		}
	}
}
