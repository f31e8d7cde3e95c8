/*
 * Hosts a scan as a full-screen dialog whose layout supplies the camera TextureView, the overlay
 * and a title view. The constructor links the controller to the activity and to this dialog.
 * onStart keeps the screen on, starts the controller, wires the engine to the texture and the
 * overlay to the controller, then starts decoding and shows the title. onStop reverses these steps
 * and drops the controller, so an instance serves one show.
 */
package com.belsarix.barcodescansdk;

import android.app.Activity;
import android.app.Dialog;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.TextureView;

import com.belsarix.barcode_scanner.R;

public class ScanDialog extends Dialog
{
    private ScannerController scanner = null;

    protected ScanDialog(Activity activity, ScannerController scannerController)
    {
        super(activity, R.style.full_screen_dialog);
        scanner = scannerController;
        scanner.attachActivity(activity);
        scanner.setDialog(this);
    }

    private void keepScreenOn()
    {
        try {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch (Throwable th)
        {
        }
    }

    private void releaseScreenOn()
    {
        try {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch (Throwable th)
        {
        }
    }

    public TextureView getTextureView(){
        return (TextureView) this.findViewById(R.id.texturedlg);
    }

    public ScanTitleView getTitleView(){
        return (ScanTitleView) this.findViewById(R.id.title);
    }

    public CustomTextureView getCustomView() {
        return (CustomTextureView) this.findViewById(R.id.customdlg);
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try {
            // The layout has to be set before onStart looks up texturedlg, customdlg and title by
            // id.
            super.setContentView(R.layout.scandialog);
        }
        catch (Throwable th)
        {

        }
    }

    @Override
    protected void onStart()
    {
        try {
            keepScreenOn();

            // start2 runs before getEngine is handed to the texture, and the overlay is
            // initialised before startScan; BelsarixScanView.startScan uses the same order.
            scanner.start2();

            getTextureView().setSurfaceTextureListener(scanner.getEngine());
            CustomTextureView textureView = getCustomView();
            textureView.setSDKListener(scanner.getListener());
            textureView.init(scanner.getActivity(), scanner);
            textureView.setHasTorch(scanner.hasFlash());

            scanner.startScan();
            textureView.setAnalyzer(scanner.getDecoder());

            ScanTitleView title = getTitleView();
            title.setTitle(scanner.title);
        }
        catch (Throwable th) {
            // On failure the volume stream is left unset, and the keep-screen-on flag stays until
            // onStop.
            th.printStackTrace();
            return;
        }

        try {
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        catch (Throwable th)
        {
        }

    }

    @Override
    protected void onStop()
    {
        try {
            // Runs on dismiss and whenever the dialog stops. It clears the screen flag first, then
            // releases the controller.
            releaseScreenOn();

            scanner.shutdown();
            scanner.setListener(null);
            scanner.attachActivity(null);
            scanner.setDialog(null);
            // After this the dialog holds no controller. BelsarixSDK.startScan builds a new dialog
            // for the next scan.
            scanner = null;

            CustomTextureView textureView = getCustomView();
            textureView.setSDKListener(null);
        }
        catch (Throwable th)
        {

        }
    }
}
