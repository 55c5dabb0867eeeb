// Stand-in for the StartApp SDK: see com.startapp.sdk.adsbase.Ad.
package com.startapp.sdk.ads.nativead;

public class NativeAdPreferences {
    int adsNumber = 1;

    public NativeAdPreferences setAdsNumber(int adsNumber) {
        this.adsNumber = adsNumber;
        return this;
    }

    /**
     * Ignored here; the SDK downloads bitmaps when set.
     */
    public NativeAdPreferences setAutoBitmapDownload(boolean autoBitmapDownload) {
        return this;
    }

    public NativeAdPreferences setPrimaryImageSize(int primaryImageSize) {
        return this;
    }
}
