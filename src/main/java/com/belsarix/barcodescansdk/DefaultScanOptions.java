package com.belsarix.barcodescansdk;

/**
 * Every hook returns null, false, -1 or 0, so nothing is decoded and no format is handled until a
 * subclass overrides it, though enabled starts true.
 */
public class DefaultScanOptions {
    public boolean enabled = true;
    public String decode(ScanRunTracker runs, boolean strict){ return null; }
    public String describePrefix(String text,int format){ return null; }
    public boolean hasCandidate(){ return false; }
    public boolean handlesFormat(int format){ return false; }
    public boolean isStartFound(){ return false; }
    public boolean isComplete(){ return false; }
    public  int getStartIndex(){ return -1; }
    public int getEndIndex(){ return -1; }
    public boolean endsGroup(){ return false; }
    public int getFormat(){ return 0; }
}
