/*
 * Replaces setRepeatingRequest on Robolectric's capture-session shadow so that each request passed
 * in is stored in a static field before normal handling, letting tests read it afterwards.
 */
package com.belsarix.barcodescansdk;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

/** Test-side session that keeps the last repeating request the controller sent to the camera. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class ShadowRecordingCaptureSession extends ShadowCameraCaptureSessionImpl
{
    /**
     * Null until the first repeating request and after each reset; volatile makes a write from the
     * session thread visible to the test thread.
     */
    static volatile CaptureRequest lastRepeatingRequest = null;

    /**
     * Robolectric runs this between tests, so one test's request never shows up in the next.
     */
    @Resetter
    public static void reset()
    {
        lastRepeatingRequest = null;
    }

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
            throws CameraAccessException
    {
        // Stored before delegating, so the request stays recorded even if the superclass call
        // throws.
        lastRepeatingRequest = request;
        return super.setRepeatingRequest(request, callback, handler);
    }
}
