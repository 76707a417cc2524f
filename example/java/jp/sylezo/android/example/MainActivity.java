/*
 * Inflates the main layout, gives its ADResultAdView a listener that logs each ad event under TAG,
 * starts the ad load during creation and stops it when the activity pauses.
 */
package jp.sylezo.android.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import jp.sylezo.android.ADResultAdListener;
import jp.sylezo.android.ADResultAdView;

/**
 * The example app: shows the ad of the layout's ADResultAdView and logs what its listener gets.
 */
public class MainActivity extends Activity {
    /**
     * Package-visible so RunExample can read this tag's entries back through ShadowLog.
     */
    static final String TAG = "ADResultExample";

    private ADResultAdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        adView = (ADResultAdView) findViewById(R.id.ad_view);
        // The listener is set before loadAd below, so it is in place for whatever that load
        // reports.
        adView.setADResultAdListener(new ADResultAdListener() {
            @Override
            public void onReceiveAd() {
                Log.i(TAG, "onReceiveAd");
            }

            @Override
            public void onReceiveEmptyAd() {
                Log.i(TAG, "onReceiveEmptyAd");
            }

            @Override
            public void onFailedToReceiveAd() {
                Log.i(TAG, "onFailedToReceiveAd");
            }

            @Override
            public void onClick() {
                Log.i(TAG, "onClick");
            }

            @Override
            public void onDismissScreen() {
                Log.i(TAG, "onDismissScreen");
            }
        });
        adView.loadAd();
    }

    @Override
    protected void onPause() {
        // stopAd ends a load in flight and removes and destroys the ad's WebView, as the view test
        // checks, so nothing keeps loading while the activity is paused.
        adView.stopAd();
        super.onPause();
    }
}
