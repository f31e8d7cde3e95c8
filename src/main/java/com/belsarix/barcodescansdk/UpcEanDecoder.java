/*
 * Decodes one barcode of six data digits from a row of light (kind 1) and dark (kind 2) runs held
 * by a ScanRunTracker. decode finds a three-run start guard with a wide light run before it, then
 * candidate end guards at a fixed run distance. For each pair it tries decodeFormatB, which reads
 * from a six-run guard using mirrored tables, and then decodeFormatA, which reads forward. Both
 * split four runs per digit into seven modules, look the pattern up in parity tables and fill the
 * shared digitBuffer. computeFirstDigit, verifyChecksum and buildResult then turn the six digits
 * into an eight-character string.
 */
package com.belsarix.barcodescansdk;

public class UpcEanDecoder extends DefaultScanOptions {

    /**
     * Seven-module patterns, 0 for a light module and 1 for a dark one, read by decodeFormatA with
     * the digit's first run light; leftEntries flags these ten as odd parity. Every pattern in all
     * four tables splits into exactly four runs of 1 to 4 modules, which matches the four runs
     * read per digit and the cap of 4 modules per run.
     */
    private static final int[] leftPattern0 = {0, 0, 0, 1, 1, 0, 1};

    private static final int[] leftPattern1 = {0, 0, 1, 1, 0, 0, 1};

    private static final int[] leftPattern2 = {0, 0, 1, 0, 0, 1, 1};

    /**
     * In every table a four-module run occurs only beside three one-module runs, as here with 1,
     * 4, 1, 1.
     */
    private static final int[] leftPattern3 = {0, 1, 1, 1, 1, 0, 1};

    private static final int[] leftPattern4 = {0, 1, 0, 0, 0, 1, 1};

    private static final int[] leftPattern5 = {0, 1, 1, 0, 0, 0, 1};

    private static final int[] leftPattern6 = {0, 1, 0, 1, 1, 1, 1};

    private static final int[] leftPattern7 = {0, 1, 1, 1, 0, 1, 1};

    private static final int[] leftPattern8 = {0, 1, 1, 0, 1, 1, 1};

    private static final int[] leftPattern9 = {0, 0, 0, 1, 0, 1, 1};

    /**
     * Even-parity counterparts for the same reading direction: each evenPatternN is leftPatternN
     * with every module inverted and the order reversed, e.g. 0001101 inverts to 1110010 and
     * reverses to 0100111.
     */
    private static final int[] evenPattern0 = {0, 1, 0, 0, 1, 1, 1};

    private static final int[] evenPattern1 = {0, 1, 1, 0, 0, 1, 1};

    private static final int[] evenPattern2 = {0, 0, 1, 1, 0, 1, 1};

    private static final int[] evenPattern3 = {0, 1, 0, 0, 0, 0, 1};

    private static final int[] evenPattern4 = {0, 0, 1, 1, 1, 0, 1};

    private static final int[] evenPattern5 = {0, 1, 1, 1, 0, 0, 1};

    private static final int[] evenPattern6 = {0, 0, 0, 0, 1, 0, 1};

    private static final int[] evenPattern7 = {0, 0, 1, 0, 0, 0, 1};

    private static final int[] evenPattern8 = {0, 0, 0, 1, 0, 0, 1};

    private static final int[] evenPattern9 = {0, 0, 1, 0, 1, 1, 1};

    /**
     * Patterns for digits read starting from a dark run: each rightPatternN is leftPatternN
     * inverted, e.g. 0001101 becomes 1110010; read backward it equals evenPatternN, which is why
     * rightEntries flags it even parity.
     */
    private static final int[] rightPattern0 = {1, 1, 1, 0, 0, 1, 0};

    private static final int[] rightPattern1 = {1, 1, 0, 0, 1, 1, 0};

    private static final int[] rightPattern2 = {1, 1, 0, 1, 1, 0, 0};

    private static final int[] rightPattern3 = {1, 0, 0, 0, 0, 1, 0};

    private static final int[] rightPattern4 = {1, 0, 1, 1, 1, 0, 0};

    private static final int[] rightPattern5 = {1, 0, 0, 1, 1, 1, 0};

    private static final int[] rightPattern6 = {1, 0, 1, 0, 0, 0, 0};

    private static final int[] rightPattern7 = {1, 0, 0, 0, 1, 0, 0};

    private static final int[] rightPattern8 = {1, 0, 0, 1, 0, 0, 0};

    private static final int[] rightPattern9 = {1, 1, 1, 0, 1, 0, 0};

    /**
     * Each rightEvenPatternN is leftPatternN read backward, e.g. 0001101 becomes 1011000, so
     * rightEntries flags it odd parity like the pattern it mirrors.
     */
    private static final int[] rightEvenPattern0 = {1, 0, 1, 1, 0, 0, 0};

    private static final int[] rightEvenPattern1 = {1, 0, 0, 1, 1, 0, 0};

    private static final int[] rightEvenPattern2 = {1, 1, 0, 0, 1, 0, 0};

    private static final int[] rightEvenPattern3 = {1, 0, 1, 1, 1, 1, 0};

    private static final int[] rightEvenPattern4 = {1, 1, 0, 0, 0, 1, 0};

    private static final int[] rightEvenPattern5 = {1, 0, 0, 0, 1, 1, 0};

    private static final int[] rightEvenPattern6 = {1, 1, 1, 1, 0, 1, 0};

    private static final int[] rightEvenPattern7 = {1, 1, 0, 1, 1, 1, 0};

    private static final int[] rightEvenPattern8 = {1, 1, 1, 0, 1, 1, 0};

    private static final int[] rightEvenPattern9 = {1, 1, 0, 1, 0, 0, 0};

    /**
     * Lookup table for decodeFormatA: ten odd-parity rows, then ten even-parity rows, each holding
     * its own copy of the pattern. No pattern appears twice, so the first match found by
     * matchLeftTable is the only one.
     */
    private UpcEanDecoder.DigitEntry[] leftEntries = new UpcEanDecoder.DigitEntry[] {
            new UpcEanDecoder.DigitEntry(0, leftPattern0, true), new UpcEanDecoder.DigitEntry(1, leftPattern1, true),
            new UpcEanDecoder.DigitEntry(2, leftPattern2, true), new UpcEanDecoder.DigitEntry(3, leftPattern3, true),
            new UpcEanDecoder.DigitEntry(4, leftPattern4, true), new UpcEanDecoder.DigitEntry(5, leftPattern5, true),
            new UpcEanDecoder.DigitEntry(6, leftPattern6, true), new UpcEanDecoder.DigitEntry(7, leftPattern7, true),
            new UpcEanDecoder.DigitEntry(8, leftPattern8, true), new UpcEanDecoder.DigitEntry(9, leftPattern9, true),
            new UpcEanDecoder.DigitEntry(0, evenPattern0, false), new UpcEanDecoder.DigitEntry(1, evenPattern1, false),
            new UpcEanDecoder.DigitEntry(2, evenPattern2, false), new UpcEanDecoder.DigitEntry(3, evenPattern3, false),
            new UpcEanDecoder.DigitEntry(4, evenPattern4, false), new UpcEanDecoder.DigitEntry(5, evenPattern5, false),
            new UpcEanDecoder.DigitEntry(6, evenPattern6, false), new UpcEanDecoder.DigitEntry(7, evenPattern7, false),
            new UpcEanDecoder.DigitEntry(8, evenPattern8, false), new UpcEanDecoder.DigitEntry(9, evenPattern9, false)
    };

    /**
     * Lookup table for decodeFormatB: ten even-parity rows, then ten odd-parity rows. Each row is
     * the mirror of the leftEntries row with the same digit and parity flag, so a digit read from
     * the far end resolves to the same value and flag as when it is read forward.
     */
    private UpcEanDecoder.DigitEntry[] rightEntries = new UpcEanDecoder.DigitEntry[] {
            new UpcEanDecoder.DigitEntry(0, rightPattern0, false), new UpcEanDecoder.DigitEntry(1, rightPattern1, false),
            new UpcEanDecoder.DigitEntry(2, rightPattern2, false), new UpcEanDecoder.DigitEntry(3, rightPattern3, false),
            new UpcEanDecoder.DigitEntry(4, rightPattern4, false), new UpcEanDecoder.DigitEntry(5, rightPattern5, false),
            new UpcEanDecoder.DigitEntry(6, rightPattern6, false), new UpcEanDecoder.DigitEntry(7, rightPattern7, false),
            new UpcEanDecoder.DigitEntry(8, rightPattern8, false), new UpcEanDecoder.DigitEntry(9, rightPattern9, false),
            new UpcEanDecoder.DigitEntry(0, rightEvenPattern0, true), new UpcEanDecoder.DigitEntry(1, rightEvenPattern1, true),
            new UpcEanDecoder.DigitEntry(2, rightEvenPattern2, true), new UpcEanDecoder.DigitEntry(3, rightEvenPattern3, true),
            new UpcEanDecoder.DigitEntry(4, rightEvenPattern4, true), new UpcEanDecoder.DigitEntry(5, rightEvenPattern5, true),
            new UpcEanDecoder.DigitEntry(6, rightEvenPattern6, true), new UpcEanDecoder.DigitEntry(7, rightEvenPattern7, true),
            new UpcEanDecoder.DigitEntry(8, rightEvenPattern8, true), new UpcEanDecoder.DigitEntry(9, rightEvenPattern9, true)
    };

    /**
     * Six reusable slots, one per data digit, overwritten in place on every decode attempt; a
     * failed attempt can leave digits and flags from its partly read digits here.
     */
    private UpcEanDecoder.DigitEntry[] digitBuffer = null;

    /**
     * Set by computeFirstDigit from the parity pattern; -1 means no pattern matched, and both
     * format methods then return false.
     */
    private int checkDigit = 0;

    /**
     * Set to 0 or 1 by computeFirstDigit; leads both the result string and checkData.
     */
    private int firstDigit = 0;

    /**
     * Eight-digit string from the last successful decode; decode returns it only right after a
     * format method returned true.
     */
    private String result = null;

    /**
     * Reported by hasCandidate and cleared at each decode call. decodeFormatA sets it once any
     * digit has been looked up, matched or not, and clears it when its cursor reaches the end
     * guard early. decodeFormatB never changes it.
     */
    private boolean codeComplete = false;

    /**
     * Reported by isStartFound; true once decode has found a start guard during the current call.
     */
    private boolean started = false;

    /**
     * Multiplies the start guard's average run width to bound the total width findGuardStart may
     * scan before accepting an end guard.
     */
    private int scaleFactor = 1;

    /**
     * Fewest runs findGuardStart must pass after its start position before a guard there is
     * accepted.
     */
    private int minGuardGap = 25;

    /**
     * Runs taken by the six digits, four each. isValidSpan demands that the two guard indices lie
     * exactly codeSpan + 6 runs apart.
     */
    private int codeSpan = 24;

    private boolean fastFailed = false;

    /**
     * Twelve digits built by buildCheckData for verifyChecksum: firstDigit at index 0, ten payload
     * positions, and checkDigit at index 11.
     */
    private int[] checkData = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Set when the module width estimate falls below 5, the case that switches digit and end-guard
     * width limits to their narrow-module formulas; cleared at the start of each format attempt.
     */
    public boolean sparseScan = false;

    /**
     * Run indices of the two guards of the last pair whose runs passed every width test. Both
     * format methods store them before the check digit and checksum are tested. decode never
     * resets them, and they stay -1 until the first such pair.
     */
    public int startOffset = -1;

    public int endOffset = -1;

    /**
     * initTables must run before any decode, because both format methods read digitBuffer slots
     * directly. scaleFactor is taken from getDefaultScale here, so an override of that method
     * takes effect.
     */
    public UpcEanDecoder() {
        this.initTables();
        this.scaleFactor = this.getDefaultScale();
    }

    /**
     * Gives the lower bound ratio for matching a run against one of width runLength; callers use
     * its reciprocal as the upper bound. Up to 15 it equals 0.45 + 0.02 × (runLength − 1). A width
     * of 1 gives 0.45, allowing 0.45 to 2.22 times; 10 gives 0.63, allowing 0.63 to 1.59 times; 15
     * gives 0.73.
     */
    protected float getErrorFactor(float runLength) {

        // Above 15 the factor drops to a fixed 0.25, so wide runs accept anything from 0.25 to 4
        // times their width.
        if (runLength > 15) {
            return 0.25f;
        }

        float errorFactor = 0.55f;
        errorFactor -= ((runLength - 1f) * 0.3f) / 15f;
        errorFactor = 1f - errorFactor;
        return errorFactor;
    }

    /**
     * Mean width of the three runs starting at runPosition, such as a guard's bar, gap and bar;
     * runPosition + 2 must lie inside the run array. Widths 2, 3 and 2 give 2.33.
     */
    protected float averageWidth(ScanRunTracker runs, int runPosition) {

        float average = (float) runs.runSegments[runPosition].width
                + (float) runs.runSegments[runPosition + 1].width
                + (float) runs.runSegments[runPosition + 2].width;
        average = average / 3f;
        return average;
    }

    /**
     * Searches forward from position for the dark-light-dark guard that closes a code and returns
     * the index of its first dark run, or -1. The candidate must lie past normalizedLength and at
     * least minGuardGap runs past position. The widths scanned before it must fall in the window
     * below. A light run of at least guardFactor bar widths must follow it, and a light run of at
     * most 7 must precede it. decode raises normalizedLength to step past earlier candidates.
     */
    protected int findGuardStart(int position, int normalizedLength, ScanRunTracker runs, float averageWidth,
                               boolean leftSide) {

        int runCount = runs.segmentCount;

        // Accepted range for the total width scanned before the candidate guard.
        float maxErrorFactor = this.scaleFactor * averageWidth;
        // With the default scale 45 and a guard average of 2, scanned widths from 67.5 up to, but
        // not including, 128.7 are accepted.
        maxErrorFactor *= 1.43f;

        float minErrorFactor = 0.75f * (this.scaleFactor * averageWidth);

        // Minimum width of the light run after the guard, relative to the guard bar.
        float guardFactor = 1.5f;

        if (leftSide) {
            guardFactor = 5.5f;
        }

        float scanWidth = 0;
        // runPosition + 3 must stay below runCount because runs up to that index are read.
        // scanWidth holds the widths of runs position to runPosition − 1, since each run is added
        // only after it has been tested.
        for (int runPosition = position; runPosition + 3 < runCount; runPosition++) {

            int runWidth = runs.runSegments[runPosition].width;

            // Tests are nested so each later index is read only after the earlier runs pass. A run
            // that fails any test still adds its width, and the search moves on.
            if (runPosition > normalizedLength && scanWidth >= minErrorFactor && scanWidth < maxErrorFactor) {

                // Check start of valid area.
                if (runPosition - position >= this.minGuardGap) {

                    // First run must be dark.
                    if (runs.runSegments[runPosition].kind == 2) {

                        // Check model error factor and factor tolerance.
                        float errorFactor = this.getErrorFactor(runWidth);

                        // factorMax is the lower and factorMin the upper ratio for the gap. A bar
                        // of width 1 gives errorFactor 0.45, so the gap may be 0.27 to 3.70 times
                        // the bar, looser than the 0.45 to 2.22 allowed for the second bar.
                        float factorTolerance = 1f / errorFactor;
                        float factorMax = 0.60f * errorFactor;
                        float factorMin = 1f / factorMax;

                        // Check first width.
                        if (runs.runSegments[runPosition + 1].kind == 1) {

                            int secondWidth = runs.runSegments[runPosition + 1].width;

                            if (secondWidth >= runWidth * factorMax && secondWidth <= runWidth * factorMin) {

                                // Check second width for 3 in a row.
                                if (runs.runSegments[runPosition + 2].kind == 2) {

                                    int thirdWidth = runs.runSegments[runPosition + 2].width;

                                    // runPosition > 0 keeps the later read of runPosition − 1
                                    // inside the array.
                                    if (thirdWidth >= errorFactor * runWidth && thirdWidth <= factorTolerance * runWidth
                                            && runPosition > 0) {

                                        // Check for a wide light run after the guard.
                                        if (runs.runSegments[runPosition + 3].kind == 1) {

                                            // decode always passes leftSide true, so the light run
                                            // after the guard must be at least 5.5 bar widths,
                                            // e.g. 11 for a bar of 2.
                                            if (runs.runSegments[runPosition + 3].width >= runWidth * guardFactor) {

                                                // The light run just before the guard, the last gap
                                                // of the code, may be at most 7 bar widths.
                                                float maxQz = 7f * runWidth;
                                                // Check light run before the guard.
                                                if (runs.runSegments[runPosition - 1].kind == 1 &&
                                                        runs.runSegments[runPosition - 1].width <= maxQz) {

                                                    return runPosition;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            scanWidth += (float) runs.runSegments[runPosition].width;
        }

        return -1;
    }

    /**
     * Finds the dark-light-dark guard that opens a code, starting at begin, and returns the index
     * of its first dark run, or -1. The three widths pass the same getErrorFactor tests as in
     * findGuardStart. The quiet-zone rule is mirrored: a light run of at least guardFactor bar
     * widths must come before the guard, and the light run after it may be at most 7 bar widths.
     * There is no scanned-width, gap or minimum-index rule, so any index from 1 up can match.
     */
    protected int findStartGuard(int begin, ScanRunTracker runs, boolean leftSide) {

        int runCount = runs.segmentCount;

        // Minimum width of the quiet zone before the guard, relative to the guard bar.
        float guardFactor = 1.5f;

        if (leftSide) {
            guardFactor = 5.5f;
        }

        // decode resumes this search at one past a start guard whose end candidates have all
        // failed.
        for (int runPosition = begin; runPosition + 3 < runCount; runPosition++) {

            if (runs.runSegments[runPosition].kind == 2) {

                int runWidth = runs.runSegments[runPosition].width;

                // Check model error factor and factor tolerance.
                float errorFactor = this.getErrorFactor(runWidth);

                float factorTolerance = 1f / errorFactor;
                float factorMax = 0.60f * errorFactor;
                float factorMin = 1f / factorMax;

                // Check first width.
                if (runs.runSegments[runPosition + 1].kind == 1) {

                    int secondWidth = runs.runSegments[runPosition + 1].width;

                    if (secondWidth >= runWidth * factorMax && secondWidth <= runWidth * factorMin) {

                        // Check second width for 3 in a row.
                        if (runs.runSegments[runPosition + 2].kind == 2) {

                            int thirdWidth = runs.runSegments[runPosition + 2].width;

                            if (thirdWidth >= errorFactor * runWidth && thirdWidth <= factorTolerance * runWidth
                                    && runPosition > 0) {

                                // Check quiet zone.
                                if (runs.runSegments[runPosition - 1].kind == 1) {
                                    float maxQz = 7f * runWidth;
                                    // With leftSide true, a bar of 2 needs a quiet zone of at
                                    // least 11 before it, while the light run after the guard may
                                    // be at most 14.
                                    if (runs.runSegments[runPosition - 1].width >= runWidth * guardFactor) {
                                        // Check light run after the guard.
                                        if (runs.runSegments[runPosition + 3].kind == 1 &&
                                                runs.runSegments[runPosition + 3].width <= maxQz) {
                                            return runPosition;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Tries every start and end guard pairing in order: far-end reading first when a six-run guard
     * is seen, then forward reading. Returns null for null runs or when no pairing decodes. The
     * flags reset here make isStartFound and hasCandidate describe this call only.
     */
    @Override
    public String decode(ScanRunTracker runs, boolean strict) {

        // Flags are cleared before the null check, so a null input also reports no start found and
        // no candidate.
        this.fastFailed = false;
        this.started = false;
        this.codeComplete = false;

        if (runs == null) {
            return null;
        }

        int runPosition = this.findStartGuard(0, runs, true);
        if (runPosition < 0) {
            return null;
        }

        this.started = true;

        // The guard average sets the width window for end-guard candidates and is recomputed
        // whenever the start guard changes.
        float averageWidth = this.averageWidth(runs, runPosition);

        // Position and normalizedLength are both the first run after the start guard, so the first
        // candidate only has to meet the gap and width rules.
        int leftGuardBegin = this.findGuardStart(runPosition + 3, runPosition + 3, runs, averageWidth, true);
        if (leftGuardBegin < 0) {
            return null;
        }

        int leftGuardEnd = leftGuardBegin + 1;

        // Each pass either moves leftGuardBegin to a higher index or moves to a later start guard,
        // so the loop ends once both searches run out of runs.
        while (true) {

            // The span check runs first, so both format methods get an end guard exactly codeSpan
            // + 6 = 30 runs after the start guard.
            if (this.isValidSpan(runs, runPosition, leftGuardBegin)) {

                boolean decoded = false;

                // A light-dark-light triple right after the start guard marks a six-run guard, the
                // layout decodeFormatB reads. If that attempt fails, the same pair is tried with
                // decodeFormatA.
                if (this.isGuardPattern(runs, runPosition, leftGuardBegin)) {
                    decoded = this.decodeFormatB(runs, runPosition, leftGuardBegin);
                }

                if (!decoded) {
                    decoded = this.decodeFormatA(runs, runPosition, leftGuardBegin);
                }

                if (decoded) {
                    return this.result;
                }
            }

            // The next candidate must lie beyond leftGuardEnd, one past the previous candidate.
            // The scan restarts at the start guard, so the scanned-width window is still measured
            // from there.
            leftGuardBegin = this.findGuardStart(runPosition + 3, leftGuardEnd, runs, averageWidth, true);
            leftGuardEnd = leftGuardBegin + 1;

            // No right guard found: continue from the next start guard.
            if (leftGuardBegin < 0) {
                // Resumes one run past the start guard whose end candidates were all rejected.
                runPosition = this.findStartGuard(runPosition + 1, runs, true);
                if (runPosition < 0) {
                    return null;
                }

                averageWidth = this.averageWidth(runs, runPosition);

                leftGuardBegin = this.findGuardStart(runPosition + 3, runPosition + 3, runs, averageWidth, true);
                if (leftGuardBegin < 0) {
                    return null;
                }
                leftGuardEnd = leftGuardBegin + 1;
            }
        }
    }

    /**
     * Maps the first character of code to a category label, only for codeType 3. A non-digit first
     * character, or an empty code, makes parseInt or substring throw, and the method returns null.
     * Digits 8 and 9 fall to the default. Codes from buildResult start with firstDigit, which is 0
     * or 1, so they map to product or reserved.
     */
    @Override
    public String describePrefix(String code, int codeType) {

        if (code == null) {
            return null;
        }

        if (codeType != 3) {
            return null;
        }

        try {
            int prefix = Integer.parseInt(code.substring(0, 1));

            // Category named by the number system digit.
            switch (prefix) {
                case 0:
                case 7:
                    return "product";

                case 1:
                case 6:
                    return "reserved";

                case 2:
                    return "weight items";

                case 3:
                    return "drug/health";

                case 4:
                    return "non-food";

                case 5:
                    return "coupons";

                default:
                    return "reserved";
            }

        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public boolean hasCandidate() {
        return this.codeComplete;
    }

    /**
     * Accepts only the code type that getFormat reports.
     */
    @Override
    public boolean handlesFormat(int codeType) {
        return codeType == 3;
    }

    /**
     * Accepts a start and end guard pair only if three tests pass: their three-run averages are in
     * a ratio of 0.33 to 2.5, the runs between them add up to a plausible code width, and the end
     * guard lies exactly codeSpan + 6 runs after the start guard.
     */
    protected boolean isValidSpan(ScanRunTracker runs, int leftGuardStart, int rightGuardStart) {

        float leftGuard = this.averageWidth(runs, leftGuardStart);
        float rightGuard = this.averageWidth(runs, rightGuardStart);

        // Right average over left: 2 and 4 give 2.0 and pass; 2 and 6 give 0.333, which still
        // passes the 0.33 limit; 6 and 2 give 3.0 and fail.
        double error = rightGuard / leftGuard;
        if (error > 2.5) {
            return false;
        }

        if (error < 0.33) {
            return false;
        }

        // Sums the runs from the first run after the start guard up to, but not including, the end
        // guard's first run.
        float sum = this.sumWidths(runs, leftGuardStart + 3, rightGuardStart);

        float min3 = leftGuard;
        float max3 = rightGuard;

        if (rightGuard < leftGuard) {
            min3 = rightGuard;
            max3 = leftGuard;
        }

        // The body is taken as 3 + 42 = 45 guard averages, widened to 0.70 of the smaller and 1.40
        // of the larger average. With both averages 2, sums from 63 to 126 pass.
        float min6 = 3f * min3;
        float max6 = 3f * max3;

        float min42 = 42f * min3;
        float max42 = 42f * max3;

        float minCode = min6 + min42;
        float maxCode = max6 + max42;
        maxCode *= 1.40f;
        minCode *= 0.70f;

        if (sum < minCode) {
            return false;
        }

        if (sum > maxCode) {
            return false;
        }

        // The 30 runs break down differently per format. For decodeFormatA they are the three
        // start-guard runs, 24 digit runs, and the first three runs of its six-run end guard. For
        // decodeFormatB they are the six-run guard and 24 digit runs.
        int span = rightGuardStart - leftGuardStart;
        return span == (this.codeSpan + 6);
    }

    /**
     * Finds the row whose seven modules equal entry's pattern and copies that row's digit and
     * parity flag into entry. On a miss, entry keeps whatever digit and flag it held before.
     */
    protected boolean matchLeftTable(UpcEanDecoder.DigitEntry entry) {

        int tableCount = this.leftEntries.length;

        for (int tableIndex = 0; tableIndex < tableCount; tableIndex++) {
            if (entry.matches(this.leftEntries[tableIndex])) {
                entry.digit = this.leftEntries[tableIndex].digit;
                entry.oddParity = this.leftEntries[tableIndex].oddParity;
                return true;
            }
        }

        return false;
    }

    /**
     * Adds widths from runPosition up to, but not including, rightGuardStart; an empty range gives
     * 0.
     */
    protected float sumWidths(ScanRunTracker runs, int runPosition, int rightGuardStart) {

        float sum = 0;

        for (int runCursor = runPosition; runCursor < rightGuardStart; runCursor++) {
            sum += (float) runs.runSegments[runCursor].width;
        }
        return sum;
    }

    @Override
    public boolean isStartFound() {
        return this.started;
    }

    /**
     * Same lookup as matchLeftTable, against the mirrored rightEntries used by decodeFormatB.
     */
    protected boolean matchRightTable(UpcEanDecoder.DigitEntry entry) {

        int tableCount = this.rightEntries.length;

        for (int tableIndex = 0; tableIndex < tableCount; tableIndex++) {
            if (entry.matches(this.rightEntries[tableIndex])) {
                entry.digit = this.rightEntries[tableIndex].digit;
                entry.oddParity = this.rightEntries[tableIndex].oddParity;
                return true;
            }
        }

        return false;
    }

    @Override
    public int getFormat() {
        return 3;
    }

    /**
     * Reads six digits forward after the three-run start guard, each as light, dark, light, dark
     * runs. It then checks the six-run end guard, the parity pattern and the checksum. Light and
     * dark module widths are first estimated from the guard and then re-estimated from every
     * decoded digit, so each digit is measured against its neighbour. Returning true means result
     * holds the new code.
     */
    protected boolean decodeFormatA(ScanRunTracker runs, int leftGuardStart, int rightGuardStart) {

        this.sparseScan = false;

        int runCursor = leftGuardStart + 3;

        this.averageWidth(runs, leftGuardStart);
        this.averageWidth(runs, rightGuardStart);
        this.sumWidths(runs, runCursor, rightGuardStart);

        int guardWidth1 = runs.runSegments[leftGuardStart].width;
        int guardWidth2 = runs.runSegments[leftGuardStart + 1].width;
        int guardWidth3 = runs.runSegments[leftGuardStart + 2].width;

        // Module width estimates for light and dark runs, taken from the start guard.
        float widthAverage = ((float) guardWidth1 + (float) guardWidth2 + (float) guardWidth3) / 3f;
        // Guard widths 2, 3 and 2 give a light estimate of (2.33 + 3) / 2 = 2.67 and a dark
        // estimate of (2 + 2) / 2 = 2.
        widthAverage += (float) guardWidth2;
        widthAverage /= 2f;

        float widthMin = (float) guardWidth1 + (float) guardWidth3;
        widthMin /= 2f;

        float previousSum = 0f;

        for (int digitIndex = 0; digitIndex < 6; digitIndex++) {

            // Get next digit.
            UpcEanDecoder.DigitEntry entry = this.digitBuffer[digitIndex];

            // All four runs of the digit must lie before the end guard index.
            if (runCursor + 3 >= rightGuardStart) {
                return false;
            }

            int kind1 = runs.runSegments[runCursor].kind;
            int kind2 = runs.runSegments[runCursor + 1].kind;
            int kind3 = runs.runSegments[runCursor + 2].kind;
            int kind4 = runs.runSegments[runCursor + 3].kind;

            // Digit must start with a light run and end with a dark run.
            if (kind1 != 1) {
                return false;
            }

            if (kind4 != 2) {
                return false;
            }

            float width1 = runs.runSegments[runCursor].width;
            float width2 = runs.runSegments[runCursor + 1].width;
            float width3 = runs.runSegments[runCursor + 2].width;
            float width4 = runs.runSegments[runCursor + 3].width;

            float sum = width1 + width2 + width3 + width4;

            float moduleAverage = (widthAverage + widthMin) / 2f;
            float maxWidth = moduleAverage * 7f;
            // Only the first digit, measured with guard-based estimates alone, gets the wider 2.45
            // limit.
            float maxModuleError = digitIndex == 0 ? 2.45f : 2.1f;
            float minWidth;

            // With estimates 2.67 and 2, the module average is 2.33, below 5. maxWidth is 16.33
            // and smallFactor 0.093, so the four runs must total at least 9.92, and at most 17.86
            // × 2.45 = 43.75 for the first digit or 17.86 × 2.1 = 37.5 for later ones.
            if (moduleAverage < 5f) {
                this.sparseScan = true;
                float smallFactor = moduleAverage * 0.04f;
                minWidth = (smallFactor + 0.8f) * maxWidth * 0.68f;
                maxWidth *= smallFactor + 1f;
            } else {
                minWidth = maxWidth * 0.68f;
            }

            if (sum < minWidth || sum > maxWidth * maxModuleError) {
                return false;
            }

            // Digit width must stay close to the previous digit.
            if (previousSum > 1f && (previousSum > 1.37f * sum || sum < previousSum * 0.70)) {
                // Taken when the digit is narrower than previousSum / 1.37, about 0.73 of the
                // previous digit: a previous width of 14 and a sum of 10 fail because 14 > 13.7.
                // previousSum starts at 0, so the first digit skips this test.
                return false;
            }

            // The module width if the digit spreads its seven modules evenly; used only when the
            // first count exceeds seven.
            float moduleWidth = sum / 7f;

            // Light runs are divided by the light estimate and dark runs by the dark one,
            // truncating; a run thinner than one estimate still counts as one module.
            int modules1 = (int) (width1 / widthAverage);
            int modules2 = (int) (width2 / widthMin);
            int modules3 = (int) (width3 / widthAverage);
            int modules4 = (int) (width4 / widthMin);

            if (modules1 == 0) {
                modules1 = 1;
            }
            if (modules2 == 0) {
                modules2 = 1;
            }
            if (modules3 == 0) {
                modules3 = 1;
            }
            if (modules4 == 0) {
                modules4 = 1;
            }

            // A four-module run beside a wider run is taken as three modules.
            if (modules1 == 4 && (modules2 > 1 || modules3 > 1 || modules4 > 1)) {
                // A 4 beside any run of 2 or more already makes at least 4 + 2 + 1 + 1 = 8
                // modules, which no table row has.
                modules1 = 3;
            }
            if (modules2 == 4 && (modules1 > 1 || modules3 > 1 || modules4 > 1)) {
                modules2 = 3;
            }
            if (modules3 == 4 && (modules1 > 1 || modules2 > 1 || modules4 > 1)) {
                modules3 = 3;
            }
            if (modules4 == 4 && (modules1 > 1 || modules2 > 1 || modules3 > 1)) {
                modules4 = 3;
            }

            // No table run is wider than four modules, so a count of 5 is cut to 4; larger counts
            // push the total over seven.
            if (modules1 == 5) {
                modules1 = 4;
            }
            if (modules2 == 5) {
                modules2 = 4;
            }
            if (modules3 == 5) {
                modules3 = 4;
            }
            if (modules4 == 5) {
                modules4 = 4;
            }

            int moduleSum = modules1 + modules2 + modules3 + modules4;

            // Example: runs 6, 2, 6, 2 with both estimates 2 count 3 + 1 + 3 + 1 = 8. With
            // moduleWidth 16 / 7 = 2.29 they count 2 + 1 + 2 + 1 = 6, and both estimates become
            // 2.29 for the fill-up below.
            if (moduleSum > 7) {

                // Too many modules: measure again with the module width of this digit.
                modules1 = (int) (width1 / moduleWidth);
                modules2 = (int) (width2 / moduleWidth);
                modules3 = (int) (width3 / moduleWidth);
                modules4 = (int) (width4 / moduleWidth);

                if (modules1 == 0) {
                    modules1 = 1;
                }
                if (modules2 == 0) {
                    modules2 = 1;
                }
                if (modules3 == 0) {
                    modules3 = 1;
                }
                if (modules4 == 0) {
                    modules4 = 1;
                }

                if (modules1 == 4 && (modules2 > 1 || modules3 > 1 || modules4 > 1)) {
                    modules1 = 3;
                }
                if (modules2 == 4 && (modules1 > 1 || modules3 > 1 || modules4 > 1)) {
                    modules2 = 3;
                }
                if (modules3 == 4 && (modules1 > 1 || modules2 > 1 || modules4 > 1)) {
                    modules3 = 3;
                }
                if (modules4 == 4 && (modules1 > 1 || modules2 > 1 || modules3 > 1)) {
                    modules4 = 3;
                }

                if (modules1 == 5) {
                    modules1 = 4;
                }
                if (modules2 == 5) {
                    modules2 = 4;
                }
                if (modules3 == 5) {
                    modules3 = 4;
                }
                if (modules4 == 5) {
                    modules4 = 4;
                }

                moduleSum = modules1 + modules2 + modules3 + modules4;

                if (moduleSum > 7) {
                    return false;
                }

                widthAverage = moduleWidth;
                widthMin = widthAverage;
            }

            // Add modules to the widest run until the digit has seven modules.
            while (moduleSum < 7) {
                // Each ratio tells how well the run would fill one more module. The highest ratio
                // wins, ties go to the earlier run, and a best ratio under 0.6 aborts. Runs 5, 4,
                // 2, 3 with both estimates 2 count 2 + 2 + 1 + 1 = 6, and their ratios are 0.83,
                // 0.67, 0.50 and 0.75. The first run gains a module, giving 3, 2, 1, 1, the
                // pattern 0001101 of leftPattern0, digit 0.
                float ratio1 = width1 / ((modules1 + 1) * widthAverage);
                float ratio2 = width2 / ((modules2 + 1) * widthMin);
                float ratio3 = width3 / ((modules3 + 1) * widthAverage);
                float ratio4 = width4 / ((modules4 + 1) * widthMin);

                if (ratio1 >= ratio2 && ratio1 >= ratio3 && ratio1 >= ratio4) {
                    moduleSum++;
                    if (ratio1 < 0.6) {
                        return false;
                    }
                    modules1++;
                } else if (ratio2 >= ratio1 && ratio2 >= ratio3 && ratio2 >= ratio4) {
                    moduleSum++;
                    if (ratio2 < 0.6) {
                        return false;
                    }
                    modules2++;
                } else if (ratio3 >= ratio1 && ratio3 >= ratio2 && ratio3 >= ratio4) {
                    moduleSum++;
                    if (ratio3 < 0.6) {
                        return false;
                    }
                    modules3++;
                } else {
                    // With real numbers one ratio is always highest, so this exit is taken only
                    // when a comparison fails outright, as with a NaN ratio.
                    if (!(ratio4 >= ratio1) || !(ratio4 >= ratio2) || !(ratio4 >= ratio3)) {
                        return false;
                    }
                    moduleSum++;
                    if (ratio4 < 0.6) {
                        return false;
                    }
                    modules4++;
                }
            }

            // Refine the module widths from this digit.
            widthAverage = (width1 + width3) / (modules1 + modules3);
            // After the example above, light runs 5 and 2 over 4 modules give 1.75, and dark runs
            // 4 and 3 over 3 modules give 2.33.
            widthMin = (width2 + width4) / (modules2 + modules4);

            // The module counts now total exactly seven, so the four fills write pattern indices 0
            // to 6 with no gap and no overflow; light maps to 0 and dark to 1, as in the tables.
            int value1 = kind1 == 1 ? 0 : 1;
            for (int index = 0; index < modules1; index++) {
                entry.pattern[index] = value1;
            }

            int value2 = kind2 == 1 ? 0 : 1;
            for (int index = 0; index < modules2; index++) {
                entry.pattern[modules1 + index] = value2;
            }

            int value3 = kind3 == 1 ? 0 : 1;
            for (int index = 0; index < modules3; index++) {
                entry.pattern[modules1 + modules2 + index] = value3;
            }

            int value4 = kind4 == 1 ? 0 : 1;
            for (int index = 0; index < modules4; index++) {
                entry.pattern[modules1 + modules2 + modules3 + index] = value4;
            }

            boolean found = this.matchLeftTable(entry);
            if (!found) {
                this.codeComplete = true;
                return false;
            }

            this.codeComplete = true;

            runCursor += 4;

            // After the sixth digit the cursor is at start + 27, three runs short of the end guard
            // index, so this exit is taken only when the guard lies closer than that.
            if (runCursor >= rightGuardStart) {
                this.codeComplete = false;
                return false;
            }

            previousSum = sum;
        }

        this.codeComplete = true;

        // The end guard occupies runCursor to runCursor + 5, and its last three runs are the
        // dark-light-dark triple findGuardStart located, so this test demands rightGuardStart =
        // runCursor + 3.
        if (runCursor + 5 != rightGuardStart + 2) {
            return false;
        }

        // End guard alternates light and dark runs, starting with light.
        int endKind1 = runs.runSegments[runCursor].kind;
        int endKind2 = runs.runSegments[runCursor + 1].kind;
        int endKind3 = runs.runSegments[runCursor + 2].kind;
        int endKind4 = runs.runSegments[runCursor + 3].kind;
        int endKind5 = runs.runSegments[runCursor + 4].kind;
        int endKind6 = runs.runSegments[runCursor + 5].kind;

        if (endKind1 != 1 || endKind2 != 2 || endKind3 != 1 || endKind4 != 2
                || endKind5 != 1 || endKind6 != 2) {
            return false;
        }

        float endWidth1 = runs.runSegments[runCursor].width;
        float endWidth2 = runs.runSegments[runCursor + 1].width;
        float endWidth3 = runs.runSegments[runCursor + 2].width;
        float endWidth4 = runs.runSegments[runCursor + 3].width;
        float endWidth5 = runs.runSegments[runCursor + 4].width;
        float endWidth6 = runs.runSegments[runCursor + 5].width;

        // The last dark run is left out of this sum and is checked only against the first dark run
        // below.
        float sum = endWidth1 + endWidth2 + endWidth3 + endWidth4 + endWidth5;

        float moduleAverage = (widthAverage + widthMin) / 2f;
        float guardSum = moduleAverage * 5f;
        float minGuardSum;
        float maxModuleError;

        // With a module average of 2, guardSum is 10 and smallFactor 0.12, giving a minimum of
        // 0.82 × 10 × 0.68 = 5.58 and a maximum of 11.2 × 1.95 = 21.84. At 5 or more, the range is
        // 0.65 to 2.1 times five module averages.
        if (moduleAverage < 5f) {
            this.sparseScan = true;
            float smallFactor = moduleAverage * 0.06f;
            minGuardSum = (0.7f + smallFactor) * guardSum * 0.68f;
            guardSum *= smallFactor + 1f;
            maxModuleError = 1.95f;
        } else {
            minGuardSum = 0.65f * guardSum;
            maxModuleError = 2.1f;
        }

        if (sum < minGuardSum) {
            return false;
        }

        if (sum > guardSum * maxModuleError) {
            return false;
        }

        // The second and third dark runs of the end guard must each be within a factor of two of
        // the first: a first dark run of 3 allows up to 6, and a later one of 1 fails because 3 >
        // 2.
        float maxSpace = endWidth2 * 2f;

        if (endWidth4 > maxSpace) {
            return false;
        }

        if (endWidth2 > endWidth4 * 2f) {
            return false;
        }

        if (endWidth6 > maxSpace) {
            return false;
        }

        if (endWidth2 > endWidth6 * 2f) {
            return false;
        }

        // Offsets are stored before the check digit and checksum tests, so they can name a pair
        // whose decode then fails.
        this.startOffset = leftGuardStart;
        this.endOffset = rightGuardStart;

        // computeFirstDigit needs the parity flags just written by matchLeftTable; verifyChecksum
        // needs firstDigit and checkDigit from it, and buildResult needs all three.
        this.computeFirstDigit();

        if (this.checkDigit < 0) {
            return false;
        }

        boolean valid = this.verifyChecksum();

        if (!valid) {
            return false;
        }

        this.buildResult();
        return true;
    }

    /**
     * Checks whether runs start + 3 to start + 5 are light, dark, light, with the dark run within
     * getErrorFactor of the first bar and both light runs within it of the first gap. A bar of 2
     * gives a factor of 0.47, so a dark run of 1 fails, while one of 4 passes, up to 4.26.
     */
    protected boolean isGuardPattern(ScanRunTracker runs, int leftGuardStart, int rightGuardStart) {

        int kind4 = runs.runSegments[leftGuardStart + 3].kind;
        int kind5 = runs.runSegments[leftGuardStart + 4].kind;
        int kind6 = runs.runSegments[leftGuardStart + 5].kind;

        int width1 = runs.runSegments[leftGuardStart].width;
        int width2 = runs.runSegments[leftGuardStart + 1].width;
        int width3 = runs.runSegments[leftGuardStart + 2].width;
        int width4 = runs.runSegments[leftGuardStart + 3].width;
        int width5 = runs.runSegments[leftGuardStart + 4].width;
        int width6 = runs.runSegments[leftGuardStart + 5].width;

        if (kind4 != 1) {
            return false;
        }

        if (kind6 != 1) {
            return false;
        }

        if (kind5 != 2) {
            return false;
        }

        float error = this.getErrorFactor(width1);

        float factorTolerance = 1f / error;

        if (width5 < width1 * error) {
            return false;
        }

        if (width5 > width1 * factorTolerance) {
            return false;
        }

        float minWidth = error * width2;
        float maxWidth = width2 * factorTolerance;

        if (width4 < minWidth) {
            return false;
        }

        if (width4 > maxWidth) {
            return false;
        }

        if (width6 < minWidth) {
            return false;
        }

        return !(width6 > maxWidth);
    }

    /**
     * Returns the smaller of the two guard run indices; getEndIndex returns the larger.
     */
    @Override
    public int getStartIndex() {
        if (this.endOffset < this.startOffset) {
            return this.endOffset;
        } else {
            return this.startOffset;
        }
    }

    /**
     * Reads from a six-run guard: six digits of dark, light, dark, light runs follow it, matched
     * against rightEntries, and they must end exactly at the three-run guard at rightGuardStart.
     * It repeats isGuardPattern's run tests itself. Digits are measured as in decodeFormatA, but
     * with 0.65 instead of 0.68 as the lower width factor and a two-sided neighbour check. Digits
     * come out last first and are reversed before parity and checksum are evaluated.
     */
    protected boolean decodeFormatB(ScanRunTracker runs, int leftGuardStart, int rightGuardStart) {

        this.sparseScan = false;

        int runCursor = leftGuardStart + 6;

        this.averageWidth(runs, leftGuardStart);
        this.averageWidth(runs, rightGuardStart);

        float guardWidth1 = runs.runSegments[leftGuardStart].width;
        float guardWidth2 = runs.runSegments[leftGuardStart + 1].width;
        float guardWidth3 = runs.runSegments[leftGuardStart + 2].width;
        float guardWidth4 = runs.runSegments[leftGuardStart + 3].width;
        float guardWidth5 = runs.runSegments[leftGuardStart + 4].width;
        float guardWidth6 = runs.runSegments[leftGuardStart + 5].width;

        if (runs.runSegments[leftGuardStart + 3].kind != 1) {
            return false;
        }

        if (runs.runSegments[leftGuardStart + 5].kind != 1) {
            return false;
        }

        if (runs.runSegments[leftGuardStart + 4].kind != 2) {
            return false;
        }

        float error = this.getErrorFactor(guardWidth1);

        float factorTolerance = 1f / error;

        if (guardWidth5 < guardWidth1 * error) {
            return false;
        }

        if (guardWidth5 > guardWidth1 * factorTolerance) {
            return false;
        }

        float minWidth = error * guardWidth2;

        if (guardWidth4 < minWidth) {
            return false;
        }

        float maxWidth = factorTolerance * guardWidth2;

        if (guardWidth4 > maxWidth) {
            return false;
        }

        if (guardWidth6 < minWidth) {
            return false;
        }

        if (guardWidth6 > maxWidth) {
            return false;
        }

        // Module width estimates for dark and light runs, taken from the guard.
        float widthAverage = guardWidth1 + guardWidth3;
        // Dark runs come first here, so widthAverage is the mean of guard bars 1 and 3 and
        // widthMin is the gap between them: widths 2, 3 and 2 give 2 and 3.
        widthAverage /= 2f;

        float widthMin = guardWidth2;

        float previousSum = 0f;

        for (int digitIndex = 0; digitIndex < 6; digitIndex++) {

            // Get next digit.
            UpcEanDecoder.DigitEntry entry = this.digitBuffer[digitIndex];

            if (runCursor + 3 >= rightGuardStart) {
                return false;
            }

            int kind1 = runs.runSegments[runCursor].kind;
            int kind2 = runs.runSegments[runCursor + 1].kind;
            int kind3 = runs.runSegments[runCursor + 2].kind;
            int kind4 = runs.runSegments[runCursor + 3].kind;

            // Digit must start with a dark run and end with a light run.
            if (kind1 != 2) {
                return false;
            }

            if (kind4 != 1) {
                return false;
            }

            float width1 = runs.runSegments[runCursor].width;
            float width2 = runs.runSegments[runCursor + 1].width;
            float width3 = runs.runSegments[runCursor + 2].width;
            float width4 = runs.runSegments[runCursor + 3].width;

            float sum = width1 + width2 + width3 + width4;

            float moduleAverage = (widthMin + widthAverage) / 2f;
            float maxDigitWidth = moduleAverage * 7f;
            float maxModuleError = digitIndex == 0 ? 2.45f : 2.1f;
            float minDigitWidth;

            if (moduleAverage < 5f) {
                this.sparseScan = true;
                float smallFactor = moduleAverage * 0.04f;
                // A module average of 2.5 gives maxDigitWidth 17.5 and smallFactor 0.1, so the
                // minimum is 0.9 × 17.5 × 0.65 = 10.24 and the maximum is 19.25 times 2.45 or 2.1.
                minDigitWidth = (smallFactor + 0.8f) * maxDigitWidth * 0.65f;
                maxDigitWidth *= smallFactor + 1f;
            } else {
                minDigitWidth = maxDigitWidth * 0.65f;
            }

            if (sum < minDigitWidth || sum > maxDigitWidth * maxModuleError) {
                return false;
            }

            // Digit width must stay close to the previous digit.
            if (previousSum > 1f && (sum > 1.4f * previousSum || sum < previousSum * 0.70)) {
                // Bounds both sides: a previous width of 14 accepts sums from 9.8 up to 19.6.
                return false;
            }

            int modules1 = (int) (width1 / widthAverage);
            int modules2 = (int) (width2 / widthMin);
            int modules3 = (int) (width3 / widthAverage);
            int modules4 = (int) (width4 / widthMin);

            if (modules1 == 0) {
                modules1 = 1;
            }
            if (modules2 == 0) {
                modules2 = 1;
            }
            if (modules3 == 0) {
                modules3 = 1;
            }
            if (modules4 == 0) {
                modules4 = 1;
            }

            // A four-module run beside a wider run is taken as three modules.
            if (modules1 == 4 && (modules2 > 1 || modules3 > 1 || modules4 > 1)) {
                modules1 = 3;
            }
            if (modules2 == 4 && (modules1 > 1 || modules3 > 1 || modules4 > 1)) {
                modules2 = 3;
            }
            if (modules3 == 4 && (modules1 > 1 || modules2 > 1 || modules4 > 1)) {
                modules3 = 3;
            }
            if (modules4 == 4 && (modules1 > 1 || modules2 > 1 || modules3 > 1)) {
                modules4 = 3;
            }

            if (modules1 == 5) {
                modules1 = 4;
            }
            if (modules2 == 5) {
                modules2 = 4;
            }
            if (modules3 == 5) {
                modules3 = 4;
            }
            if (modules4 == 5) {
                modules4 = 4;
            }

            int moduleSum = modules1 + modules2 + modules3 + modules4;

            if (moduleSum > 7) {

                // Too many modules: measure again with the module width of this digit.
                widthMin = sum / 7f;

                // widthMin is overwritten with sum / 7 before the recount and copied to
                // widthAverage after it, so both estimates end up equal.
                modules1 = (int) (width1 / widthMin);
                modules2 = (int) (width2 / widthMin);
                modules3 = (int) (width3 / widthMin);
                modules4 = (int) (width4 / widthMin);

                if (modules1 == 0) {
                    modules1 = 1;
                }
                if (modules2 == 0) {
                    modules2 = 1;
                }
                if (modules3 == 0) {
                    modules3 = 1;
                }
                if (modules4 == 0) {
                    modules4 = 1;
                }

                if (modules1 == 4 && (modules2 > 1 || modules3 > 1 || modules4 > 1)) {
                    modules1 = 3;
                }
                if (modules2 == 4 && (modules1 > 1 || modules3 > 1 || modules4 > 1)) {
                    modules2 = 3;
                }
                if (modules3 == 4 && (modules1 > 1 || modules2 > 1 || modules4 > 1)) {
                    modules3 = 3;
                }
                if (modules4 == 4 && (modules1 > 1 || modules2 > 1 || modules3 > 1)) {
                    modules4 = 3;
                }

                if (modules1 == 5) {
                    modules1 = 4;
                }
                if (modules2 == 5) {
                    modules2 = 4;
                }
                if (modules3 == 5) {
                    modules3 = 4;
                }
                if (modules4 == 5) {
                    modules4 = 4;
                }

                moduleSum = modules1 + modules2 + modules3 + modules4;

                if (moduleSum > 7) {
                    return false;
                }

                widthAverage = widthMin;
            }

            // Add modules to the widest run until the digit has seven modules.
            while (moduleSum < 7) {
                float ratio1 = width1 / ((modules1 + 1) * widthAverage);
                float ratio2 = width2 / ((modules2 + 1) * widthMin);
                float ratio3 = width3 / ((modules3 + 1) * widthAverage);
                float ratio4 = width4 / ((modules4 + 1) * widthMin);

                if (ratio1 >= ratio2 && ratio1 >= ratio3 && ratio1 >= ratio4) {
                    moduleSum++;
                    if (ratio1 < 0.6) {
                        return false;
                    }
                    modules1++;
                } else if (ratio2 >= ratio1 && ratio2 >= ratio3 && ratio2 >= ratio4) {
                    moduleSum++;
                    if (ratio2 < 0.6) {
                        return false;
                    }
                    modules2++;
                } else if (ratio3 >= ratio1 && ratio3 >= ratio2 && ratio3 >= ratio4) {
                    moduleSum++;
                    if (ratio3 < 0.6) {
                        return false;
                    }
                    modules3++;
                } else {
                    if (!(ratio4 >= ratio1) || !(ratio4 >= ratio2) || !(ratio4 >= ratio3)) {
                        return false;
                    }
                    moduleSum++;
                    if (ratio4 < 0.6) {
                        return false;
                    }
                    modules4++;
                }
            }

            // Refine the module widths from this digit.
            widthAverage = (width1 + width3) / (modules1 + modules3);
            widthMin = (width2 + width4) / (modules2 + modules4);

            int value1 = kind1 == 1 ? 0 : 1;
            for (int index = 0; index < modules1; index++) {
                entry.pattern[index] = value1;
            }

            int value2 = kind2 == 1 ? 0 : 1;
            for (int index = 0; index < modules2; index++) {
                entry.pattern[modules1 + index] = value2;
            }

            int value3 = kind3 == 1 ? 0 : 1;
            for (int index = 0; index < modules3; index++) {
                entry.pattern[modules1 + modules2 + index] = value3;
            }

            int value4 = kind4 == 1 ? 0 : 1;
            for (int index = 0; index < modules4; index++) {
                entry.pattern[modules1 + modules2 + modules3 + index] = value4;
            }

            // A pattern absent from rightEntries ends the attempt; codeComplete is not changed
            // here.
            boolean found = this.matchRightTable(entry);
            if (!found) {
                return false;
            }

            runCursor += 4;
            previousSum = sum;
        }

        // Six digits of four runs move the cursor from start + 6 to start + 30, which must be
        // exactly the end guard index.
        if (runCursor != rightGuardStart) {
            return false;
        }

        // Scanned in reverse: restore the digit order.
        for (int digitIndex = 0; digitIndex < 3; digitIndex++) {

            // Swaps slots 0 and 5, 1 and 4, 2 and 3; each digit's pattern was already resolved
            // through the mirrored table, so only the order changes.
            UpcEanDecoder.DigitEntry temp = this.digitBuffer[digitIndex];
            this.digitBuffer[digitIndex] = this.digitBuffer[5 - digitIndex];
            this.digitBuffer[5 - digitIndex] = temp;

        }

        // The reversal must come first, because computeFirstDigit reads parity by slot position.
        this.computeFirstDigit();
        this.startOffset = leftGuardStart;
        this.endOffset = rightGuardStart;

        if (this.checkDigit < 0) {
            return false;
        }

        boolean valid = this.verifyChecksum();
        if (!valid) {
            return false;
        }

        this.buildResult();
        return true;
    }

    @Override
    public int getEndIndex() {
        if (this.endOffset < this.startOffset) {
            return this.startOffset;
        } else {
            return this.endOffset;
        }
    }

    @Override
    public boolean endsGroup() {
        return true;
    }

    /**
     * Allocates the six slots that both format methods fill by index 0 to 5 and that
     * buildCheckData, computeFirstDigit and buildResult read.
     */
    protected void initTables() {
        this.digitBuffer = new UpcEanDecoder.DigitEntry[6];

        for (int index = 0; index < 6; index++) {
            this.digitBuffer[index] = new UpcEanDecoder.DigitEntry();
        }
    }

    /**
     * Default for scaleFactor; 45 equals the 3 + 42 guard averages isValidSpan uses for the code
     * body.
     */
    protected int getDefaultScale() {
        return 45;
    }

    /**
     * One digit's seven-module pattern with its value and parity flag; serves both as a table row
     * and as a digitBuffer slot filled during decoding.
     */
    static class DigitEntry {

        public int digit = -1;

        public int[] pattern = new int[7];

        public boolean oddParity = true;

        public DigitEntry() {
        }

        /**
         * Copies exactly seven values, so each row holds its own array; a source shorter than
         * seven throws ArrayIndexOutOfBoundsException.
         */
        public DigitEntry(int digit, int[] pattern, boolean odd) {

            this.digit = digit;
            this.oddParity = odd;

            for (int valueIndex = 0; valueIndex < 7; valueIndex++) {
                this.pattern[valueIndex] = pattern[valueIndex];
            }
        }

        /**
         * Compares the seven modules only; digit and parity are ignored, so a slot matches a table
         * row on pattern alone.
         */
        public boolean matches(UpcEanDecoder.DigitEntry entry) {

            for (int digitIndex = 0; digitIndex < 7; digitIndex++) {

                if (this.pattern[digitIndex] != entry.pattern[digitIndex]) {
                    return false;
                }
            }

            return true;
        }
    }

    // Expands the six digits to the twelve-digit layout used for the checksum.
    protected void buildCheckData() {

        // The last data digit decides where the other five go. Digits 1, 2, 3, 4, 5, 0 with first
        // digit 0 and check digit c become 0,1,2,0,0,0,0,0,3,4,5,c. With a last digit of 3, three
        // digits come before five zeros; with 4, four digits come before five zeros. With 5 to 9,
        // five digits come before four zeros, followed by the last digit itself.
        switch (this.digitBuffer[5].digit) {
            case 0:
            case 1:
            case 2:
                this.checkData[0] = this.firstDigit;
                this.checkData[1] = this.digitBuffer[0].digit;
                this.checkData[2] = this.digitBuffer[1].digit;
                this.checkData[3] = this.digitBuffer[5].digit;
                this.checkData[4] = 0;
                this.checkData[5] = 0;
                this.checkData[6] = 0;
                this.checkData[7] = 0;
                this.checkData[8] = this.digitBuffer[2].digit;
                this.checkData[9] = this.digitBuffer[3].digit;
                this.checkData[10] = this.digitBuffer[4].digit;
                this.checkData[11] = this.checkDigit;
                break;

            case 3:
                this.checkData[0] = this.firstDigit;
                this.checkData[1] = this.digitBuffer[0].digit;
                this.checkData[2] = this.digitBuffer[1].digit;
                this.checkData[3] = this.digitBuffer[2].digit;
                this.checkData[4] = 0;
                this.checkData[5] = 0;
                this.checkData[6] = 0;
                this.checkData[7] = 0;
                this.checkData[8] = 0;
                this.checkData[9] = this.digitBuffer[3].digit;
                this.checkData[10] = this.digitBuffer[4].digit;
                this.checkData[11] = this.checkDigit;
                break;

            case 4:
                this.checkData[0] = this.firstDigit;
                this.checkData[1] = this.digitBuffer[0].digit;
                this.checkData[2] = this.digitBuffer[1].digit;
                this.checkData[3] = this.digitBuffer[2].digit;
                this.checkData[4] = this.digitBuffer[3].digit;
                this.checkData[5] = 0;
                this.checkData[6] = 0;
                this.checkData[7] = 0;
                this.checkData[8] = 0;
                this.checkData[9] = 0;
                this.checkData[10] = this.digitBuffer[4].digit;
                this.checkData[11] = this.checkDigit;
                break;

            default:
                this.checkData[0] = this.firstDigit;
                this.checkData[1] = this.digitBuffer[0].digit;
                this.checkData[2] = this.digitBuffer[1].digit;
                this.checkData[3] = this.digitBuffer[2].digit;
                this.checkData[4] = this.digitBuffer[3].digit;
                this.checkData[5] = this.digitBuffer[4].digit;
                this.checkData[6] = 0;
                this.checkData[7] = 0;
                this.checkData[8] = 0;
                this.checkData[9] = 0;
                this.checkData[10] = this.digitBuffer[5].digit;
                this.checkData[11] = this.checkDigit;
                break;
        }
    }

    /**
     * Computes the weighted sum and compares its complement modulo 10 with checkDigit. For
     * 0,1,2,0,0,0,0,0,3,4,5 the digits weighted 3 are 0 + 2 + 0 + 0 + 3 + 5 = 10, giving 30, and
     * the others are 1 + 0 + 0 + 0 + 4 = 5. 35 leaves 5, and 10 − 5 = 5 must equal checkDigit.
     */
    protected boolean verifyChecksum() {

        int evenSum = 0;
        int oddSum = 0;
        int evenOdd = 1;

        // checkData is rebuilt on every call from the current digitBuffer, firstDigit and
        // checkDigit.
        this.buildCheckData();

        // Walks indices 10 down to 1, so indices 10, 8, …, 2 go to oddSum, which is weighted 3,
        // and the odd indices go to evenSum. Index 0, the first digit, is added to oddSum after
        // the loop. Index 11 holds the check digit itself and is left out.
        for (int checkIndex = this.checkData.length - 2; checkIndex >= 1; checkIndex--) {
            int value = this.checkData[checkIndex];

            if (evenOdd % 2 == 0) {
                evenSum += value;
            } else {
                oddSum += value;
            }

            evenOdd++;
        }

        if (evenOdd % 2 == 0) {
            evenSum += this.firstDigit;
        } else {
            oddSum += this.firstDigit;
        }

        oddSum *= 3;

        int checksum = (oddSum + evenSum) % 10;
        // The second modulo turns a sum ending in 0 into check digit 0 rather than 10.
        checksum = 10 - checksum;
        checksum = checksum % 10;

        return checksum == this.checkDigit;
    }

    /**
     * The result is firstDigit, the six data digits in slot order, then checkDigit; the checksum
     * example above gives 01234505.
     */
    protected void buildResult() {

        StringBuilder buf = new StringBuilder();
        buf.append(this.firstDigit);

        for (int index = 0; index < 6; index++) {
            buf.append(this.digitBuffer[index].digit);
        }

        buf.append(this.checkDigit);
        this.result = buf.toString();
    }

    // The first digit and the check digit are encoded in the parity pattern of the six digits.
    protected void computeFirstDigit() {
        // Reset first, so an unmatched parity pattern leaves checkDigit at -1 rather than a value
        // from an earlier attempt.
        this.firstDigit = 0;
        this.checkDigit = -1;

        // True here means even parity. Every accepted pattern below starts with an even digit and
        // has exactly three even digits.
        boolean parity0 = !this.digitBuffer[0].oddParity;
        boolean parity1 = !this.digitBuffer[1].oddParity;
        boolean parity2 = !this.digitBuffer[2].oddParity;
        boolean parity3 = !this.digitBuffer[3].oddParity;
        boolean parity4 = !this.digitBuffer[4].oddParity;
        boolean parity5 = !this.digitBuffer[5].oddParity;

        // First digit is a one.
        if (parity0 == false) {
            // An odd first digit means the whole pattern is inverted: oddParity flags true, true,
            // true, false, false, false become even, even, even, odd, odd, odd after the flip,
            // giving first digit 1 and check digit 0.
            this.firstDigit = 1;
            parity0 = !parity0;
            parity1 = !parity1;
            parity2 = !parity2;
            parity3 = !parity3;
            parity4 = !parity4;
            parity5 = !parity5;
        }

        // Ten patterns, one per check digit; anything else, such as all six digits of one parity,
        // leaves checkDigit at -1.
        if (parity0 == true && parity1 == true && parity2 == true && parity3 == false && parity4 == false && parity5 == false) {
            this.checkDigit = 0;
            return;
        }

        if (parity0 == true && parity1 == true && parity2 == false && parity3 == true && parity4 == false && parity5 == false) {
            this.checkDigit = 1;
            return;
        }

        if (parity0 == true && parity1 == true && parity2 == false && parity3 == false && parity4 == true && parity5 == false) {
            this.checkDigit = 2;
            return;
        }

        if (parity0 == true && parity1 == true && parity2 == false && parity3 == false && parity4 == false && parity5 == true) {
            this.checkDigit = 3;
            return;
        }

        if (parity0 == true && parity1 == false && parity2 == true && parity3 == true && parity4 == false && parity5 == false) {
            this.checkDigit = 4;
            return;
        }

        if (parity0 == true && parity1 == false && parity2 == false && parity3 == true && parity4 == true && parity5 == false) {
            this.checkDigit = 5;
            return;
        }

        if (parity0 == true && parity1 == false && parity2 == false && parity3 == false && parity4 == true && parity5 == true) {
            this.checkDigit = 6;
        } else if (parity0 == true && parity1 == false && parity2 == true && parity3 == false && parity4 == true && parity5 == false) {
            this.checkDigit = 7;
        } else if (parity0 == true && parity1 == false && parity2 == true && parity3 == false && parity4 == false && parity5 == true) {
            this.checkDigit = 8;
        } else if (parity0 == true && parity1 == false && parity2 == false && parity3 == true && parity4 == false && parity5 == true) {
            this.checkDigit = 9;
        }

    }

}
