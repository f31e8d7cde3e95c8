package com.belsarix.barcodescansdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.TextureView;

import com.belsarix.barcode_scanner.R;

/**
 * Activity host for the scanner views. It shows the same layout as ScanDialog; a ScannerController
 * attached to it finds the preview and overlay here and finishes the activity on close.
 */
public class CameraActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scandialog);
    }

    public TextureView getTextureView()
    {
        return (TextureView) findViewById(R.id.texturedlg);
    }

    public CustomTextureView getCustomView()
    {
        return (CustomTextureView) findViewById(R.id.customdlg);
    }
}
