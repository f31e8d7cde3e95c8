package com.belsarix.barcodescansdk;

/**
 * Implemented by the app to receive scan results and to add up to two actions to the bottom bar.
 * A null action text leaves that segment out.
 */
public interface BelsarixSDKListener
{
    void onScanResult(String value, String formatName);

    String getAction1Text();

    String getAction2Text();

    void onAction1();

    void onAction2();
}
