/*
 * Nudges the camera's auto-exposure compensation from per-frame brightness, with hysteresis: a
 * counter must pass frameThreshold before the step index moves one place. readCapabilities must
 * run first, because it loads the device's compensation range and sets supported; until then
 * applyExposure does nothing. currentIndex is spread linearly over stepCount positions across that
 * range.
 */
package com.belsarix.barcodescansdk;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.util.Range;
import android.util.Rational;

public class ExposureController {

    public boolean supported = false;
    public double exposureStep = 0.0;
    public int minCompensation = 0;
    public int maxCompensation = 0;
    /**
     * Valid range is 0 to stepCount-1; the default of 5 sits near the middle of 10 steps.
     */
    public int currentIndex = 5;
    public int stepCount = 10;
    public int darkCount = 0;
    public int brightCount = 0;
    public int frameThreshold = 10;
    public int lowBrightness = 107;
    public int highBrightness = 135;

    public void adjustExposure(double brightness, CaptureRequest.Builder builder) {

        boolean changed = false;

        // Frames inside the band leave both counters alone, so dark frames need not be
        // consecutive. With a threshold of 10, the 11th counted dark frame raises the index and
        // resets both counters.
        if (brightness < lowBrightness) {

            darkCount += 1;
            if (darkCount > frameThreshold) {
                currentIndex += 1;
                darkCount = 0;
                brightCount = 0;
                changed = true;
                // At the top step the index is clamped and no request is written, because the
                // value would not change.
                if (currentIndex >= stepCount) {
                    currentIndex = stepCount - 1;
                    changed = false;
                }
            }

        } else if (brightness > highBrightness) {

            brightCount += 1;
            if (brightCount > frameThreshold) {
                darkCount = 0;
                brightCount = 0;
                if (currentIndex > 0) {
                    currentIndex -= 1;
                    changed = true;
                }
            }

        }

        if (changed) {
            applyExposure(currentIndex, builder);
        }

    }

    public void applyExposure(int step, CaptureRequest.Builder builder) {
        if (!supported)
            return;
        // Example: a range of -12 to 12, stepCount 10 and step 5 give normalized 5/9 ≈ 0.556 and
        // value ≈ 1.33, and the cast truncates that to level 1. Step 0 gives the minimum and step
        // 9 the maximum.
        double normalized = step / (double)(stepCount-1);
        double value = minCompensation + (maxCompensation - minCompensation) * normalized;
        int level = (int)value;
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, level);
    }

    public void readCapabilities(CameraCharacteristics characteristics) {

        // Returns with supported false if characteristics, the step or the range is null; an
        // exception is swallowed and the range check below then decides.
        supported = false;
        if (null==characteristics)
            return;

        try {
            Rational stepRat = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            if (null == stepRat)
                return;
            exposureStep = stepRat.doubleValue();
            Range range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            if (null == range)
                return;
            minCompensation = (Integer) range.getLower();
            maxCompensation = (Integer) range.getUpper();
        } catch (Throwable t) {}

        // Equal ends, such as 0 to 0, leave no room to move, so compensation stays unsupported.
        if (maxCompensation > minCompensation) {
            supported = true;
        }

    }

    /**
     * True when brightness falls outside the half-open band [lowBrightness, highBrightness); for
     * example 135 counts as out of range while 107 is in.
     */
    public boolean isOutOfRange(double brightness) {

        boolean belowHigh = (brightness < highBrightness);
        boolean atLeastLow = (brightness >= lowBrightness);

        if (belowHigh && atLeastLow) return false;
        return true;

    }

}
