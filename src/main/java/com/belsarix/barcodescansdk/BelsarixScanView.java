/*
 * Embeds barcode scanning in an app layout as a FrameLayout that holds a camera TextureView under
 * a PreviewOverlayView, and serves both views to ScannerController through ViewProvider. Format
 * flags and the client ID are kept in fields. startScan tears down any earlier scan, builds a new
 * controller, applies the flags, wires the engine as the texture's surface listener and the
 * overlay to the controller, then starts decoding. The overlay's transform is recomputed whenever
 * the view or the preview surface changes size. stopScan releases and nulls the controller; after
 * that, torch and validation calls do nothing and format setters only store flags.
 */
package com.belsarix.barcodescansdk;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class BelsarixScanView extends FrameLayout implements ScannerController.ViewProvider
{
    private TextureView textureView = null;
    private PreviewOverlayView customTextureView = null;
    /**
     * Null until startScan and again after stopScan; the other methods check it for null before
     * use.
     */
    private ScannerController scanner = null;

    private CrcValidator licenseManager = new CrcValidator();
    private boolean clientIdValid = false;

    private boolean ean13UpcaEnabled = true;
    private boolean ean8Enabled = true;
    private boolean upceEnabled = true;
    private boolean code128Enabled = true;
    private boolean code39Enabled = true;
    private boolean interleaved2of5Enabled = true;

    private boolean qrMode = false;

    public BelsarixScanView(Context context)
    {
        super(context);
        initViews(context);
    }

    public BelsarixScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public BelsarixScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context)
    {
        // Both children fill the frame. The overlay is added second, so it is drawn above the
        // camera texture.
        textureView = new TextureView(context);
        customTextureView = new PreviewOverlayView(context);

        LinearLayout.LayoutParams txTextureParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams textureOverlayParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);

        textureView.setLayoutParams(txTextureParams);
        customTextureView.setLayoutParams(textureOverlayParams);

        addView(textureView);
        addView(customTextureView);
    }

    public void barcodeValidationMode(boolean enabled)
    {
        try {
            if (null == scanner)
                return;
            scanner.setValidationMode(enabled);
        }
        catch (Throwable th)
        {
        }
    }

    @Override
    public CustomTextureView display()
    {
        // Handed to the controller through ViewProvider; it returns the overlay rather than the
        // camera texture.
        return customTextureView;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        try {
            if (null == scanner)
                return;

            // Reapplies the transform with the engine size and the new view size. This also covers
            // startScan running before layout, when getWidth and getHeight were still 0.
            customTextureView.applyTransform(textureView, scanner.getEngineWidth(), scanner.getEngineHeight(), w, h);
        }
        catch (Throwable th)
        {
        }
    }

    public void onSurfaceChanged(int width, int height)
    {
        try {
            if (null == scanner)
                return;

            // Same transform, but driven by a new preview size against the view's current size. It
            // does nothing while no scan runs.
            customTextureView.applyTransform(textureView, width, height, getWidth(), getHeight());
        }
        catch (Throwable th)
        {
        }

    }

    public boolean setClientID(String customID, String secret)
    {
        // computeHashes has to run before matchesKey here. startScan later queries the same
        // validator through matchesKeyAndHash, getHashA and getHashB.
        licenseManager.computeHashes(customID, secret);
        clientIdValid = licenseManager.matchesKey();
        return clientIdValid;
    }

    public void setON_CODE128(boolean ON_CODE128)
    {
        try {
            code128Enabled = ON_CODE128;
            if (null == scanner)
                return;

            // Kept for the next startScan and pushed to the live controller; startScan pairs index
            // 4 with Code 128 too.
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

    public void startScan(Activity sourceActivity, BelsarixSDKListener listener)
    {
        try {
            // Shuts down and nulls any previous controller before a new one takes over the two
            // views.
            stopScan();
            scanner = new ScannerController();
            // Returns silently when the client ID did not validate and the new controller is not
            // enabled; by then the previous scan has already been stopped.
            if (!this.clientIdValid &&! scanner.enabled)
                return;

            scanner.setFormatEnabled(ean13UpcaEnabled, 0);
            scanner.setFormatEnabled(ean8Enabled, 1);
            scanner.setFormatEnabled(upceEnabled, 3);
            scanner.setFormatEnabled(code128Enabled, 4);
            scanner.setFormatEnabled(code39Enabled, 6);
            scanner.setFormatEnabled(interleaved2of5Enabled, 5);

            scanner.setQrMode(qrMode);
            // With an enabled controller the listener is attached directly. Otherwise it is
            // attached only when matchesKeyAndHash holds, after setSize receives the two hash
            // values.
            if (!scanner.enabled) {
                if (licenseManager.matchesKeyAndHash()) {
                    scanner.setSize(licenseManager.getHashA(), licenseManager.getHashB());
                    scanner.setListener(listener);
                }
            }
            else
                scanner.setListener(listener);

            // Unlike the dialog path, this view itself is the surface provider, so the controller
            // works on this view's two children.
            scanner.attachActivity(sourceActivity);
            scanner.setSurfaceProvider(this);
            scanner.start2();

            // The order matches ScanDialog.onStart: start2 runs before the engine is taken for the
            // texture, the overlay is initialised before startScan, and the analyzer is handed
            // over after.
            textureView.setSurfaceTextureListener(scanner.getEngine());
            customTextureView.setSDKListener(listener);
            customTextureView.init(sourceActivity, scanner);
            customTextureView.setHasTorch(scanner.hasFlash());

            // Sizes may be 0 before the first layout pass; onSizeChanged repeats this transform
            // once real sizes exist.
            int viewW = customTextureView.getWidth();
            int viewH = customTextureView.getHeight();
            customTextureView.applyTransform(textureView, scanner.getEngineWidth(), scanner.getEngineHeight(), viewW, viewH);

            scanner.startScan();
            customTextureView.setAnalyzer(scanner.getDecoder());

            // The hardware volume keys then adjust the media stream while the activity is in
            // front.
            sourceActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        }
        catch (Throwable th)
        {
            // Any failure while starting tears down whatever was already set up.
            th.printStackTrace();
            stopScan();
        }
    }

    public void stopScan()
    {
        try {
            if (null == scanner)
                return;
            // The provider is detached before shutdown, then the listener, activity and dialog
            // references are cleared. Nulling scanner turns the other methods into no-ops until
            // the next startScan.
            scanner.setSurfaceProvider(null);
            scanner.shutdown();
            scanner.setListener(null);
            scanner.attachActivity(null);
            scanner.setDialog(null);
            scanner.setSurfaceProvider(null);
            scanner = null;

            customTextureView.setSDKListener(null);
        }
        catch (Throwable th)
        {

        }
    }

    @Override
    public TextureView texture()
    {
        return textureView;
    }

    public void torchOff() {
        if (null == scanner)
            return;
        try {
            // Acts only while a scan is running; any Throwable from the controller is swallowed.
            scanner.torchOff();
        }
        catch (Throwable th)
        {

        }
    }

    public void torchOn() {
        if (null == scanner)
            return;
        try {
            scanner.torchOn();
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
            scanner.validateBarcode(valid, revertBarcode);
        }
        catch (Throwable th)
        {

        }
    }
}
