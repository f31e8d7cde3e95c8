package com.belsarix.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.belsarix.barcodescansdk.BelsarixSDK;
import com.belsarix.barcodescansdk.BelsarixSDKListener;

/**
 * The app's part of a scan: ask for the camera, set up the scanner, start it and show what comes
 * back. Results arrive on the scan thread, so the text is set on the UI thread.
 */
public class ScanExampleActivity extends Activity implements BelsarixSDKListener
{
    private final BelsarixSDK scanner = new BelsarixSDK();
    private TextView resultView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        resultView = new TextView(this);
        setContentView(resultView);

        scanner.requestUserCameraPermission(this);
        scanner.setScanTitle("Scan a product");
        scanner.setCloseActionText("Cancel");
        scanner.setON_CODE39(false); // every format is on by default

        // Without a client ID that the library accepts, startScan opens nothing.
        if (!scanner.setClientID("your-client-id", "your-secret"))
        {
            resultView.setText("Client ID not accepted");
            return;
        }
        scanner.startScan(this, this);
    }

    @Override
    public void onScanResult(final String value, final String formatName)
    {
        runOnUiThread(() -> {
            resultView.setText(formatName + ": " + value);
            scanner.stopScan();
        });
    }

    @Override
    public String getAction1Text()
    {
        return null;
    }

    @Override
    public String getAction2Text()
    {
        return null;
    }

    @Override
    public void onAction1()
    {
    }

    @Override
    public void onAction2()
    {
    }
}
