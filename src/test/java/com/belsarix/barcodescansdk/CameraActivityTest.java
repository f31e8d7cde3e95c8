/*
 * Checks that a ScannerController attached to CameraActivity takes its preview and overlay from
 * the activity's layout, and that closing the controller finishes the activity.
 */
package com.belsarix.barcodescansdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest
{
    @Test
    public void theControllerFindsTheActivitysViewsAndFinishesItOnClose()
    {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        ScannerController scanner = new ScannerController();
        scanner.attachActivity(activity);

        assertNotNull(activity.getTextureView());
        // No surface provider is set, so the preview texture the controller reports must be the
        // activity's own view.
        assertSame(activity.getTextureView(), scanner.getPreviewTexture());
        assertSame(activity.getCustomView(), scanner.getDisplayView());

        scanner.close();
        assertTrue(activity.isFinishing());
    }
}
