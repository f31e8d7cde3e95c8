/*
 * Checks the two gates of BelsarixSDK that come before any scan, the camera permission request and
 * the client ID check, both run on plain Robolectric activities with no camera added.
 */
package com.belsarix.barcodescansdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BelsarixSDKTest
{
    @Test
    public void cameraPermissionIsRequestedWithCode100OnlyWhenNotGranted()
    {
        BelsarixSDK sdk = new BelsarixSDK();
        // A fresh activity has no camera permission, so the request must go out with code 100 and
        // ask for CAMERA alone.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.requestUserCameraPermission(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);

        // The same sdk instance, on an activity whose application already holds the permission,
        // must ask for nothing.
        Activity granted = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(granted.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        sdk.requestUserCameraPermission(granted);
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void madeUpClientIdIsRefusedAndStartScanOpensNothing()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BelsarixSDK sdk = new BelsarixSDK();

        // A made-up ID is refused, and startScan is then called with a null listener; no dialog
        // may be shown afterwards.
        assertFalse(sdk.setClientID("com.example.app", "not-a-key"));
        sdk.startScan(activity, null);

        assertNull(ShadowDialog.getLatestDialog());
    }
}
