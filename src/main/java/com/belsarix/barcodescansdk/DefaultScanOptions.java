package com.belsarix.barcodescansdk;

/**
 * Every hook returns null, false, -1 or 0, so nothing is supported or allowed until a subclass
 * overrides it, though enabled starts true.
 */
public class DefaultScanOptions {
    public boolean enabled = true;
    public String formatResult(ScanRunTracker ref, boolean finalResult){ return null; }
    public String formatLabel(String result,int format){ return null; }
    public boolean isSupported(){ return false; }
    public boolean isCodeAllowed(int code){ return false; }
    public boolean isSoundEnabled(){ return false; }
    public boolean isInverted(){ return false; }
    public  int getDefaultCode(){ return -1; }
    public int getFallbackCode(){ return -1; }
    public boolean isTorchAllowed(){ return false; }
    public int getMaxLength(){ return 0; }
}
