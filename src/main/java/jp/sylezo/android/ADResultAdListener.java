package jp.sylezo.android;

/**
 * Receives what happens to the ads of an ADResultAdView. The app implements it and hands it to
 * {@link ADResultAdView#setADResultAdListener(ADResultAdListener)}.
 */
public interface ADResultAdListener {
    /** The ad has been received and its page has finished loading. */
    void onReceiveAd();

    /** The server answered that there is no ad to show. */
    void onReceiveEmptyAd();

    /** No ad could be received or shown. */
    void onFailedToReceiveAd();

    /** The ad was tapped and its link opened. */
    void onClick();

    /** The app's window has focus again after a tap on the ad. */
    void onDismissScreen();
}
