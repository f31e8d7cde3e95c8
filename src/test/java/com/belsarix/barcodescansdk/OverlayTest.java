/*
 * Checks what the dialog overlay draws after a decode: the code's text and format name, product
 * text from the app, a beep, a call to the app's custom info drawer, target lines and the
 * validation outline. Frames come through ScanHarness as the camera would send them, and each test
 * starts its own dialog, which the After method dismisses.
 */
package com.belsarix.barcodescansdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.SoundPool;

import com.belsarix.barcode_scanner.R;
import com.google.zxing.BarcodeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** What the overlay shows once a code is found, in a dialog session as startScan starts it. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest
{
    private final ScannerController scanner = new ScannerController();
    private final ScanHarness.Listener listener = new ScanHarness.Listener();
    private ScanDialog dialog;

    /**
     * The custom drawer and target lines are set before this call, while validation mode is
     * switched on after it.
     */
    private CustomTextureView start()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScanHarness.addBackCamera(activity);
        dialog = ScanHarness.startDialog(activity, scanner, listener);
        return dialog.getCustomView();
    }

    private void scanEan13() throws Exception
    {
        byte[] frame = ScanHarness.render(BarcodeFormat.EAN_13, "5901234123457", 0);
        // Sends up to 5 seconds of frames and stops at the first result; exactly one result must
        // reach the listener.
        assertEquals(1, ScanHarness.scan(scanner.getEngine(), listener, frame, 5000, true).size());
    }

    private static ScanHarness.RecordingCanvas draw(CustomTextureView view)
    {
        ScanHarness.RecordingCanvas canvas = new ScanHarness.RecordingCanvas();
        view.onDraw(canvas);
        return canvas;
    }

    @After
    public void stop()
    {
        // Every test calls start, so dialog is set here, and the camera session closes after each
        // test.
        dialog.dismiss();
    }

    @Test
    public void aResultShowsItsTextFormatAndProductInfoBeepsAndCallsTheCustomDrawer() throws Exception
    {
        List<Rect> boxes = new ArrayList<>();
        BelsarixSDKCustomInfoDraw drawer = mock(BelsarixSDKCustomInfoDraw.class);
        // The box is copied on each call so that the recorded bounds stay as passed even if the
        // same Rect is changed later.
        doAnswer(call -> boxes.add(new Rect((Rect) call.getArgument(1)))).when(drawer).drawCustomInfo(any(Canvas.class), any(Rect.class), anyInt(), anyInt());
        scanner.setCustomInfoDraw(drawer);
        CustomTextureView view = start();

        scanEan13();
        // A product name and detail given after the result are drawn together with the scanned
        // value and its format name.
        scanner.drawText("Milk", "1 litre");
        ScanHarness.RecordingCanvas canvas = draw(view);

        assertTrue(canvas.texts.containsAll(Arrays.asList("5901234123457", "EAN13", "Milk", "1 litre")));
        // The beep is checked on the SoundPool held by the overlay's beep player.
        SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "beepPlayer"), "soundPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.beep));
        Rect bounds = new Rect(0, 0, view.getWidth(), view.getHeight());
        // The single draw calls the drawer exactly once, with a box inside the overlay's bounds.
        assertEquals(1, boxes.size());
        assertTrue(bounds.contains(boxes.get(0)));
    }

    @Test
    public void targetLinesDrawACrosshair()
    {
        scanner.setTargetLines(true);
        CustomTextureView view = start();

        List<Integer> lines = draw(view).lineColors;
        // Exactly two lines in this colour are drawn, one for each arm of the crosshair.
        assertEquals(2, Collections.frequency(lines, 0x998888ff));
    }

    @Test
    public void validationModeOutlinesTheCodeInTheColourOfTheVerdict() throws Exception
    {
        CustomTextureView view = start();
        scanner.setValidationMode(true);
        // The outline follows the code while frames keep coming, as they do from a camera.
        byte[] frame = ScanHarness.render(BarcodeFormat.EAN_13, "5901234123457", 0);
        assertFalse(ScanHarness.scan(scanner.getEngine(), listener, frame, 1500, false).isEmpty());

        // A positive verdict gives one outline path in one colour with the given text; a negative
        // verdict, on the next draw, gives a different colour and its own text.
        scanner.validateBarcode(true, "VALID-ITEM");
        ScanHarness.RecordingCanvas valid = draw(view);
        assertEquals(Arrays.asList(0x7700ff00), valid.pathColors);
        assertTrue(valid.texts.contains("VALID-ITEM"));

        scanner.validateBarcode(false, "WRONG-ITEM");
        ScanHarness.RecordingCanvas wrong = draw(view);
        assertEquals(Arrays.asList(0x77ff0000), wrong.pathColors);
        assertTrue(wrong.texts.contains("WRONG-ITEM"));
    }
}
