/*
 * Each test runs in a fresh dialog session. ScanHarness.render gives a light 640 by 480 frame with
 * the code drawn dark, and ScanHarness.scan repeats that frame for a set time, or until the first
 * result, collecting what the listener receives.
 */
package com.belsarix.barcodescansdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.zxing.BarcodeFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Random;

/**
 * Camera frames through CameraController, ScanLineDetector, the scan thread, the line decoders and
 * the result filter, to the app's listener, in a dialog session started as BelsarixSDK.startScan
 * starts it once the client ID is accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanDecodeTest
{
    private final ScannerController scanner = new ScannerController();
    private final ScanHarness.Listener listener = new ScanHarness.Listener();
    private ScanDialog dialog;

    @Before
    public void startSession()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScanHarness.addBackCamera(activity);
        dialog = ScanHarness.startDialog(activity, scanner, listener);
    }

    @After
    public void stopSession()
    {
        dialog.dismiss();
    }

    private List<String[]> scan(BarcodeFormat format, String text, double angle, long millis, boolean untilFirst) throws Exception
    {
        return ScanHarness.scan(scanner.getEngine(), listener, ScanHarness.render(format, text, angle), millis, untilFirst);
    }

    @Test
    public void everyFormatIsDecodedByDefaultAndReachesTheListenerWithItsName() throws Exception
    {
        // Each row holds the ZXing format, the encoded value, the name the listener must get and
        // the angle in degrees; the last row checks that a code turned by 30 degrees still
        // decodes.
        Object[][] cases = {
                {BarcodeFormat.EAN_13, "5901234123457", "EAN13", 0},
                {BarcodeFormat.UPC_A, "036000291452", "UPCA", 0},
                {BarcodeFormat.EAN_8, "96385074", "EAN8", 0},
                {BarcodeFormat.UPC_E, "01234565", "UPCE", 0},
                {BarcodeFormat.UPC_E, "11234562", "UPCE", 0},
                {BarcodeFormat.CODE_128, "BELSARIX-128", "CODE128", 0},
                {BarcodeFormat.CODE_39, "CODE39TEST", "CODE39", 0},
                {BarcodeFormat.ITF, "12345678901231", "INTERLEAVED2of5", 0},
                {BarcodeFormat.EAN_13, "4006381333931", "EAN13", 30},
        };
        for (Object[] c : cases)
        {
            // The value must come back exactly as encoded, paired with the SDK's own format name,
            // such as INTERLEAVED2of5 for ZXing's ITF.
            List<String[]> results = scan((BarcodeFormat) c[0], (String) c[1], (Integer) c[3], 5000, true);
            assertEquals("results for " + c[0] + " at " + c[3] + " degrees", 1, results.size());
            assertArrayEquals(new String[] {(String) c[1], (String) c[2]}, results.get(0));
        }
    }

    @Test
    public void aCode128FunctionSymbolAddsNoText() throws Exception
    {
        // ZXing's Code 128 writer takes the character U+00F1 as an FNC1 symbol, so only the six
        // letters may come back.
        List<String[]> results = scan(BarcodeFormat.CODE_128, "ABC\u00f1DEF", 0, 5000, true);
        assertArrayEquals(new String[] {"ABCDEF", "CODE128"}, results.get(0));
    }

    @Test
    public void aFormatSwitchedOffIsNotReportedUntilSwitchedOnAgain() throws Exception
    {
        // With switch 4 off, 1.5 seconds of Code 128 frames report nothing; once it is back on,
        // the same label is reported.
        scanner.setFormatEnabled(false, 4);
        assertEquals(0, scan(BarcodeFormat.CODE_128, "SWITCHED-OFF", 0, 1500, false).size());

        scanner.setFormatEnabled(true, 4);
        List<String[]> results = scan(BarcodeFormat.CODE_128, "SWITCHED-OFF", 0, 5000, true);
        assertArrayEquals(new String[] {"SWITCHED-OFF", "CODE128"}, results.get(0));
    }

    @Test
    public void theSameValueWithin900msIsReportedOnce() throws Exception
    {
        assertEquals(1, scan(BarcodeFormat.EAN_8, "96385074", 0, 5000, true).size());
        // The first scan stops right at its result, so all 600 ms of repeats fall inside the 900
        // ms window, and none is reported.
        assertEquals(0, scan(BarcodeFormat.EAN_8, "96385074", 0, 600, false).size());
    }

    @Test
    public void aFrameWithoutACodeReportsNothing() throws Exception
    {
        // Stripes 2 to 11 pixels wide, in the dark and light shades that render uses; the seed of
        // 7 gives every run the same frame of bar-like shapes that hold no code.
        byte[] stripes = new byte[ScanHarness.WIDTH * ScanHarness.HEIGHT];
        Random random = new Random(7);
        for (int x = 0; x < ScanHarness.WIDTH; )
        {
            int width = 2 + random.nextInt(10);
            byte shade = (byte) (random.nextBoolean() ? 20 : 230);
            for (int y = 0; y < ScanHarness.HEIGHT; y++)
                for (int i = x; i < Math.min(x + width, ScanHarness.WIDTH); i++)
                    stripes[y * ScanHarness.WIDTH + i] = shade;
            x += width;
        }
        // Runs the full 1.5 seconds without stopping early; no result may reach the listener.
        assertTrue(ScanHarness.scan(scanner.getEngine(), listener, stripes, 1500, false).isEmpty());
    }
}
