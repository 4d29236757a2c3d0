package com.seldezo.ui.camera.capture;

/**
 * Receives the result of capturing an image.
 */
public interface CameraResultListener
{
    /**
     * ImagePasser always passes 35 as requestCode; resultCode is passed through unchanged from
     * finishCapture.
     */
    void onResult(int requestCode, int resultCode);
}
