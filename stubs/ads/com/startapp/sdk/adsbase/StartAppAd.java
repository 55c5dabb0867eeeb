// Stand-in for the StartApp SDK: see Ad.
package com.startapp.sdk.adsbase;

import android.content.Context;

import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;

public class StartAppAd extends Ad {
    public StartAppAd(Context context) {
    }

    /**
     * Hides at once, unlike the SDK's shown ad.
     */
    public void showAd(AdDisplayListener listener) {
        if (deliverAds) {
            listener.adDisplayed(this);
            listener.adHidden(this);
        } else {
            listener.adNotDisplayed(this);
        }
    }
}
