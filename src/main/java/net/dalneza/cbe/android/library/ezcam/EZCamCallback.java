/*
 * Receives camera events: a captured image, readiness, disconnection and error messages.
 */
package net.dalneza.cbe.android.library.ezcam;

import android.media.Image;

public interface EZCamCallback {

    void onPicture(Image imagePicture);
    void onCameraReady();
    void onCameraDisconnected();
    void onError(String message);
}
