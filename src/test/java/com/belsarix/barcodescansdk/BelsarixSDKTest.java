package com.belsarix.barcodescansdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BelsarixSDKTest
{
    @Test
    public void madeUpClientIdIsRefusedAndStartScanOpensNothing()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BelsarixSDK sdk = new BelsarixSDK();

        assertFalse(sdk.setClientID("com.example.app", "not-a-key"));
        sdk.startScan(activity, null);

        assertNull(ShadowDialog.getLatestDialog());
    }
}
