// Replacement for the EZCam camera library (not served by any registry): the callbacks the app implements.
package me.aflak.ezcam;

import android.media.Image;

public interface EZCamCallback {
    void onCameraReady();

    void onError(String message);

    void onPicture(Image image);

    void onCameraDisconnected();
}
