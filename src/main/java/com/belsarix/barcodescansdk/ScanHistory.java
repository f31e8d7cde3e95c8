/*
 * Remembers the last five scanned values with their uptime, and answers whether a value was
 * already seen within 900 ms, so repeated reads of one barcode can be told apart.
 */
package com.belsarix.barcodescansdk;

import android.os.SystemClock;

public class ScanHistory {

    private long dedupWindowMillis = 900L; // 0.9seconds;
    private String[] recentValues = new String[5];
    private long[] recentTimes = new long[5];
    private int count = 0;


    public void add(String value)
    {
        if (null == value)
            return;
        // The first five values fill the slots in order. After that, count stays at 5 and each add
        // shifts all entries left, dropping the oldest.
        if (count < recentValues.length)
        {
            recentValues[count] = value;
            recentTimes[count] = SystemClock.uptimeMillis();

            count++;
            return;
        }

        for (int i = 0, l = recentValues.length - 1; i < l; i++)
        {
            recentValues[i] = recentValues[i + 1];
            recentTimes[i] = recentTimes[i + 1];
        }
        int l = recentValues.length - 1;
        recentValues[l] = value;
        recentTimes[l] = SystemClock.uptimeMillis();
    }

    public boolean isRepeatedPair(String value1, String value2)
    {
        if ((null == value1) || (null == value2))
            return false;

        // Only the newest entry is checked, and only if it is at most 900 ms old. The result is
        // then true when value2 equals it or value1 differs from it, and false only when value1
        // equals it and value2 does not.
        int n = count;
        if (n >= recentValues.length)
            n = recentValues.length;

        if (n <= 0)
            return false;
        int l = n - 1;

        long delta = SystemClock.uptimeMillis() - recentTimes[l];
        if (delta > dedupWindowMillis)
            return false;

        if (value2.compareTo(recentValues[l]) == 0)
            return true;
        if (value1.compareTo(recentValues[l]) != 0)
            return true;

        return false;
    }

    public boolean isUnseen(String value)
    {
        if (null == value)
            return false;

        if (count <= 0)
            return true;

        int n = count;
        if (n >= recentValues.length)
            n = recentValues.length;

        // Every stored match is checked, and the result is false if any is under 900 ms old. For
        // example, a value added at 1000 and checked at 1500 gives 500, so false; a match 1000 ms
        // old does not count.
        for (int i = 0; i < n; i++) {
            if (value.compareTo(recentValues[i]) != 0) {
                continue;
            }
            long delta = SystemClock.uptimeMillis() - recentTimes[i];
            if (delta < dedupWindowMillis)
                return false;
        }

        return true;
    }
}
