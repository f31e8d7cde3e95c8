/*
 * Runs barcode scanning in a full-screen dialog. Settings such as enabled formats, title, close
 * label, target lines and a custom info drawer are kept in fields. Each startScan builds a fresh
 * ScannerController, copies those settings into it, attaches the listener and shows a ScanDialog
 * over the given activity. setClientID has to run before startScan, because startScan returns
 * without showing anything when the client ID did not validate and the new controller's enabled
 * flag is false. Setters also push their value to the current controller, so changes reach a
 * running scan; many calls swallow every Throwable.
 */
package com.belsarix.barcodescansdk;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class BelsarixSDK
{
    /**
     * Replaced by a new instance on every startScan. Until then, setters write to this initial
     * instance, which never backs a shown dialog.
     */
    private ScannerController scanner = new ScannerController();
    private ScanDialog scanDialog = null;

    private String scanTitle = null;
    private CrcValidator licenseManager = new CrcValidator();
    /**
     * Set only by setClientID. startScan reads it as one of the two ways through its license gate.
     */
    private boolean clientIdValid = false;
    private String closeActionText = "Close";

    private boolean ean13UpcaEnabled = true;
    private boolean ean8Enabled = true;
    private boolean upceEnabled = true;
    private boolean code128Enabled = true;
    private boolean code39Enabled = true;
    private boolean interleaved2of5Enabled = true;
    private boolean qrMode = false;

    private BelsarixSDKCustomInfoDraw customInfoDrawer = null;
    private boolean targetLinesEnabled = false;

    public int VERSION = 71;

    public BelsarixSDK()
    {
    }

    public void barcodeValidationMode(boolean enabled)
    {
        try
        {
            if (null == scanner)
                return;

            scanner.setValidationMode(enabled);
        }
        catch (Throwable th)
        {

        }
    }

    public void requestUserCameraPermission(Activity sourceActivity)
    {
        // Requests only when the permission is not yet granted; the result arrives at the
        // activity's onRequestPermissionsResult with request code 100.
        if (ContextCompat.checkSelfPermission(sourceActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(sourceActivity,
                    new String[]{Manifest.permission.CAMERA},
                    100);
    }

    public boolean setClientID(String customID, String secret)
    {
        // computeHashes has to run before matchesKey here. startScan later queries the same
        // validator through matchesKeyAndHash, getHashA and getHashB.
        licenseManager.computeHashes(customID, secret);
        clientIdValid = licenseManager.matchesKey();
        return clientIdValid;
    }

    public void setCloseActionText(String closeAction)
    {
        closeActionText = closeAction;
    }

    public void setCustomProductInfoDrawer(BelsarixSDKCustomInfoDraw customInfoDraw)
    {
        try {
            customInfoDrawer = customInfoDraw;
            if (null != scanner)
                scanner.setCustomInfoDraw(customInfoDrawer);
        }
        catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public void setON_CODE128(boolean ON_CODE128)
    {
        try {
            code128Enabled = ON_CODE128;
            // The flag is kept so the next startScan reapplies it, and the live controller is
            // updated too. startScan pairs index 4 with Code 128 as well.
            if (null == scanner)
                return;

            scanner.setFormatEnabled(code128Enabled, 4);
        }
        catch (Throwable th) {
        }
    }

    public void setON_CODE39(boolean ON_CODE39)
    {
        try {
            code39Enabled = ON_CODE39;
            if (null == scanner)
                return;
            scanner.setFormatEnabled(code39Enabled, 6);
        }
        catch (Throwable th) {
        }
    }

    public void setON_EAN13_UPCA(boolean ON_EAN13_UPCA)
    {
        try {
            ean13UpcaEnabled = ON_EAN13_UPCA;
            if (null == scanner)
                return;
            scanner.setFormatEnabled(ean13UpcaEnabled, 0);
        }
        catch (Throwable th) {
        }
    }

    public void setON_EAN8(boolean ON_EAN8)
    {
        try {
            ean8Enabled = ON_EAN8;
            if (null == scanner)
                return;
            scanner.setFormatEnabled(ean8Enabled, 1);
        }
        catch (Throwable th) {
        }
    }

    public void setON_INTERLEAVED2of5(boolean ON_INTERLEAVED2of5)
    {
        try {
            interleaved2of5Enabled = ON_INTERLEAVED2of5;
            if (null == scanner)
                return;
            scanner.setFormatEnabled(interleaved2of5Enabled, 5);
        }
        catch (Throwable th) {
        }
    }

    public void setON_UPCE(boolean ON_UPCE)
    {
        try {
            upceEnabled = ON_UPCE;
            if (null == scanner)
                return;
            scanner.setFormatEnabled(upceEnabled, 3);
        }
        catch (Throwable th) {
        }
    }

    public void setProductInfo(String prodName, String prodInfo)
    {
        if (null == scanner)
            return;
        // Goes only to the current controller and is not stored, so text set before startScan
        // lands on the controller that startScan replaces.
        scanner.drawText(prodName, prodInfo);
    }

    public void setScanTitle(String title)
    {
        // Also stored, so startScan passes the title on to the next controller.
        scanner.setTitle(title);
        scanTitle = title;
    }

    public void startScan(Activity sourceActivity, BelsarixSDKListener listener)
    {
        try {
            // A fresh controller for each scan; every setting below is copied from this object's
            // fields.
            scanner = new ScannerController();
            scanner.setTargetLines(targetLinesEnabled);
            scanner.setCustomInfoDraw(customInfoDrawer);
            // Returns silently, showing nothing, when the client ID did not validate and the new
            // controller is not enabled. Target lines and the drawer are set before this check.
            if (!this.clientIdValid && !scanner.enabled)
                return;

            scanner.setTitle(scanTitle);
            scanner.setCloseLabel(closeActionText);
            scanner.setFormatEnabled(ean13UpcaEnabled, 0);
            scanner.setFormatEnabled(ean8Enabled, 1);
            scanner.setFormatEnabled(upceEnabled, 3);
            scanner.setFormatEnabled(code128Enabled, 4);
            scanner.setFormatEnabled(code39Enabled, 6);
            scanner.setFormatEnabled(interleaved2of5Enabled, 5);

            scanner.setQrMode(qrMode);
            // With an enabled controller the listener is attached directly. Otherwise it is
            // attached only when matchesKeyAndHash holds, after setSize receives the two hash
            // values. If neither holds, the dialog still opens but no listener is set.
            if (!scanner.enabled) {
                if (licenseManager.matchesKeyAndHash()) {
                    scanner.setSize(licenseManager.getHashA(), licenseManager.getHashB());
                    scanner.setListener(listener);
                }
            }
            else
                scanner.setListener(listener);

            // The dialog constructor attaches the activity and itself to the controller; scanning
            // starts in the dialog's onStart.
            scanDialog = new ScanDialog(sourceActivity, scanner);
            scanDialog.show();
        }
        catch (Throwable th)
        {
        }
    }

    public void stopScan()
    {
        try {
            // Dismissing runs ScanDialog.onStop, which shuts the controller down and drops its
            // listener and activity.
            if (null != scanDialog)
                scanDialog.dismiss();
        }
        catch (Throwable th)
        {
        }
    }

    public void useTargetLines(boolean enableTargetLines)
    {
        // Stored first, so the next startScan gets it even if the live update throws.
        targetLinesEnabled = enableTargetLines;
        try {
            if (null != scanner)
                scanner.setTargetLines(targetLinesEnabled);
        }
        catch (Throwable th)
        {
        }
    }

    public void validateBarcode(boolean valid, String revertBarcode)
    {
        try {
            if (null == scanner)
                return;
            // Forwards the caller's verdict and revertBarcode to the live controller; it is
            // ignored when there is none.
            scanner.validateBarcode(valid, revertBarcode);
        }
        catch (Throwable th)
        {
        }
    }
}
