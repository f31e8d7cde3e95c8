package com.belsarix.barcodescansdk;

/**
 * Receives each decoded value with its format and the lens focus distance.
 */
interface ScanResultListener {
    public void onScanResult(String value,int format,float lensFocus,boolean decoded);
    public void postInvalidate();
}
