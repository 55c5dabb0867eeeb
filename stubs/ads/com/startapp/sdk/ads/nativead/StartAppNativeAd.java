// Stand-in for the StartApp SDK: see com.startapp.sdk.adsbase.Ad.
package com.startapp.sdk.ads.nativead;

import android.content.Context;

import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

import java.util.ArrayList;

public class StartAppNativeAd extends Ad {
    private final ArrayList<NativeAdDetails> nativeAds = new ArrayList<>();

    public StartAppNativeAd(Context context) {
    }

    /**
     * Answers at once, unlike the SDK, which loads ads asynchronously.
     */
    public void loadAd(NativeAdPreferences preferences, AdEventListener listener) {
        nativeAds.clear();
        if (deliverAds) {
            for (int i = 0; i < preferences.adsNumber; i++) {
                nativeAds.add(new NativeAdDetails());
            }
            listener.onReceiveAd(this);
        } else {
            listener.onFailedToReceiveAd(this);
        }
    }

    public ArrayList<NativeAdDetails> getNativeAds() {
        return nativeAds;
    }
}
