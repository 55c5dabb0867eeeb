// Stand-in for the StartApp SDK: see com.startapp.sdk.adsbase.Ad. A plain ad: a title, no images.
package com.startapp.sdk.ads.nativead;

import android.view.View;

public class NativeAdDetails {
    public String getImageUrl() {
        return null;
    }

    public String getSecondaryImageUrl() {
        return null;
    }

    public String getTitle() {
        return "Ad";
    }

    public String getDescription() {
        return "";
    }

    public float getRating() {
        return 0f;
    }

    public boolean isApp() {
        return false;
    }

    public void registerViewForInteraction(View view) {
    }
}
