/*
 * Looks for a barcode-like stripe pattern in a one-byte-per-pixel image whose rows are rowStride
 * bytes long, then judges sharpness and the change in contrast from frame to frame. detect derives
 * width and height from the array length and tries rows with hasBarPattern, first at coarse and
 * then at fine spacing. Only if no row matches does it try columns with hasVerticalPattern. The
 * first hit becomes the centre of a box that isSharpAt samples for edge strength. evaluateContrast
 * then samples a fixed centred box and compares its edge statistics with a baseline kept from
 * earlier calls, so scan offsets and results depend on the sequence of detect calls.
 */
package com.belsarix.barcodescansdk;

public class ScanLineDetector {
    /**
     * Edge count and summed edge strength from the last evaluateContrast reading that was kept;
     * they form the baseline the next call compares against, and are put back whenever a new
     * reading is discarded.
     */
    protected int transitionCount = 0;
    protected long transitionSum = 0;
    /**
     * Set by evaluateContrast when the new edge count is under half of the baseline count, or the
     * mean edge strength is under 85% of the baseline mean.
     */
    protected boolean suspect = false;
    /**
     * Cleared at the start of detect and then set to suspect by evaluateContrast, so it stays
     * false while contrast checking is off; a null array leaves it untouched. It is independent of
     * detect's return value.
     */
    public boolean detected = false;
    /**
     * Sum of sampled values above 80 during sampling, replaced by their mean (or 0 when there were
     * none) at the end of evaluateContrast.
     */
    protected double brightSum = 0.0d;
    protected int brightCount = 0;
    private int dataLength = 0;
    /**
     * Bytes per row; detect also uses it as the image width and divides the array length by it for
     * the height, so a trailing partial row is ignored.
     */
    public int rowStride = 10;
    private int width = 0;
    private int height = 0;
    /**
     * Longest flat stretch, in two-pixel samples, that a dark or light phase may last; detect sets
     * it to a thirtieth of the shorter image side.
     */
    private int runLimit = 0;
    /**
     * Scan counts for rows and columns; detect gives 17 to the direction that steps along the
     * longer side and 10 to the other.
     */
    private int primaryScans = 13;
    private int secondaryScans = 13;
    /**
     * Phase shifts added to the coarse and fine starting row (X fields) and column (Y fields);
     * detect advances each by a fifth of its step per call and wraps it, so successive frames
     * probe different lines.
     */
    public int scanOffsetX = 0;
    public int scanOffsetY = 0;
    public int fineOffsetX = 0;
    public int fineOffsetY = 0;
    /**
     * Set true only when the column scan, not the row scan, found the pattern.
     */
    public boolean fromRowScan = false;
    /**
     * Mean edge strength from the last isSharpAt call, stored even when that check fails.
     */
    public double lastContrast = 0.0d;
    public boolean highContrast = false;

    // Scans every second pixel of a row and reports whether it contains more than four
    // alternating dark/light transitions, i.e. a bar-like pattern.
    private boolean hasBarPattern(int row, byte[] imageData) {
        // (int) 12.8f gives 12: the largest slow drift, summed over the samples since the last
        // edge, before an open phase counts as ended.
        int threshold = (int) (8 * 1.6f);
        int startIndex = this.rowStride * row;
        // The first sample is pixel 0 of the row; after that every second pixel is read, so each
        // diff spans two pixels.
        int prevPixel = imageData[startIndex] & 255;
        int i = startIndex + 2;
        int endIndex = startIndex + this.width;
        int maxRun = 0;
        int darkPhase = 0;
        int lightPhase = 0;
        int currentRun = 0;
        int phaseCount = 0;
        int phaseSum = 0;
        while (i < endIndex) {
            int pixel = imageData[i] & 255;
            int diff = pixel - prevPixel;
            // A two-pixel step of more than 8 levels counts as an edge; smaller steps feed the
            // drift check below.
            if (diff > 8 || diff < -8) {
                if (diff > 0) {
                    // Two rising edges in a row break the streak. If the streak beats the best so
                    // far, it is stored as maxRun when it is 4 or less and the count restarts; a
                    // count of 5 or more reports a pattern at once.
                    if (lightPhase != 0 && phaseSum > maxRun) {
                        if (phaseSum <= 4) {
                            maxRun = phaseSum;
                            phaseSum = 0;
                        } else {
                            return true;
                        }
                    }
                    // Only a rising edge that follows a dark phase adds to the count, so falling,
                    // rising, falling, rising gives phaseSum 2.
                    if (darkPhase != 0) {
                        phaseSum++;
                    }
                    darkPhase = 0;
                    lightPhase = 1;
                } else {
                    if (darkPhase != 0 && phaseSum > maxRun) {
                        if (phaseSum <= 4) {
                            maxRun = phaseSum;
                            phaseSum = 0;
                        } else {
                            return true;
                        }
                    }
                    darkPhase = 1;
                    lightPhase = 0;
                }
                phaseCount = 0;
                currentRun = 0;
            } else if (darkPhase != 0 || lightPhase != 0) {
                currentRun += diff;
                phaseCount++;
                // With runLimit 16, seventeen flat samples (34 pixels) with no edge, or drift
                // beyond 12 either way, close the phase. The streak is scored as on an edge and
                // both phase flags are cleared, so the next edge does not add to the count.
                if (currentRun > threshold || currentRun < -threshold || phaseCount > this.runLimit) {
                    if (phaseSum > maxRun) {
                        if (phaseSum <= 4) {
                            maxRun = phaseSum;
                            phaseSum = 0;
                        } else {
                            return true;
                        }
                    }
                    darkPhase = 0;
                    lightPhase = 0;
                }
            }
            i += 2;
            prevPixel = pixel;
        }
        return maxRun > 4;
    }

    // Same as hasBarPattern, but walks down a column every second row.
    protected boolean hasVerticalPattern(int col, byte[] imageData) {
        int threshold = (int) (8 * 1.6f);
        // Steps two rows at a time, just as the row scan steps two pixels.
        int stride2 = this.rowStride * 2;
        int startIndex = col;
        int endIndex = startIndex;
        int prevPixel = imageData[startIndex] & 255;
        int maxRun = 0;
        int row = 2;
        int darkPhase = 0;
        int lightPhase = 0;
        int currentRun = 0;
        int phaseCount = 0;
        int phaseSum = 0;
        // Reads rows 2, 4, ... below height at column col, each compared with the sample two rows
        // above; the edge and phase logic matches hasBarPattern.
        while (row < this.height) {
            endIndex += stride2;
            int pixel = imageData[endIndex] & 255;
            int diff = pixel - prevPixel;
            if (diff > 8 || diff < -8) {
                if (diff > 0) {
                    if (lightPhase != 0 && phaseSum > maxRun) {
                        if (phaseSum <= 4) {
                            maxRun = phaseSum;
                            phaseSum = 0;
                        } else {
                            return true;
                        }
                    }
                    if (darkPhase != 0) {
                        phaseSum++;
                    }
                    darkPhase = 0;
                    lightPhase = 1;
                } else {
                    if (darkPhase != 0 && phaseSum > maxRun) {
                        if (phaseSum <= 4) {
                            maxRun = phaseSum;
                            phaseSum = 0;
                        } else {
                            return true;
                        }
                    }
                    darkPhase = 1;
                    lightPhase = 0;
                }
                phaseCount = 0;
                currentRun = 0;
            } else if (darkPhase != 0 || lightPhase != 0) {
                currentRun += diff;
                phaseCount++;
                if (currentRun > threshold || currentRun < -threshold || phaseCount > this.runLimit) {
                    if (phaseSum > maxRun) {
                        if (phaseSum <= 4) {
                            maxRun = phaseSum;
                            phaseSum = 0;
                        } else {
                            return true;
                        }
                    }
                    darkPhase = 0;
                    lightPhase = 0;
                }
            }
            row += 2;
            prevPixel = pixel;
        }
        return maxRun > 4;
    }

    public boolean detect(byte[] imageData, boolean contrastDetection) {
        if (imageData == null) {
            return false;
        }
        this.dataLength = imageData.length;
        this.detected = false;
        this.width = this.rowStride;
        this.height = this.dataLength / this.rowStride;
        int minDimension = this.width;
        // Frames wider than tall get 10 row scans and 17 column scans, other frames the reverse;
        // runLimit follows the shorter side, e.g. 480 / 30 = 16 for 640x480.
        if (minDimension > this.height) {
            minDimension = this.height;
            this.primaryScans = 10;
            this.secondaryScans = 17;
        } else {
            this.primaryScans = 17;
            this.secondaryScans = 10;
        }
        this.runLimit = minDimension / 30;
        int centerCol = this.width / 2;
        int centerRow = this.height / 2;
        int halfHeight = this.height / 2;
        int halfWidth = this.width / 2;
        int primaryScans = this.primaryScans;
        // For 640x480 with zero offsets: halfHeight 240, rowInc 48, fineSteps 6, fineRowInc 40, so
        // the coarse rows are 24 and 72, the lower-half rows 360 and 408, and the fine rows 140,
        // 180, ..., 340.
        int rowInc = halfHeight / 5;
        int fineSteps = primaryScans - 4;
        int fineRowInc = halfHeight / fineSteps;
        int startRow = (rowInc / 2) + this.scanOffsetX;
        // startRow stays below 1.5 × rowInc while the offset is below rowInc, so one subtraction
        // brings it back into range.
        int row = startRow >= rowInc ? startRow - rowInc : startRow;
        this.fromRowScan = false;
        boolean found = false;

        // Coarse row scan in the upper half
        for (int n = 0; n < 2; n++) {
            if (hasBarPattern(row, imageData)) {
                centerRow = row;
                found = true;
                break;
            }
            row += rowInc;
            if (row >= this.height) {
                break;
            }
        }
        if (!found) {
            // Coarse row scan in the lower half
            int startScan = primaryScans - 2;
            // Continues from where the upper scan stopped, shifted down by half the height; the
            // loop bounds always give two rows, whatever primaryScans is.
            int row2 = row + halfHeight;
            for (int n = startScan; n < primaryScans; n++) {
                if (hasBarPattern(row2, imageData)) {
                    centerRow = row2;
                    found = true;
                    break;
                }
                row2 += rowInc;
                if (row2 >= this.height) {
                    break;
                }
            }
            if (!found) {
                // Fine row scan around the center
                int fineStart = (fineRowInc / 2) + this.fineOffsetX;
                // Fine rows start a quarter of the height down and cover fineSteps rows
                // (primaryScans - 4), stopping early at the bottom edge.
                int fineRow = (fineStart >= fineRowInc ? fineStart - fineRowInc : fineStart) + (halfHeight / 2);
                for (int n = 2; n < startScan; n++) {
                    if (hasBarPattern(fineRow, imageData)) {
                        centerRow = fineRow;
                        found = true;
                        break;
                    }
                    fineRow += fineRowInc;
                    if (fineRow >= this.height) {
                        break;
                    }
                }
            }
        }
        // Shift the scan positions a little for the next frame
        this.scanOffsetX += rowInc / 5;
        if (this.scanOffsetX >= rowInc) {
            this.scanOffsetX -= rowInc;
        }
        this.fineOffsetX += fineRowInc / 5;
        if (this.fineOffsetX >= fineRowInc) {
            this.fineOffsetX -= fineRowInc;
        }
        int colInc = halfWidth / 5;
        // The fine column step reuses fineSteps from the row side, so for 640x480 it is 320 / 6 =
        // 53 while colInc is 64.
        int fineColInc = halfWidth / fineSteps;
        // Columns are scanned only when no row matched. For 640x480 the fine loop allows 13
        // columns from 186, but it stops after 610 at the right edge.
        if (!found) {
            int secondaryScans = this.secondaryScans;
            int startCol = (colInc / 2) + this.scanOffsetY;
            int col = startCol >= colInc ? startCol - colInc : startCol;
            for (int n = 0; n < 2; n++) {
                if (hasVerticalPattern(col, imageData)) {
                    this.fromRowScan = true;
                    centerCol = col;
                    found = true;
                    break;
                }
                col += colInc;
                if (col >= this.width) {
                    break;
                }
            }
            if (!found) {
                int startScan = secondaryScans - 2;
                int col2 = col + halfWidth;
                for (int n = startScan; n < secondaryScans; n++) {
                    if (hasVerticalPattern(col2, imageData)) {
                        this.fromRowScan = true;
                        centerCol = col2;
                        found = true;
                        break;
                    }
                    col2 += colInc;
                    if (col2 >= this.width) {
                        break;
                    }
                }
                if (!found) {
                    int fineStart = (fineColInc / 2) + this.fineOffsetY;
                    int fineCol = (fineStart >= fineColInc ? fineStart - fineColInc : fineStart) + (halfWidth / 2);
                    for (int n = 2; n < startScan; n++) {
                        if (hasVerticalPattern(fineCol, imageData)) {
                            this.fromRowScan = true;
                            centerCol = fineCol;
                            found = true;
                            break;
                        }
                        fineCol += fineColInc;
                        if (fineCol >= this.width) {
                            break;
                        }
                    }
                }
            }
        }
        // Column offsets advance on every call, even when the column scan was skipped.
        this.scanOffsetY += colInc / 5;
        if (this.scanOffsetY >= colInc) {
            this.scanOffsetY -= colInc;
        }
        this.fineOffsetY += fineColInc / 5;
        if (this.fineOffsetY >= fineColInc) {
            this.fineOffsetY -= fineColInc;
        }
        // The sharpness check always runs, since it updates lastContrast
        boolean result = isSharpAt(imageData, contrastDetection, centerCol, centerRow) && found;
        // The return value needs both a found pattern and a sharp box; the contrast comparison
        // only feeds detected and highContrast.
        evaluateContrast(imageData, contrastDetection);
        return result;
    }

    protected boolean isSharpAt(byte[] imageData, boolean contrastEnabled, int centerCol, int centerRow) {
        int dataWidth = this.width;
        int dataHeight = this.height;
        // Portrait frames use half the width and a third of the height, other frames a third of
        // the width and half the height; for 640x480 the box is 213 x 240.
        int boxWidth = this.width < this.height ? this.width / 2 : this.width / 3;
        int boxHeight = this.width < this.height ? this.height / 3 : this.height / 2;
        int left = centerCol - (boxWidth / 2);
        // Clamping keeps a margin of 2 at the left and top and 3 at the right and bottom, so the
        // reads one pixel left of the box, two rows above it and up to two rows past its last step
        // stay inside the image.
        if (left < 2) {
            left = 2;
        }
        int right = left + boxWidth;
        if (right > this.width - 3) {
            right = this.width - 3;
            left = right - boxWidth;
        }
        int top = centerRow - (boxHeight / 2);
        if (top < 2) {
            top = 2;
        }
        int bottom = top + boxHeight;
        if (bottom > this.height - 3) {
            bottom = this.height - 3;
            top = bottom - boxHeight;
        }
        int sampleCount = 0;
        long totalDifference = 0;
        // Three horizontal lines sit at a quarter, half and three quarters of the box height, and
        // two vertical lines at its thirds; centred in 640x480 these are rows 180, 240, 300 and
        // columns 285, 356.
        int hStep = (bottom - top) / 4;
        int vStep = (right - left) / 3;
        this.brightSum = 0.0d;
        this.brightCount = 0;
        int lineRow = top + hStep;
        for (int i = 0; i < 3; i++) {
            int lineCol = (this.rowStride * lineRow) + left;
            // The first sample is compared with its direct neighbour, later ones with the sample
            // two pixels back; only steps above 5 are counted and summed.
            int prevValue = imageData[lineCol - 1] & 255;
            int lineEnd = (this.rowStride * lineRow) + right;
            while (lineCol < lineEnd) {
                int currValue = imageData[lineCol] & 255;
                int diff = currValue - prevValue;
                if (diff < 0) {
                    diff = -diff;
                }
                if (diff > 5) {
                    sampleCount++;
                    totalDifference += diff;
                }
                lineCol += 2;
                prevValue = currValue;
            }
            lineRow += hStep;
        }
        int colIndex = left + vStep + (this.rowStride * top);
        int totalSamples = sampleCount;
        int vStride = this.rowStride * 2;
        for (int i2 = 0; i2 < 2; i2++) {
            int prevValue2 = imageData[colIndex - vStride] & 255;
            int lineIndex = colIndex;
            int row = top;
            while (row < bottom) {
                lineIndex += vStride;
                int currValue2 = imageData[lineIndex] & 255;
                int diff2 = currValue2 - prevValue2;
                if (diff2 < 0) {
                    diff2 = -diff2;
                }
                if (diff2 > 5) {
                    totalSamples++;
                    totalDifference += diff2;
                }
                row += 2;
                prevValue2 = currValue2;
            }
            colIndex += vStep;
        }
        // Contrast is the mean size of the counted steps only, so flat areas lower the count but
        // not the mean.
        double contrast = totalSamples > 0 ? (double) totalDifference / totalSamples : 0.0d;
        this.lastContrast = contrast;
        // Both at least 70 counted steps, out of about 560 samples for 640x480, and a mean step of
        // at least 10.5 are required.
        if (totalSamples < 70) {
            return false;
        }
        return contrast >= 10.5d;
    }

    protected void evaluateContrast(byte[] imageData, boolean contrastEnabled) {
        this.detected = false;
        // The previous baseline is saved and the counters cleared before sampling; suspect starts
        // false.
        int lastTransCount = this.transitionCount;
        long lastTransSum = this.transitionSum;
        this.transitionCount = 0;
        this.transitionSum = 0L;
        this.suspect = false;
        int dataWidth = this.width;
        int dataHeight = this.height;
        int boxWidth = this.width < this.height ? this.width / 2 : this.width / 3;
        int boxHeight = this.width < this.height ? this.height / 3 : this.height / 2;
        // Unlike in isSharpAt, the box is always centred on the image, and only its bottom is
        // clamped.
        int left = (this.width - boxWidth) / 2;
        int right = left + boxWidth;
        int top = (this.height - boxHeight) / 2;
        int bottom = top + boxHeight;
        if (bottom > this.height - 3) {
            bottom = this.height - 3;
            top = bottom - boxHeight;
        }
        int hStep = (bottom - top) / 4;
        int vStep = (right - left) / 3;
        this.brightSum = 0.0d;
        this.brightCount = 0;
        int lineRow = top + hStep;
        for (int i = 0; i < 3; i++) {
            int lineCol = (this.rowStride * lineRow) + left;
            int prevValue = imageData[lineCol - 1] & 255;
            int lineEnd = (this.rowStride * lineRow) + right;
            while (lineCol < lineEnd) {
                int currValue = imageData[lineCol] & 255;
                int diff = currValue - prevValue;
                if (diff < 0) {
                    diff = -diff;
                }
                // Here an edge needs a step above 4, and samples above 80 also feed the brightness
                // average.
                if (diff > 4) {
                    this.transitionCount++;
                    this.transitionSum += diff;
                }
                if (currValue > 80) {
                    this.brightSum += currValue;
                    this.brightCount++;
                }
                lineCol += 2;
                prevValue = currValue;
            }
            lineRow += hStep;
        }
        int colIndex = left + vStep + (this.rowStride * top);
        int vStride = this.rowStride * 2;
        for (int i2 = 0; i2 < 2; i2++) {
            int prevValue2 = imageData[colIndex - vStride] & 255;
            int lineIndex = colIndex;
            int row = top;
            while (row < bottom) {
                lineIndex += vStride;
                int currValue2 = imageData[lineIndex] & 255;
                int diff2 = currValue2 - prevValue2;
                if (diff2 < 0) {
                    diff2 = -diff2;
                }
                if (diff2 > 4) {
                    this.transitionCount++;
                    this.transitionSum += diff2;
                }
                if (currValue2 > 80) {
                    this.brightSum += currValue2;
                    this.brightCount++;
                }
                row += 2;
                prevValue2 = currValue2;
            }
            colIndex += vStep;
        }
        // brightSum holds the average brightness from here on
        double lastAvgTrans = 0.0d;
        if (this.brightCount > 0) {
            this.brightSum /= this.brightCount;
        } else {
            this.brightSum = 0.0d;
        }
        // Example: 300 edges summing 9600 give a mean of 32, which sets highContrast.
        double avgTrans = this.transitionCount > 0 ? (double) this.transitionSum / this.transitionCount : 0.0d;
        this.highContrast = false;
        if (avgTrans > 31.0d) {
            this.highContrast = true;
        }
        // With contrast checking off, the old baseline is put back, so a later enabled call still
        // compares against the last kept reading, and detected stays false.
        if (!contrastEnabled) {
            this.transitionCount = lastTransCount;
            this.transitionSum = lastTransSum;
            return;
        }
        // Against a baseline of 400 edges summing 8000 (mean 20), a reading of 180 edges is under
        // half and flags suspect, as does a mean of 16, which is below 17.
        if (lastTransCount > 0) {
            if (this.transitionCount * 2 < lastTransCount) {
                this.suspect = true;
            }
            if (lastTransCount > 0) {
                lastAvgTrans = (double) lastTransSum / lastTransCount;
            }
            if (avgTrans < 0.85d * lastAvgTrans) {
                this.suspect = true;
            }
        }
        this.detected = this.suspect;
        // A suspect reading, or one whose mean did not fall, becomes the new baseline. A mean that
        // fell by less than 15%, say 18 against 20, is discarded and the old baseline restored.
        // With no earlier baseline the mean to beat is 0, so the reading is kept.
        if (this.suspect || !(avgTrans < lastAvgTrans)) {
            return;
        }
        this.transitionCount = lastTransCount;
        this.transitionSum = lastTransSum;
    }
}
