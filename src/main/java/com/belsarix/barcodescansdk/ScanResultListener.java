package com.belsarix.barcodescansdk;

/**
 * Receives each decoded value with its format and accuracy.
 */
interface ScanResultListener {
    public void onScanResult(String value,int format,float accuracy,boolean primary);
    public void postInvalidate();
}
