/*
 * Drives BelsarixScanView, the embeddable form of the scanner, with a faked back camera. The
 * helper sets up a ScannerController past the client ID check, and the test checks child order,
 * the preview transform on layout, the torch and repeated stops. The two shadows supply the camera
 * device and record the last repeating capture request.
 */
package com.belsarix.barcodescansdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Matrix;
import android.hardware.camera2.CaptureRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCameraDeviceWithNullHandler.class, ShadowRecordingCaptureSession.class})
public class BelsarixScanViewTest
{
    /** The part of BelsarixScanView.startScan that runs once the client ID is accepted. */
    private static ScannerController startBehindTheCheck(BelsarixScanView view, Activity activity, BelsarixSDKListener listener)
    {
        // Order matters: listener and activity first, the view as surface provider before start2,
        // the camera engine as preview listener, the overlay initialised with this controller, and
        // the decoder handed to the overlay only after startScan.
        ScannerController scanner = new ScannerController();
        scanner.setListener(listener);
        scanner.attachActivity(activity);
        scanner.setSurfaceProvider(view);
        scanner.start2();
        view.texture().setSurfaceTextureListener(scanner.getEngine());
        CustomTextureView overlay = view.display();
        overlay.setSDKListener(listener);
        overlay.init(activity, scanner);
        overlay.setHasTorch(scanner.hasFlash());
        scanner.startScan();
        overlay.setAnalyzer(scanner.getDecoder());
        // Putting the controller in the view's private scanner field lets torchOn, torchOff and
        // stopScan below act on it.
        ReflectionHelpers.setField(view, "scanner", scanner);
        return scanner;
    }

    @Test
    public void theViewEmbedsPreviewAndOverlayDrivesTheTorchAndStopsTwiceSafely() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScanHarness.addBackCamera(activity);
        BelsarixScanView view = new BelsarixScanView(activity);
        activity.setContentView(view);
        // Child 0 is the preview and child 1 the overlay, so the overlay draws on top.
        assertSame(view.texture(), view.getChildAt(0));
        assertSame(view.display(), view.getChildAt(1));

        ScannerController scanner = startBehindTheCheck(view, activity, new ScanHarness.Listener());
        CameraController camera = scanner.getEngine();
        assertSame(view.texture(), scanner.getPreviewTexture());
        ScanHarness.openSession(camera, view.texture());
        assertNotNull(camera.cameraDevice);

        Matrix before = view.texture().getTransform(null);
        // Laying the view out at 300 by 600 must change the preview matrix from its state before
        // layout.
        view.layout(0, 0, 300, 600);
        assertNotEquals(before, view.texture().getTransform(null));

        view.torchOn();
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) ShadowRecordingCaptureSession.lastRepeatingRequest.get(CaptureRequest.FLASH_MODE));
        view.torchOff();
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) ShadowRecordingCaptureSession.lastRepeatingRequest.get(CaptureRequest.FLASH_MODE));

        view.stopScan();
        assertNull(camera.cameraDevice);
        // A second stopScan, after the camera is already closed, must not throw.
        view.stopScan();
    }
}
