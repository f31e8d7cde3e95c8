/*
 * Exercises the full-screen ScanDialog on a faked back camera with flash, up to 4x digital zoom
 * and a 4000 by 3000 active array. It covers the title, camera open and close, saved preferences,
 * preview rotation, the three-part bottom bar, the torch and pinch zoom. Each test starts its own
 * dialog, and openSession must run before any check on capture requests, since only a configured
 * session sends them.
 */
package com.belsarix.barcodescansdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

/**
 * The full-screen dialog and its controls, started as BelsarixSDK.startScan starts it once the
 * client ID is accepted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCameraDeviceWithNullHandler.class, ShadowRecordingCaptureSession.class})
public class CameraControlsTest
{
    private Activity activity;
    private final ScannerController scanner = new ScannerController();
    private final ScanHarness.Listener listener = new ScanHarness.Listener();

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScanHarness.addBackCamera(activity);
    }

    @Test
    public void theDialogShowsItsTitleOpensTheCameraAndSavesPreferencesWhenStopped() throws Exception
    {
        scanner.setTitle("Shelf scan");
        ScanDialog dialog = ScanHarness.startDialog(activity, scanner, listener);
        CameraController camera = scanner.getEngine();

        ScanHarness.RecordingCanvas canvas = new ScanHarness.RecordingCanvas();
        // Drawing the title view onto a recording canvas shows that its first text is the title
        // set before the dialog opened.
        dialog.getTitleView().onDraw(canvas);
        assertEquals("Shelf scan", canvas.texts.get(0));
        assertSame(camera, dialog.getTextureView().getSurfaceTextureListener());
        ScanHarness.openSession(camera, dialog.getTextureView());
        assertNotNull(camera.cameraDevice);
        // The reader is read out before dismissal so that its closed state can be checked
        // afterwards.
        ImageReader reader = ReflectionHelpers.getField(camera, "imageReader");

        scanner.setLensFocus(2.5f);
        // Dismissing must close the camera device and its image reader, whose acquireLatestImage
        // then throws IllegalStateException. It must also write the lens focus and both report
        // keys to the activity's private preferences.
        dialog.dismiss();
        assertFalse(dialog.isShowing());
        assertNull(camera.cameraDevice);
        assertThrows(IllegalStateException.class, reader::acquireLatestImage);
        SharedPreferences preferences = activity.getPreferences(0);
        assertEquals(2.5f, preferences.getFloat("belsarix_lens_f", 0), 0f);
        assertTrue(preferences.contains("day_report_belsarix"));
        assertTrue(preferences.contains("count_report_belsarix"));
    }

    @Test
    public void theDialogTurnsThePreviewWhenTheDisplayRotates() throws Exception
    {
        ScanDialog dialog = ScanHarness.startDialog(activity, scanner, listener);
        ScanHarness.openSession(scanner.getEngine(), dialog.getTextureView());
        Matrix upright = dialog.getTextureView().getTransform(null);

        // The display is turned to 90 degrees, then the overlay is laid out 10 pixels narrower so
        // that its bounds differ from the last layout and the preview matrix must change.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        CustomTextureView view = dialog.getCustomView();
        view.layout(0, 0, view.getWidth() - 10, view.getHeight());
        assertNotEquals(upright, dialog.getTextureView().getTransform(null));
    }

    @Test
    public void theBottomBarClosesTheDialogAndCallsTheAppActions()
    {
        scanner.setCloseLabel("Done");
        listener.action1Text = "Add";
        listener.action2Text = "Skip";
        ScanDialog dialog = ScanHarness.startDialog(activity, scanner, listener);
        CustomTextureView view = dialog.getCustomView();
        ScanHarness.RecordingCanvas canvas = new ScanHarness.RecordingCanvas();
        view.onDraw(canvas);
        // The close label and both action texts, all set before the dialog opened, appear in the
        // bar.
        assertTrue(canvas.texts.containsAll(java.util.Arrays.asList("Done", "Add", "Skip")));

        // Five pixels above the bottom edge lies inside the bar; at a width of 600, taps at x 100,
        // 300 and 500 land on the left, middle and right thirds.
        float y = view.getHeight() - 5;
        // A press that starts in the middle third and lifts in the right third calls neither
        // action.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, view.getWidth() * 5 / 6f, y, 0));
        assertEquals(0, listener.action1Calls + listener.action2Calls);

        // Complete taps in the middle and right thirds call action 1 and action 2 once each.
        ScanHarness.tap(view, view.getWidth() / 2f, y);
        ScanHarness.tap(view, view.getWidth() * 5 / 6f, y);
        assertEquals(1, listener.action1Calls);
        assertEquals(1, listener.action2Calls);

        // A tap in the left third closes the dialog.
        ScanHarness.tap(view, view.getWidth() / 6f, y);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theTorchButtonSwitchesTheFlashAndPinchZoomCropsTheCentre() throws Exception
    {
        ScanDialog dialog = ScanHarness.startDialog(activity, scanner, listener);
        ScanHarness.openSession(scanner.getEngine(), dialog.getTextureView());
        CustomTextureView view = dialog.getCustomView();
        // The bounds come from the overlay itself, so the taps hit the button whatever the screen
        // size.
        Rect torch = view.torchButton.bounds;

        ScanHarness.tap(view, torch.centerX(), torch.centerY());
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) ShadowRecordingCaptureSession.lastRepeatingRequest.get(CaptureRequest.FLASH_MODE));
        ScanHarness.tap(view, torch.centerX(), torch.centerY());
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) ShadowRecordingCaptureSession.lastRepeatingRequest.get(CaptureRequest.FLASH_MODE));

        // A mocked detector feeds a scale factor of 2 straight to onScale, without real touch
        // events.
        ScaleGestureDetector pinch = mock(ScaleGestureDetector.class);
        when(pinch.getScaleFactor()).thenReturn(2f);
        view.onScale(pinch);
        Rect crop = ShadowRecordingCaptureSession.lastRepeatingRequest.get(CaptureRequest.SCALER_CROP_REGION);
        // The crop stays centred on the 4000 by 3000 array: (1164 + 2836) / 2 = 2000 and (872 +
        // 2128) / 2 = 1500, and the region is 1672 by 1256.
        assertEquals(new Rect(1164, 872, 2836, 2128), crop);
    }
}
