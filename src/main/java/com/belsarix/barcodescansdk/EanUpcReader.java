/*
 * Decodes a 13-digit EAN or 12-digit UPC-A symbol from the alternating run widths held in a
 * ScanRunTracker, where kind 1 runs become 0 and other runs become 1 in each 7-value module
 * pattern. decode looks for a start guard, then for a closing kind 2, kind 1, kind 2 candidate
 * roughly 89 guard-module widths further on. It screens each pair with checkCenterGuard and passes
 * the survivors to decodeDigits. decodeDigits splits the 53 runs between the guards into six 4-run
 * digits, a 5-run middle guard and six more 4-run digits, then matches each digit against the
 * pattern tables, derives the leading digit from left-half parity, tests the check digit and
 * builds the result string. Status flags, offsets, digit slots and the result are instance fields
 * that each decode call rewrites and the getters read back afterwards.
 */
package com.belsarix.barcodescansdk;

public class EanUpcReader extends DefaultScanOptions {

    /**
     * Odd-parity left-half digit patterns: seven modules each, 0 for a kind 1 module and 1 for a
     * kind 2 module, the same coding decodeDigits writes into Digit.pattern. Every one begins with
     * 0 and ends with 1.
     */
    private static final int[] leftOddPattern0 = {0, 0, 0, 1, 1, 0, 1};

    private static final int[] leftOddPattern1 = {0, 0, 1, 1, 0, 0, 1};

    private static final int[] leftOddPattern2 = {0, 0, 1, 0, 0, 1, 1};

    private static final int[] leftOddPattern3 = {0, 1, 1, 1, 1, 0, 1};

    private static final int[] leftOddPattern4 = {0, 1, 0, 0, 0, 1, 1};

    private static final int[] leftOddPattern5 = {0, 1, 1, 0, 0, 0, 1};

    private static final int[] leftOddPattern6 = {0, 1, 0, 1, 1, 1, 1};

    private static final int[] leftOddPattern7 = {0, 1, 1, 1, 0, 1, 1};

    private static final int[] leftOddPattern8 = {0, 1, 1, 0, 1, 1, 1};

    private static final int[] leftOddPattern9 = {0, 0, 0, 1, 0, 1, 1};

    /**
     * Even-parity left-half patterns; each is the right pattern of the same digit read in reverse
     * order, for example rightPattern1 1100110 reversed gives 0110011.
     */
    private static final int[] leftEvenPattern0 = {0, 1, 0, 0, 1, 1, 1};

    private static final int[] leftEvenPattern1 = {0, 1, 1, 0, 0, 1, 1};

    private static final int[] leftEvenPattern2 = {0, 0, 1, 1, 0, 1, 1};

    private static final int[] leftEvenPattern3 = {0, 1, 0, 0, 0, 0, 1};

    private static final int[] leftEvenPattern4 = {0, 0, 1, 1, 1, 0, 1};

    private static final int[] leftEvenPattern5 = {0, 1, 1, 1, 0, 0, 1};

    private static final int[] leftEvenPattern6 = {0, 0, 0, 0, 1, 0, 1};

    private static final int[] leftEvenPattern7 = {0, 0, 1, 0, 0, 0, 1};

    private static final int[] leftEvenPattern8 = {0, 0, 0, 1, 0, 0, 1};

    private static final int[] leftEvenPattern9 = {0, 0, 1, 0, 1, 1, 1};

    /**
     * Right-half patterns; each is the odd-parity left pattern of the same digit with every value
     * flipped, so they begin with 1 and end with 0, as decodeDigits requires of right-half runs.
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
     * The odd-parity left patterns in reverse order. When a symbol's runs arrive in the opposite
     * direction, its odd left digits appear in the right half in this form, and its even left
     * digits appear as plain right patterns.
     */
    private static final int[] reversedLeftPattern0 = {1, 0, 1, 1, 0, 0, 0};

    private static final int[] reversedLeftPattern1 = {1, 0, 0, 1, 1, 0, 0};

    private static final int[] reversedLeftPattern2 = {1, 1, 0, 0, 1, 0, 0};

    private static final int[] reversedLeftPattern3 = {1, 0, 1, 1, 1, 1, 0};

    private static final int[] reversedLeftPattern4 = {1, 1, 0, 0, 0, 1, 0};

    private static final int[] reversedLeftPattern5 = {1, 0, 0, 0, 1, 1, 0};

    private static final int[] reversedLeftPattern6 = {1, 1, 1, 1, 0, 1, 0};

    private static final int[] reversedLeftPattern7 = {1, 1, 0, 1, 1, 1, 0};

    private static final int[] reversedLeftPattern8 = {1, 1, 1, 0, 1, 1, 0};

    private static final int[] reversedLeftPattern9 = {1, 1, 0, 1, 0, 0, 0};

    /**
     * Lookup table for left-half digits: the first ten entries carry oddParity true, the last ten
     * false. findLeftDigit copies the digit and flag from the first entry whose pattern matches,
     * and getFirstDigit later reads the flags.
     */
    private Digit[] leftTable = {
            new Digit(0, leftOddPattern0, true),
            new Digit(1, leftOddPattern1, true),
            new Digit(2, leftOddPattern2, true),
            new Digit(3, leftOddPattern3, true),
            new Digit(4, leftOddPattern4, true),
            new Digit(5, leftOddPattern5, true),
            new Digit(6, leftOddPattern6, true),
            new Digit(7, leftOddPattern7, true),
            new Digit(8, leftOddPattern8, true),
            new Digit(9, leftOddPattern9, true),
            new Digit(0, leftEvenPattern0, false),
            new Digit(1, leftEvenPattern1, false),
            new Digit(2, leftEvenPattern2, false),
            new Digit(3, leftEvenPattern3, false),
            new Digit(4, leftEvenPattern4, false),
            new Digit(5, leftEvenPattern5, false),
            new Digit(6, leftEvenPattern6, false),
            new Digit(7, leftEvenPattern7, false),
            new Digit(8, leftEvenPattern8, false),
            new Digit(9, leftEvenPattern9, false)};

    /**
     * Lookup table for right-half digits. Right patterns are flagged false and reversed odd-left
     * patterns true, so after getFirstDigit swaps the halves of a reversed read, each moved digit
     * carries the parity of the left digit it came from: a reversed odd digit reports true, and a
     * reversed even digit, which reads as a right pattern, reports false.
     */
    private Digit[] rightTable = {
            new Digit(0, rightPattern0, false),
            new Digit(1, rightPattern1, false),
            new Digit(2, rightPattern2, false),
            new Digit(3, rightPattern3, false),
            new Digit(4, rightPattern4, false),
            new Digit(5, rightPattern5, false),
            new Digit(6, rightPattern6, false),
            new Digit(7, rightPattern7, false),
            new Digit(8, rightPattern8, false),
            new Digit(9, rightPattern9, false),
            new Digit(0, reversedLeftPattern0, true),
            new Digit(1, reversedLeftPattern1, true),
            new Digit(2, reversedLeftPattern2, true),
            new Digit(3, reversedLeftPattern3, true),
            new Digit(4, reversedLeftPattern4, true),
            new Digit(5, reversedLeftPattern5, true),
            new Digit(6, reversedLeftPattern6, true),
            new Digit(7, reversedLeftPattern7, true),
            new Digit(8, reversedLeftPattern8, true),
            new Digit(9, reversedLeftPattern9, true)};

    /**
     * Six reusable Digit slots per half, filled in run order by decodeDigits. getFirstDigit may
     * swap objects between the two arrays, but each array always keeps six entries, so indexes 0
     * to 5 stay valid.
     */
    private Digit[] leftHalf = null;
    private Digit[] rightHalf = null;
    /**
     * Text built by buildResult. It survives failed calls, and decode returns it only straight
     * after decodeDigits succeeds.
     */
    private String result = null;
    /**
     * Status flags cleared at the start of every decode call and reported through hasCandidate,
     * isStartFound and isComplete.
     */
    private boolean leftDecoded = false;
    private boolean startFound = false;
    private boolean centerFound = false;

    /** Factor applied to the guard's mean run width to get the expected width before the middle guard */
    private int scaleBase = 1;

    /** Min number of runs between start guard and middle guard */
    private int minStartGap = 41;

    /** Number of runs between guards (exactly) */
    private int centerGap = 53;

    public boolean compact = false;

    /** Set when the mean module width is below 5 */
    public boolean narrowModule = false;
    /**
     * Reported by getFormat and reset to 0 at the start of every decode, so a failed call reports
     * 0.
     */
    private int numberSystem = 0;

    /**
     * Run indices of the start guard and the middle guard of the last decoded result
     */
    public int startOffset = -1;
    public int endOffset = -1;

    public EanUpcReader() {
        super();

        // Allocates the twelve Digit slots before any decode can write into them.
        initTables();
        // Read once here, so whatever getScaleBase returns at construction, including from a
        // subclass override, is used for the life of the instance.
        scaleBase = getScaleBase();
    }

    /**
     * Mean width of the three runs starting at index
     */
    protected float meanElementWidth(ScanRunTracker runs, int index) {
        // The caller must keep index + 2 below segmentCount; findStartGuard only returns k with k
        // + 3 below segmentCount, so a start guard index always qualifies. Example: widths 3, 2, 3
        // give 8 / 3 ≈ 2.67.
        return ((float) runs.runSegments[index].width
                + runs.runSegments[index + 1].width
                + runs.runSegments[index + 2].width) / 3.0F;
    }

    /**
     * Finds the next middle guard candidate after skipToIdx, or -1.
     */
    protected int findMiddleGuard(int startIdx, int skipToIdx, ScanRunTracker runs, float meanWidth) {
        int max = runs.segmentCount;

        // Expected total width of the runs between the start guard and the closing candidate:
        // scaleBase modules of meanWidth each. With scaleBase 89 and meanWidth 2 this is 178, so
        // leftWidth must lie in [133.5, 275.9) for a candidate to count.
        float expectedWidth = scaleBase * meanWidth;
        float minLeftWidthRatio = 0.75F * expectedWidth;
        float maxLeftWidthRatio = expectedWidth * 1.55F;
        // Sum of the run widths passed so far
        float leftWidth = 0;

        int k;
        // leftWidth holds the summed widths of runs startIdx through k - 1, because each width is
        // added at the bottom of the iteration after the test. The bound keeps k + 3 inside the
        // runs so the three following runs can be read.
        for (k = startIdx; (k + 3) < max; k++) {
            Transition current = runs.runSegments[k];
            int width = current.width;

            // A candidate must lie past skipToIdx, which lets repeated calls move beyond a
            // rejected candidate, and at least minStartGap runs after startIdx, and it must start
            // with a kind 2 run.
            if ((k > skipToIdx) &&
                    leftWidth >= minLeftWidthRatio && leftWidth < maxLeftWidthRatio &&
                    (k - startIdx) >= minStartGap &&
                    current.kind == 2) {
                float bRatio = width;

                float minWidthRatio;
                // The tolerance depends on the first run's width. bRatio 1 gives minWidthRatio
                // 0.45; bRatio 6 gives 1 - (0.55 - 5 × 0.3 / 15) = 0.55; bRatio 15 gives 0.73;
                // above 15 it is 0.25.
                if (bRatio > 15.0F) {
                    minWidthRatio = 0.25F;
                } else {
                    minWidthRatio = 1.0F - (0.55F - (bRatio - 1.0F) * 0.3F / 15.0F);
                }
                // The second kind 2 run must lie between minWidthRatio and its inverse times the
                // first, and the kind 1 run between 0.6 × minWidthRatio and its inverse. For
                // bRatio 6 that is 3.3 to about 10.9 for the kind 2 run and 1.98 to about 18.2 for
                // the kind 1 run.
                float maxWidthRatio = 1.0F / minWidthRatio;
                float minSpaceRatio = 0.6F * minWidthRatio;
                float maxSpaceRatio = 1.0F / minSpaceRatio;

                Transition next = runs.runSegments[k + 1];
                if (next.kind == 1) {
                    float nextWidth = next.width;
                    if (nextWidth >= minSpaceRatio * bRatio && nextWidth <= maxSpaceRatio * bRatio) {
                        Transition second = runs.runSegments[k + 2];
                        if (second.kind == 2) {
                            float secondWidth = second.width;
                            if (secondWidth >= minWidthRatio * bRatio && secondWidth <= maxWidthRatio * bRatio && k > 0) {
                                // check next transition
                                Transition after = runs.runSegments[k + 3];
                                // This mirrors the start guard test: the run after the pattern
                                // must be at least 1.5 times the first kind 2 run, and the run
                                // before it may be no more than 7 times as wide.
                                if (after.kind == 1) {
                                    float maxPrevWidth = 7.0F * bRatio;
                                    if (after.width >= bRatio * 1.5) {
                                        // Check previous transition
                                        Transition previous = runs.runSegments[k - 1];
                                        if (previous.kind == 1 && previous.width <= maxPrevWidth) {
                                            // Returns the index of the candidate's first kind 2
                                            // run; decode, checkCenterGuard and decodeDigits treat
                                            // it as the end of the data runs.
                                            return k;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Added after the test, so run k's own width is not part of leftWidth while k is being
            // tested.
            leftWidth += (float) width;
        }

        // -1 when no run passes, including when startIdx + 3 already reaches segmentCount.
        return -1;

    }

    /**
     * Finds the next start guard (bar, space, bar) at or after startIndex, or -1.
     */
    protected int findStartGuard(int startIndex, ScanRunTracker runs) {
        int max = runs.segmentCount;

        int k;
        // Width tolerances match findMiddleGuard. Here the wide kind 1 run must come before the
        // pattern (at least 1.5 times the first kind 2 run), and the kind 1 run after it may be at
        // most 7 times as wide. Index 0 is never returned because the run before it is required.
        for (k = startIndex; (k + 3) < max; k++) {
            Transition current = runs.runSegments[k];

            if (current.kind == 2) {
                float bRatio = current.width;

                float minWidthRatio;
                if (bRatio > 15.0F) {
                    minWidthRatio = 0.25F;
                } else {
                    minWidthRatio = 1.0F - (0.55F - (bRatio - 1.0F) * 0.3F / 15.0F);
                }
                float maxWidthRatio = 1.0F / minWidthRatio;
                float minSpaceRatio = 0.6F * minWidthRatio;
                float maxSpaceRatio = 1.0F / minSpaceRatio;

                Transition next = runs.runSegments[k + 1];
                if (next.kind == 1) {
                    float nextWidth = next.width;
                    if (nextWidth >= minSpaceRatio * bRatio && nextWidth <= maxSpaceRatio * bRatio) {
                        Transition second = runs.runSegments[k + 2];
                        if (second.kind == 2) {
                            float secondWidth = second.width;
                            if (secondWidth >= minWidthRatio * bRatio && secondWidth <= maxWidthRatio * bRatio && k > 0) {
                                // Check previous transition (quiet zone)
                                Transition previous = runs.runSegments[k - 1];
                                if (previous.kind == 1) {
                                    float maxNextWidth = 7.0F * bRatio;
                                    // Example: a first kind 2 run of width 4 needs a kind 1 run of
                                    // at least 6 before it and at most 28 after the three-run
                                    // pattern.
                                    if (previous.width >= bRatio * 1.5F) {
                                        // check next transition
                                        Transition after = runs.runSegments[k + 3];
                                        if (after.kind == 1 && after.width <= maxNextWidth) {
                                            return k;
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

    @Override
    public String decode(ScanRunTracker runs, boolean strict) {

        // reset found state
        startFound = false;
        // Cleared before the null check, so even a call with null runs leaves the getters
        // reporting no start, no candidate and format 0.
        leftDecoded = false;
        centerFound = false;
        numberSystem = 0;

        if (runs == null) {
            return null;
        }

        int startIndex = 0;
        int startGuard = findStartGuard(startIndex, runs);
        int middle = -1;
        float meanWidth;

        if (startGuard < 0) {
            return null;
        }

        startFound = true;

        // Calc mean width of the 3 start guard runs
        meanWidth = meanElementWidth(runs, startGuard);

        // lastMiddle is the first run after the start guard. Every closing search for this start
        // guard measures leftWidth from here; passing it as both start and skip makes any later
        // candidate eligible on the first search, while lastMiddleStop moves past each rejected
        // candidate.
        int lastMiddle = startGuard+3;
        int lastMiddleStop = lastMiddle;

        // Find middle guard
        middle = findMiddleGuard(lastMiddle, lastMiddle, runs, meanWidth);

        if (middle < 0) {
            return null;
        }
        // Later searches for this start guard must return an index greater than middle + 1.
        lastMiddleStop=middle+1;

        // The loop ends only through its returns: a decoded result, or null once no start guard or
        // closing candidate remains. Each start guard is tried with each of its closing candidates
        // in turn before the search moves to the next start guard.
        do {
            // Skips closing candidates that fail the guard-pair check. When they run out, it moves
            // to the next start guard and restarts the closing search from there.
            while (!checkCenterGuard(runs, startGuard, middle)) {
                middle = findMiddleGuard(lastMiddle, lastMiddleStop, runs, meanWidth);
                // Assigned before the sign test; when middle is -1 the branch below overwrites it.
                lastMiddleStop=middle+1;

                if (middle < 0) {
                    // examine next possible start guard
                    startIndex = startGuard + 3;
                    // The next start search begins just after the current three-run start pattern.
                    startGuard = findStartGuard(startIndex, runs);

                    if (startGuard < 0) {
                        return null;
                    }
                    meanWidth = meanElementWidth(runs, startGuard);

                    // Find middle guard
                    lastMiddle = startGuard+3;
                    lastMiddleStop = lastMiddle;
                    middle = findMiddleGuard(lastMiddle, lastMiddle, runs, meanWidth);

                    if (middle < 0) {
                        return null;
                    }
                    lastMiddleStop=middle+1;
                }
            }

            // A pair that passed the check but failed digit decoding moves on to the next closing
            // candidate, with the same fallback to the next start guard as the inner loop.
            if (decodeDigits(runs, startGuard, middle)) return result;
            middle = findMiddleGuard(lastMiddle, lastMiddleStop, runs, meanWidth);
            lastMiddleStop=middle+1;

            if (middle < 0) {
                // examine next possible start guard
                startIndex = startGuard + 3;
                startGuard = findStartGuard(startIndex, runs);

                if (startGuard < 0) {
                    return null;
                }
                meanWidth = meanElementWidth(runs, startGuard);

                // Find middle guard
                lastMiddle = startGuard+3;
                lastMiddleStop = lastMiddle;
                middle = findMiddleGuard(lastMiddle, lastMiddle, runs, meanWidth);

                if (middle < 0) {
                    return null;
                }
                lastMiddleStop=middle+1;
            }

        } while (startGuard >= 0);

        return null;
    }

    /**
     * Describes the number system (UPC) or the country prefix (EAN) of a code.
     */
    @Override
    public String describePrefix(String s, int format) {
        // Format 2 describes a 12-digit result by its first digit, with 8 and 9 falling to
        // reserved. Format 0 looks up the first three digits as a prefix. A string too short or not
        // numeric is caught and gives null, as does any prefix no branch lists.
        if (s == null) {
            return null;
        }

        if (!(format == 0 || format == 2)) {
            return null;
        }

        try {
            if (format == 2) {
                switch (Integer.parseInt(s.substring(0, 1))) {
                    case 0:
                        return "product";
                    case 1:
                        return "reserved";
                    case 2:
                        return "weight items";
                    case 3:
                        return "drug/health";
                    case 4:
                        return "non-food";
                    case 5:
                        return "coupons";
                    case 6:
                        return "reserved";
                    case 7:
                        return "product";
                }
                return "reserved";
            }

            // Branches are tested top to bottom and the first true one returns. A prefix of 501
            // reaches the 500 to 509 branch and gives Great Britain. 471 passes every range test
            // and reaches the switch below, giving Taiwan. A three-character prefix such as "-12"
            // parses to -12 and takes the first branch.
            int lk = Integer.parseInt(s.substring(0, 3));

            // The early branches carry only upper bounds, so they depend on this order: 150 fails
            // lk < 140 and returns null at lk < 200, and 381 reaches lk < 400 and also gives null.
            if (lk < 140) {
                return "USA";
            } else if (lk < 200) {
                return null;
            } else if (lk < 300) {
                return "internal use";
            } else if (lk < 380) {
                return "France";
            } else if (lk == 380) {
                return "Bulgaria";
            } else if (lk == 383) {
                return "Slovenia";
            } else if (lk == 385) {
                return "Croatia";
            } else if (lk == 387) {
                return "Bosnia-Herzegowina";
            } else if (lk < 400) {
                return null;
            } else if (lk >= 400 && lk < 450) {
                return "Germany";
            } else if (lk >= 450 && lk < 460) {
                return "Japan";
            } else if (lk >= 460 && lk < 470) {
                return "Russia";
            } else if (lk >= 500 && lk < 510) {
                return "Great Britain";
            } else if (lk >= 490 && lk < 500) {
                return "Japan";
            } else if (lk >= 540 && lk < 550) {
                return "Belgium";
            } else if (lk >= 570 && lk < 580) {
                return "Denmark";
            } else if (lk >= 640 && lk < 650) {
                return "Finland";
            } else if (lk >= 690 && lk < 696) {
                return "China";
            } else if (lk >= 700 && lk < 710) {
                return "Norway";
            } else if (lk >= 730 && lk < 740) {
                return "Sweden";
            } else if (lk >= 740 && lk < 746) {
                return "Central America";
            } else if (lk >= 760 && lk < 770) {
                return "Switzerland";
            } else if (lk >= 800 && lk < 840) {
                return "Italy";
            } else if (lk >= 840 && lk < 850) {
                return "Spain";
            } else if (lk >= 870 && lk < 880) {
                return "Netherlands";
            } else if (lk >= 900 && lk < 920) {
                return "Austria";
            } else if (lk >= 930 && lk < 940) {
                return "Australia";
            } else if (lk >= 940 && lk < 950) {
                return "New Zealand";
            } else if (lk >= 980 && lk < 1000) {
                return "voucher";
            }

            // Prefixes the ranges leave are looked up singly here; a value no case lists, such as
            // 470, ends at the final null.
            switch (lk) {
                case 471:
                    return "Taiwan";
                case 474:
                    return "Estonia";
                case 475:
                    return "Latvia";
                case 476:
                    return "Aserbeidjan";
                case 477:
                    return "Lithuania";
                case 478:
                    return "Usbekistan";
                case 479:
                    return "Sri Lanka";
                case 480:
                    return "Philippines";
                case 481:
                    return "Belorussia";
                case 482:
                    return "Ukraine";
                case 484:
                    return "Moldawien";
                case 485:
                    return "Armenien";
                case 486:
                    return "Georgien";
                case 487:
                    return "Kazakhstan";
                case 489:
                    return "Hong Kong";
                case 520:
                    return "Greece";
                case 528:
                    return "Lebanons";
                case 529:
                    return "Cyprus";
                case 531:
                    return "Macedonia";
                case 535:
                    return "Malta";
                case 539:
                    return "Ireland";
                case 560:
                    return "Portugal";
                case 569:
                    return "Iceland";
                case 590:
                    return "Poland";
                case 594:
                    return "Rumania";
                case 599:
                    return "Hungary";
                case 600:
                    return "South Africa";
                case 601:
                    return "South Africa";
                case 608:
                    return "Bahrein";
                case 609:
                    return "Mauritius";
                case 611:
                    return "Morocco";
                case 613:
                    return "Algeria";
                case 616:
                    return "Kenya";
                case 619:
                    return "Tunisia";
                case 621:
                    return "Syria";
                case 622:
                    return "Egypt";
                case 624:
                    return "Lybien";
                case 625:
                    return "Jordan";
                case 626:
                    return "Irans";
                case 627:
                    return "Kuwait";
                case 628:
                    return "Saudi-Arabien";
                case 629:
                    return "United Arab Emirates";
                case 729:
                    return "Israel";
                case 746:
                    return "Dominican Republic";
                case 750:
                    return "Mexico";
                case 759:
                    return "Venezuela";
                case 770:
                    return "Colombia";
                case 773:
                    return "Uruguay";
                case 775:
                    return "Peru";
                case 777:
                    return "Bolivia";
                case 779:
                    return "Argentina";
                case 780:
                    return "Chile";
                case 784:
                    return "Paraguay";
                case 786:
                    return "Ecuador";
                case 789:
                    return "Brazil";
                case 790:
                    return "Brazil";
                case 850:
                    return "Cuba";
                case 858:
                    return "Slovakia";
                case 859:
                    return "Czech Republic";
                case 860:
                    return "Yugoslavia";
                case 867:
                    return "Nord-Korea";
                case 869:
                    return "Turkey";
                case 880:
                    return "South Korea";
                case 885:
                    return "Thailand";
                case 888:
                    return "Singapore";
                case 890:
                    return "India";
                case 893:
                    return "Vietnam";
                case 899:
                    return "Indonesia";
                case 955:
                    return "Malaysia";
                case 958:
                    return "Makao";
                case 977:
                    return "Magazine";
                case 978:
                    return "book";
                case 979:
                    return "book";
            }
        } catch (Throwable t) {
            // not ean/upc
        }

        return null;
    }

    @Override
    public boolean hasCandidate() {
        // Set by decodeDigits once a left digit has been looked up; cleared at the start of each
        // decode.
        return leftDecoded;
    }

    @Override
    public boolean handlesFormat(int code) {
        // Only states 0 and 2 are accepted, the same two describePrefix handles.
        if (code == 0) {
            return true;
        }
        return code == 2;
    }

    /**
     * Screens a start guard at xk paired with a closing candidate at middle before any digit is
     * read. It rejects the pair when the two three-run means differ by more than a factor of about
     * 3, when the runs between them are too narrow or too wide for 89 modules, or when their count
     * is not exactly centerGap. Passing sets centerFound.
     */
    protected boolean checkCenterGuard(ScanRunTracker runs, int xk, int middle) {

        float pattern12 = ((float) runs.runSegments[xk].width
                + runs.runSegments[xk + 1].width
                + runs.runSegments[xk + 2].width) / 3.0F;

        float pattern34 = ((float) runs.runSegments[middle].width
                + runs.runSegments[middle + 1].width
                + runs.runSegments[middle + 2].width) / 3.0F;

        // Example: guard means 2 and 2.4 give a ratio of 1.2, inside [0.33, 3].
        float leftPart = pattern34 / pattern12;

        if (leftPart > 3) {
            return false;
        }

        if (leftPart < 0.33) {
            return false;
        }

        // sumWidths treats its last argument as an exclusive end index, so this sums the runs
        // after the start guard up to, but not including, the closing candidate.
        float leftBunch = sumWidths(runs, xk+3, middle);

        // Expected width range of the left half, from the smaller and the larger guard width
        float minExpected = pattern12;
        float maxExpected = pattern34;
        if (maxExpected < minExpected) {
            float t = maxExpected;
            maxExpected = minExpected;
            minExpected = t;
        }
        // 42 × 2 + 5 = 89 modules lie between the guards. With means 2 and 2.4 the lower bound is
        // 2 × 89 × 0.67 ≈ 119.3 and the upper bound is 2.4 × 89 × 1.45 ≈ 309.7.
        float maxGuardExpected = 42.0F * maxExpected * 2.0F + maxExpected * 5.0F;
        if (leftBunch < (minExpected * 42.0F * 2.0F + minExpected * 5.0F) * 0.67F) {
            return false;
        }

        if (leftBunch > maxGuardExpected * 1.45F) {
            return false;
        }

        // 53 = 6 digits × 4 runs + 5 middle-guard runs + 6 digits × 4 runs, the layout
        // decodeDigits walks.
        if (middle - xk - 3 != centerGap) {
            return false;
        }

        // Once set, it stays true for the rest of the decode call even if later pairs fail.
        centerFound = true;

        return true;

    }

    /**
     * On a match the digit and parity are copied into target and true is returned. With no match,
     * target keeps the digit and parity it held from an earlier call.
     */
    protected boolean findLeftDigit(Digit target) {

        int tblLen = this.leftTable.length;
        for (int i = 0; i < tblLen; i++) {
            if (target.matches(leftTable[i])) {
                target.digit = leftTable[i].digit;
                target.oddParity = leftTable[i].oddParity;
                return true;
            }
        }

        return false;
    }

    /**
     * Adds the widths of runs index through length - 1; length acts as an exclusive end index, and
     * index >= length gives 0.
     */
    protected float sumWidths(ScanRunTracker runs, int index, int length) {
        int i = index;
        float s = 0;

        while (i < length) {
            s += (float) runs.runSegments[i].width;
            i++;
        }
        return s;
    }

    @Override
    public boolean isStartFound() {
        // Set once decode finds a start guard.
        return startFound;
    }

    /**
     * Walks the twelve decoded digits from rightHalf[4] back to leftHalf[0], then the prefix,
     * alternating between sum (weight 3) and wSum (weight 1), and compares the resulting check
     * value with rightHalf[5]. It must run after getFirstDigit, which may have swapped the halves.
     */
    protected boolean verifyChecksum(int compactPrefix) {
        int i = 4;
        int sum = 0;
        int wSum = 0;
        int wCounter = 1;

        while (i >= 0) {
            Digit d = rightHalf[i];

            if (wCounter % 2 == 0) {
                wSum += d.digit;
            } else {
                sum += d.digit;
            }

            wCounter++;
            i--;
        }

        i = 5;
        while (i >= 0) {
            Digit d = leftHalf[i];

            if (wCounter % 2 == 0) {
                wSum += d.digit;
            } else {
                sum += d.digit;
            }
            wCounter++;
            i--;
        }

        // After eleven digits wCounter is always 12, so the prefix goes to wSum with weight 1. A
        // prefix of 0 leaves both sums unchanged, so a 12-digit code is checked with the same
        // weights.
        if (wCounter % 2 == 0) {
            wSum += compactPrefix;

        } else {
            sum += compactPrefix;
        }

        // Example for 123456789012 with prefix 0: sum = 1 + 9 + 7 from the right half plus 5 + 3 +
        // 1 from the left = 26, and wSum = 0 + 8 + 6 + 4 + 2 = 20. (78 + 20) % 10 = 8, and 10 - 8
        // = 2 matches the last digit. A remainder of 0 gives 10, which is mapped to 0.
        sum = ((sum * 3) + wSum) % 10;
        sum = 10 - sum;
        if (sum == 10) {
            sum = 0;
        }

        return sum == rightHalf[5].digit;
    }

    /**
     * Same lookup as findLeftDigit over rightTable; the parity flag set here is what getFirstDigit
     * reads if the halves get swapped.
     */
    protected boolean findRightDigit(Digit target) {

        int tblLen = this.rightTable.length;
        for (int i = 0; i < tblLen; i++) {
            if (target.matches(rightTable[i])) {
                target.digit = rightTable[i].digit;
                target.oddParity = rightTable[i].oddParity;
                return true;
            }
        }

        return false;
    }

    @Override
    public int getFormat() {
        return numberSystem;
    }

    /**
     * A prefix of 0 is left out, giving 12 digits; any other prefix adds a thirteenth in front.
     * Prefix 0 with halves 123456 and 789012 gives "123456789012", and prefix 5 gives
     * "5123456789012".
     */
    protected void buildResult(int compactPrefix) {
        StringBuilder sb = new StringBuilder();
        if (compactPrefix > 0) {
            sb.append(compactPrefix);
        }

        int i;
        for (i = 0; i < 6; i++) {
            sb.append(leftHalf[i].digit);
        }

        for (i = 0; i < 6; i++) {
            sb.append(rightHalf[i].digit);
        }

        result = sb.toString();
    }

    /**
     * Turns the 53 runs between the start guard at start and the closing candidate at middle into
     * digits. A left digit is four runs starting with kind 1 and ending with kind 2, and a right
     * digit is four runs starting with kind 2 and ending with kind 1, with a five-run middle guard
     * between the halves. Module widths are first estimated from the start guard, then carried
     * from digit to digit and rebuilt at the middle guard. Any failed check returns false; on
     * success the string is in result.
     */
    protected boolean decodeDigits(ScanRunTracker runs, int start, int middle) {
        // Cleared here and set by any width test below whose module estimate is under 5, so it
        // describes only the latest call.
        narrowModule = false;
        // xk walks forward through the runs, by 4 per digit and by 5 for the middle guard.
        int xk = start + 3;

        meanElementWidth(runs, start);
        meanElementWidth(runs, middle);
        sumWidths(runs, xk, middle);

        // Start guard runs
        Transition T1 = runs.runSegments[start];
        Transition T2 = runs.runSegments[start+1];
        Transition T3 = runs.runSegments[start+2];
        float fT1 = T1.width;
        float fT2 = T2.width;
        float fT3 = T3.width;

        // Module width for the 1st/3rd and for the 2nd/4th run of a digit
        float meanVernierWidth12 = ((fT1 + fT2 + fT3) / 3.0F + fT2) / 2.0F;
        // The estimate above, used for kind 1 runs, averages the guard's mean with its kind 1 run;
        // this one, for kind 2 runs, averages the two kind 2 runs. With guard widths 3, 2, 3 they
        // are (2.67 + 2) / 2 ≈ 2.33 and 3.
        float meanVernierWidth34 = (fT3 + fT1) / 2.0F;
        // When a start-guard run is under 5 wide, the floor on how much of an extra module a
        // widened run must fill is lowered from 0.55 to 0.52.
        boolean isSmallSymbol = fT2 < 5 || fT1 < 5;

        float minVernierRatio;

        if (!isSmallSymbol) {
            minVernierRatio = 0.55F;
        } else {
            minVernierRatio = 0.52F;
        }

        // Width of the previous digit; 0 skips the neighbour comparison for the first digit.
        float prevMeanWidth = 0;

        // Left digits
        for (int i = 0; i < 6; i++) {
            Digit D = leftHalf[i];

            // Runs xk to xk + 3 must all lie before the closing candidate.
            if (xk + 3 >= middle) {
                return false;
            }

            Transition t1 = runs.runSegments[xk];
            Transition t2 = runs.runSegments[xk + 1];
            Transition t3 = runs.runSegments[xk + 2];
            Transition t4 = runs.runSegments[xk + 3];
            // Only the outer runs' kinds are checked; t2 and t3 are not tested.
            if (t1.kind != 1) {
                return false;
            }
            if (t4.kind != 2) {
                return false;
            }

            float fs1 = t1.width;
            float fs2 = t2.width;
            float fs3 = t3.width;
            float fs4 = t4.width;
            float bigSum = fs1+fs2+fs3+fs4;

            // The expected digit width is 7 modules of the averaged estimate. The first digit gets
            // a wider window (0.44 to 3 times) than the rest (0.5 to 2.7). With an estimate of 6
            // and i > 0, 42 is expected and sums from 21 to 113.4 pass.
            float lMeanVernierWidth12 = (meanVernierWidth12 + meanVernierWidth34) / 2.0F;
            float maxLeftTrans = lMeanVernierWidth12 * 7.0F;

            float maxPart;
            float minPart;
            if (i == 0) {
                minPart = 0.44F;
                maxPart = 3.0F;
            } else {
                minPart = 0.5F;
                maxPart = 2.7F;
            }

            float minLeftTrans;
            // Below 5, z lowers the lower bound and raises the upper one. With an estimate of 3, z
            // = 0.12 and maxLeftTrans becomes 21 × 1.12 = 23.52, so for i > 0 the sum must lie
            // between 0.92 × 21 × 0.5 = 9.66 and 23.52 × 2.7 ≈ 63.5.
            if (lMeanVernierWidth12 < 5) {
                narrowModule = true;
                float z = lMeanVernierWidth12 * 0.04F;
                minLeftTrans = (z + 0.8F) * maxLeftTrans * minPart;
                maxLeftTrans *= z + 1.0F;
            } else {
                minLeftTrans = maxLeftTrans * minPart;
            }

            if (bigSum < minLeftTrans || bigSum > maxLeftTrans * maxPart) {
                return false;
            }

            // Compare with the previous digit, tighter for bigger symbols
            if (prevMeanWidth > 1) {
                // The band of 0.7 to 1.4 applies only when both sums are at least 21; otherwise it
                // is 0.5 to 1.8. After a digit of 28, a sum of 40 fails (above 39.2). After 14,
                // anything from 7 to 25.2 passes.
                if (!(bigSum < 21 || prevMeanWidth < 21)) {
                    if (bigSum > 1.4F * prevMeanWidth || bigSum < prevMeanWidth * 0.7) {
                        return false;
                    }
                } else if (bigSum > 1.8F * prevMeanWidth || bigSum < prevMeanWidth * 0.5) {
                    return false;
                }
            }

            // The module length this digit would have if its four runs span exactly seven modules.
            float vernierModuleLen = bigSum / 7.0F;

            // Counts are truncated quotients, so a run 1.9 modules wide counts as 1, and the loop
            // below makes up the shortfall.
            int cb1 = (int)(fs1/ meanVernierWidth12);
            int cb2 = (int)(fs2/meanVernierWidth34);
            int cb3 = (int)(fs3/ meanVernierWidth12);
            int cb4 = (int)(fs4/meanVernierWidth34);

            // Every run holds at least one module.
            if (cb1==0) {
                cb1=1;
            }
            if (cb2==0) {
                cb2=1;
            }
            if (cb3==0) {
                cb3=1;
            }
            if (cb4==0) {
                cb4=1;
            }

            // Seven modules over four runs allow a 4 only as 4 + 1 + 1 + 1, so a 4 next to any
            // wider run is cut to 3. A 5 can never fit and is cut to 4.
            if (cb1==4 && (cb2>1 || cb3>1 || cb4>1)) {
                cb1=3;
            }
            if (cb2==4 && (cb1>1 || cb3>1 || cb4>1)) {
                cb2=3;
            }
            if (cb3==4 && (cb1>1 || cb2>1 || cb4>1)) {
                cb3=3;
            }
            if (cb4==4 && (cb1>1 || cb2>1 || cb3>1)) {
                cb4=3;
            }

            if (cb1==5) {
                cb1=4;
            }
            if (cb2==5) {
                cb2=4;
            }
            if (cb3==5) {
                cb3=4;
            }
            if (cb4==5) {
                cb4=4;
            }

            // Too many modules means the carried estimate is too small for this digit, so the
            // counts are redone with bigSum / 7, and on success both estimates switch to that
            // length. Example with both estimates at 2: widths 9, 3, 3, 6 count 4, 1, 1, 3, and
            // the 4 is cut to 3, giving 8; with module 3 they count 3, 1, 1, 2.
            int cbSum = (cb1+cb2+cb3+cb4);


            if (cbSum > 7) {
                // Retry with the module length of this digit
                cb1 = (int)(fs1/ vernierModuleLen);
                cb2 = (int)(fs2/vernierModuleLen);
                cb3 = (int)(fs3/ vernierModuleLen);
                cb4 = (int)(fs4/vernierModuleLen);

                if (cb1==0) {
                    cb1=1;
                }
                if (cb2==0) {
                    cb2=1;
                }
                if (cb3==0) {
                    cb3=1;
                }
                if (cb4==0) {
                    cb4=1;
                }

                if (cb1==4 && (cb2>1 || cb3>1 || cb4>1)) {
                    cb1=3;
                }
                if (cb2==4 && (cb1>1 || cb3>1 || cb4>1)) {
                    cb2=3;
                }
                if (cb3==4 && (cb1>1 || cb2>1 || cb4>1)) {
                    cb3=3;
                }
                if (cb4==4 && (cb1>1 || cb2>1 || cb3>1)) {
                    cb4=3;
                }

                if (cb1==5) {
                    cb1=4;
                }
                if (cb2==5) {
                    cb2=4;
                }
                if (cb3==5) {
                    cb3=4;
                }
                if (cb4==5) {
                    cb4=4;
                }
                cbSum = (cb1+cb2+cb3+cb4);
                if (cbSum > 7) {
                    return false;
                }
                meanVernierWidth12 = vernierModuleLen;
                meanVernierWidth34 = meanVernierWidth12;

            }

            // Widen the run that fits one more module best until the digit has 7 modules
            while (cbSum < 7) {

                // sr is how much of one more module each run would fill. The score squares it for
                // runs already two modules wide and cubes it for wider ones, which, for ratios
                // below 1, favours widening the narrower runs. Ties go to the earliest run, and a
                // chosen ratio below minVernierRatio rejects the digit.
                float sr1 = fs1 / ((cb1 + 1) * meanVernierWidth12);
                float sr2 = fs2 / ((cb2 + 1) * meanVernierWidth34);
                float sr3 = fs3 / ((cb3 + 1) * meanVernierWidth12);
                float sr4 = fs4 / ((cb4 + 1) * meanVernierWidth34);

                float score1 = (cb1==2) ? (sr1 * sr1) :
                               ((cb1>2) ? (sr1 * sr1 * sr1) :
                                                     sr1);
                float score2 = (cb2==2) ? (sr2*sr2) :
                               ((cb2>2) ? (sr2*sr2*sr2) :
                                                     sr2);
                float score3 = (cb3==2) ? (sr3*sr3) :
                               ((cb3>2) ? (sr3*sr3*sr3) :
                                                     sr3);
                float score4 = (cb4==2) ? (sr4*sr4) :
                               ((cb4>2) ? (sr4*sr4*sr4) :
                                                     sr4);


                // Example with both estimates at 2 and widths 5, 3, 2, 4 (counts 2, 1, 1, 2):
                // ratios 0.83, 0.75, 0.5 and 0.67 score 0.69, 0.75, 0.5 and 0.44. Run 2 grows to 2
                // modules, giving 0011011, the even-parity 2.
                if (score1>=score2 && score1>=score3 && score1>=score4) {
                    cbSum++;
                    if (sr1< minVernierRatio) {
                        return false;
                    }
                    cb1=cb1+1;
                    continue;
                }

                if (score2>=score1 && score2>=score3 && score2>=score4) {
                    cbSum++;
                    if (sr2< minVernierRatio) {
                        return false;
                    }
                    cb2=cb2+1;
                    continue;
                }

                if (score3>=score1 && score3>=score2 && score3>=score4) {
                    cbSum++;
                    if (sr3<minVernierRatio) {
                        return false;
                    }
                    cb3=cb3+1;
                    continue;
                }

                if (score4>=score1 && score4>=score2 && score4>=score3) {
                    cbSum++;
                    if (sr4<minVernierRatio) {
                        return false;
                    }
                    cb4=cb4+1;
                    continue;
                }

                return false;
            }

            // Vernier width
            float width13 = (fs1 + fs3) / (cb1 + cb3);
            float width24 = (fs2 + fs4) / (cb2 + cb4);
            // Each estimate becomes two parts the measured width for its run kind and one part
            // bigSum / 7, so it follows gradual size changes along the symbol. Example: runs of 5
            // and 2 over 3 modules give 2.33, and with bigSum 14 the kind 1 estimate becomes (2.33
            // × 2 + 2) / 3 ≈ 2.22.
            meanVernierWidth12 = (width13 + width13 + vernierModuleLen) / 3.0F;
            meanVernierWidth34 = (width24 + width24 + vernierModuleLen) / 3.0F;

            // Module pattern of the digit
            int colorCode = t1.kind == 1 ? 0 : 1;
            // The four counts sum to 7, so the runs fill all seven pattern values in order and
            // leave no stale entries from an earlier decode.
            int j;
            for (j=0; j < cb1; j++) {
                D.pattern[j]= colorCode;
            }

            colorCode = t2.kind == 1 ? 0 : 1;
            for (j=0; j < cb2; j++) {
                D.pattern[cb1+j]= colorCode;
            }

            colorCode = t3.kind == 1 ? 0 : 1;

            for (j=0; j < cb3; j++) {
                D.pattern[cb1+cb2+j]= colorCode;
            }

            colorCode = t4.kind == 1 ? 0 : 1;

            for (j=0; j < cb4; j++) {
                D.pattern[cb1+cb2+cb3+j]= colorCode;
            }

            // leftDecoded is set even when the lookup fails, so hasCandidate reports that digit
            // reading got under way.
            if (!findLeftDigit(D)) {
                leftDecoded = true;
                return false;
            }

            leftDecoded = true;

            xk += 4;
            // This failure clears leftDecoded, unlike the other failures in this loop.
            if (xk >= middle) {
                leftDecoded = false;
                return false;
            }
            prevMeanWidth = bigSum;
        }

        // Set again after all six left digits are read.
        leftDecoded = true;

        // Middle guard
        if (xk + 4 >= middle) {
            return false;
        }

        // Under the 53-run count, xk is start + 27 here and middle is start + 56, leaving room for
        // the five guard runs.
        Transition M1 = runs.runSegments[xk];
        Transition M2 = runs.runSegments[xk+1];
        Transition M3 = runs.runSegments[xk+2];
        Transition M4 = runs.runSegments[xk+3];
        Transition M5 = runs.runSegments[xk+4];

        // Kinds are checked for the outer pairs only (1, 2, then 2, 1); the centre run's kind is
        // not tested.
        if (M1.kind != 1) {
            return false;
        }
        if (M2.kind != 2) {
            return false;
        }
        if (M4.kind != 2) {
            return false;
        }
        if (M5.kind != 1) {
            return false;
        }

        float fm1 = M1.width;
        float fm2 = M2.width;
        float fm3 = M3.width;
        float fm4 = M4.width;
        float fm5 = M5.width;
        float mSum = fm1+fm2+fm3+fm4+fm5;

        // The expected guard width is 5 modules of the averaged estimate. An estimate of 2 gives
        // guardLen 10 and z 0.12, so sums from 0.82 × 10 × 0.55 = 4.51 to 10 × 1.12 × 2 = 22.4
        // pass. At 5 or more the window is 0.55 to 2.2 times guardLen.
        float meanModule = (meanVernierWidth12 + meanVernierWidth34) / 2.0F;
        float guardLen = meanModule * 5.0F;
        float minMiddleTrans;
        float maxMiddleTrans;

        if (meanModule < 5) {
            narrowModule = true;
            float z = meanModule * 0.06F;
            minMiddleTrans = (0.7F + z) * guardLen * 0.55F;
            maxMiddleTrans = guardLen * (z + 1.0F) * 2.0F;
        } else {
            minMiddleTrans = guardLen * 0.55F;
            maxMiddleTrans = guardLen * 2.2F;
        }
        if (mSum < minMiddleTrans || mSum > maxMiddleTrans) {
            return false;
        }

        // The two kind 2 guard runs must be within a factor of 2 of each other.
        if (fm4 > fm2*2F) {
            return false;
        }
        if (fm2 > fm4*2F) {
            return false;
        }

        xk += 5;

        // Module widths of both run kinds taken from the middle guard
        float spaceMean = (fm1 + fm3 + fm5) / 3.0F;
        float barMean = (fm2 + fm4) / 2.0F;
        // Both estimates are rebuilt here, blending two parts of the kind's own mean with one part
        // mSum / 5. The right digits use meanSpaceWidth for kind 1 runs and meanBarWidth for kind
        // 2 runs; guard widths 2, 2, 2, 2, 2 give 2 for both.
        float meanModuleLen = mSum / 5.0F;
        float meanSpaceWidth = (spaceMean + spaceMean + meanModuleLen) / 3.0F;
        float meanBarWidth = (barMean + barMean + meanModuleLen) / 3.0F;

        if (xk >= middle) {
            return false;
        }

        // Reset so the first right digit is not compared with the last left digit.
        prevMeanWidth = 0;

        // Right digits
        for (int i = 0; i < 6; i++) {
            Digit D = rightHalf[i];

            if (xk + 3 >= middle) {
                return false;
            }

            Transition t1 = runs.runSegments[xk];
            Transition t2 = runs.runSegments[xk + 1];
            Transition t3 = runs.runSegments[xk + 2];
            Transition t4 = runs.runSegments[xk + 3];
            // Right digits reverse the left layout: the first run must be kind 2 and the last kind
            // 1.
            if (t1.kind != 2) {
                return false;
            }
            if (t4.kind != 1) {
                return false;
            }

            float fs1 = t1.width;
            float fs2 = t2.width;
            float fs3 = t3.width;
            float fs4 = t4.width;
            float sum = fs1 + fs2 + fs3 + fs4;

            // Same width window as the left digits, except that the first right digit's lower
            // factor is 0.42.
            float lMeanWidth = (meanSpaceWidth + meanBarWidth) / 2.0F;
            float maxRightTrans = lMeanWidth * 7.0F;

            float minPart;
            float maxPart;
            if (i == 0) {
                minPart = 0.42F;
                maxPart = 3.0F;
            } else {
                maxPart = 2.7F;
                minPart = 0.5F;
            }

            float minRightTrans;
            if (lMeanWidth < 5) {
                narrowModule = true;
                float z = lMeanWidth * 0.04F;
                minRightTrans = (z + 0.8F) * maxRightTrans * minPart;
                maxRightTrans *= z + 1.0F;
            } else {
                minRightTrans = maxRightTrans * minPart;
            }

            if (sum < minRightTrans || sum > maxRightTrans * maxPart) {
                return false;
            }

            // Compare with the previous digit, tighter for bigger symbols
            if (prevMeanWidth > 1) {
                if (!(sum < 21 || prevMeanWidth < 21)) {
                    if (sum > 1.4F * prevMeanWidth || sum < prevMeanWidth * 0.7) {
                        return false;
                    }
                } else if (sum > 1.8F * prevMeanWidth || sum < prevMeanWidth * 0.5) {
                    return false;
                }
            }

            // The first and third runs (kind 2) are counted against meanBarWidth, and the second
            // and fourth (kind 1) against meanSpaceWidth.
            int cb1 = (int)(fs1/ meanBarWidth);
            int cb2 = (int)(fs2/meanSpaceWidth);
            int cb3 = (int)(fs3/ meanBarWidth);
            int cb4 = (int)(fs4/meanSpaceWidth);

            if (cb1==0) {
                cb1=1;
            }
            if (cb2==0) {
                cb2=1;
            }
            if (cb3==0) {
                cb3=1;
            }
            if (cb4==0) {
                cb4=1;
            }

            if (cb1==4 && (cb2>1 || cb3>1 || cb4>1)) {
                cb1=3;
            }
            if (cb2==4 && (cb1>1 || cb3>1 || cb4>1)) {
                cb2=3;
            }
            if (cb3==4 && (cb1>1 || cb2>1 || cb4>1)) {
                cb3=3;
            }
            if (cb4==4 && (cb1>1 || cb2>1 || cb3>1)) {
                cb4=3;
            }

            if (cb1==5) {
                cb1=4;
            }
            if (cb2==5) {
                cb2=4;
            }
            if (cb3==5) {
                cb3=4;
            }
            if (cb4==5) {
                cb4=4;
            }

            int cbSum = (cb1+cb2+cb3+cb4);
            // Same retry as the left half, with both right-half estimates set to sum / 7.
            if (cbSum > 7) {
                // Retry with the module length of this digit
                meanSpaceWidth = sum / 7.0F;

                cb1 = (int)(fs1/ meanSpaceWidth);
                cb2 = (int)(fs2/meanSpaceWidth);
                cb3 = (int)(fs3/ meanSpaceWidth);
                cb4 = (int)(fs4/meanSpaceWidth);

                if (cb1==0) {
                    cb1=1;
                }
                if (cb2==0) {
                    cb2=1;
                }
                if (cb3==0) {
                    cb3=1;
                }
                if (cb4==0) {
                    cb4=1;
                }

                if (cb1==4 && (cb2>1 || cb3>1 || cb4>1)) {
                    cb1=3;
                }
                if (cb2==4 && (cb1>1 || cb3>1 || cb4>1)) {
                    cb2=3;
                }
                if (cb3==4 && (cb1>1 || cb2>1 || cb4>1)) {
                    cb3=3;
                }
                if (cb4==4 && (cb1>1 || cb2>1 || cb3>1)) {
                    cb4=3;
                }

                if (cb1==5) {
                    cb1=4;
                }
                if (cb2==5) {
                    cb2=4;
                }
                if (cb3==5) {
                    cb3=4;
                }
                if (cb4==5) {
                    cb4=4;
                }
                cbSum = (cb1+cb2+cb3+cb4);
                if (cbSum > 7) {
                    return false;
                }
                meanBarWidth = meanSpaceWidth;

            }

            // Widen the run that fits one more module best until the digit has 7 modules
            while (cbSum < 7) {

                // Same widening rule as the left half, with the minVernierRatio floor chosen from
                // the start guard widths.
                float sr1 = fs1 / ((cb1 + 1) * meanBarWidth);
                float sr2 = fs2 / ((cb2 + 1) * meanSpaceWidth);
                float sr3 = fs3 / ((cb3 + 1) * meanBarWidth);
                float sr4 = fs4 / ((cb4 + 1) * meanSpaceWidth);

                float score1 = (cb1==2) ? (sr1 * sr1) :
                        ((cb1>2) ? (sr1 * sr1 * sr1) :
                                sr1);
                float score2 = (cb2==2) ? (sr2*sr2) :
                        ((cb2>2) ? (sr2*sr2*sr2) :
                                sr2);
                float score3 = (cb3==2) ? (sr3*sr3) :
                        ((cb3>2) ? (sr3*sr3*sr3) :
                                sr3);
                float score4 = (cb4==2) ? (sr4*sr4) :
                        ((cb4>2) ? (sr4*sr4*sr4) :
                                sr4);


                if (score1>=score2 && score1>=score3 && score1>=score4) {
                    cbSum++;
                    if (sr1<minVernierRatio) {
                        return false;
                    }
                    cb1=cb1+1;
                    continue;
                }

                if (score2>=score1 && score2>=score3 && score2>=score4) {
                    cbSum++;
                    if (sr2<minVernierRatio) {
                        return false;
                    }
                    cb2=cb2+1;
                    continue;
                }

                if (score3>=score1 && score3>=score2 && score3>=score4) {
                    cbSum++;
                    if (sr3<minVernierRatio) {
                        return false;
                    }
                    cb3=cb3+1;
                    continue;
                }

                if (score4>=score1 && score4>=score2 && score4>=score3) {
                    cbSum++;
                    if (sr4<minVernierRatio) {
                        return false;
                    }
                    cb4=cb4+1;
                    continue;
                }

                return false;
            }

            // Vernier width
            float barWidth = (fs1 + fs3) / (cb1 + cb3);
            float spaceWidth = (fs2 + fs4) / (cb2 + cb4);
            // Same blend as the left half: two parts the kind's measured width, one part sum / 7.
            float vernierModuleLen = sum / 7.0F;
            meanSpaceWidth = (spaceWidth + spaceWidth + vernierModuleLen) / 3.0F;
            meanBarWidth = (barWidth + barWidth + vernierModuleLen) / 3.0F;

            // Module pattern of the digit
            int colorCode = t1.kind == 1 ? 0 : 1;
            int j;
            for (j=0; j < cb1; j++) {
                D.pattern[j]= colorCode;
            }

            colorCode = t2.kind == 1 ? 0 : 1;
            for (j=0; j < cb2; j++) {
                D.pattern[cb1+j]= colorCode;
            }
            colorCode = t3.kind == 1 ? 0 : 1;

            for (j=0; j < cb3; j++) {
                D.pattern[cb1+cb2+j]= colorCode;
            }
            colorCode = t4.kind == 1 ? 0 : 1;

            for (j=0; j < cb4; j++) {
                D.pattern[cb1+cb2+cb3+j]= colorCode;
            }

            // A right digit with no match fails the pair without touching leftDecoded.
            if (!findRightDigit(D)) {
                return false;
            }

            prevMeanWidth = sum;

            xk += 4;
        }

        // Recorded before the parity and checksum tests below, so the offsets can refer to a pair
        // whose decode then fails.
        startOffset = start;
        endOffset = middle;

        // getFirstDigit may swap the halves, and verifyChecksum and buildResult read them
        // afterwards, so this order is required.
        int compactPrefix = getFirstDigit();

        // -1 when the left half still begins with an even-parity digit or its parity pattern is
        // none of the ten listed.
        if (compactPrefix < 0) {
            return false;
        }

        if (!verifyChecksum(compactPrefix)) {
            return false;
        }

        this.buildResult(compactPrefix);

        // numberSystem, returned by getFormat, becomes 2 only for a 12-digit result; it stays 0
        // for 13 digits.
        if (compactPrefix == 0) {
            numberSystem = 2;
        }

        return true;
    }

    @Override
    public boolean isComplete() {

        // True only when a closing guard passed checkCenterGuard and left digits were looked up in
        // the same decode call.
        if (!centerFound) {
            return false;
        }

        if (!leftDecoded) {
            return false;
        }

        return true;
    }

    @Override
    public int getStartIndex() {
        // Returns the smaller of the two offsets; getEndIndex returns the larger. Both are -1
        // before the first decode.
        if (endOffset < startOffset) {
            return endOffset;
        }
        return startOffset;
    }

    @Override
    public int getEndIndex() {
        if (endOffset < startOffset) {
            return startOffset;
        }
        return endOffset;
    }

    /**
     * Creates the six Digit slots per half used by decodeDigits. The constructor calls it once,
     * and later decodes rewrite the slots rather than replace them.
     */
    protected void initTables() {
        this.leftHalf = new Digit[6];
        this.rightHalf = new Digit[6];

        int t = 0;
        while (t < 6) {
            this.leftHalf[t] = new Digit();
            this.rightHalf[t] = new Digit();
            t++;
        }

    }

    /**
     * 89 modules lie between the end of the start guard and the closing candidate: 6 × 7 + 5 + 6 ×
     * 7. findMiddleGuard scales the guard's mean run width by this.
     */
    protected int getScaleBase() {
        return 89;
    }

    /**
     * Fixes the orientation and returns the leading digit. If leftHalf[0] has even parity, the
     * runs are taken as reversed: swapping leftHalf[h] with rightHalf[5 - h] exchanges the halves
     * and reverses each. If leftHalf[0] is still even after that, the pair is rejected.
     */
    protected int getFirstDigit() {

        // Read backwards: swap and reverse both halves
        if (leftHalf[0].oddParity == false) {
            // Example: h = 0 swaps leftHalf[0] with rightHalf[5], and h = 5 swaps leftHalf[5] with
            // rightHalf[0]; each pair is exchanged exactly once.
            for (int h = 0; h < 6; h++) {
                Digit t = leftHalf[h];
                leftHalf[h] = rightHalf[5 - h];
                rightHalf[5 - h] = t;
            }
        }

        if (leftHalf[0].oddParity == false) {
            return -1;
        }

        // First digit in number system, from the parity pattern of the left half
        boolean evenParity1 = (leftHalf[1].oddParity == false);
        boolean evenParity2 = (leftHalf[2].oddParity == false);
        boolean evenParity3 = (leftHalf[3].oddParity == false);
        boolean evenParity4 = (leftHalf[4].oddParity == false);
        boolean evenParity5 = (leftHalf[5].oddParity == false);

        // All six odd gives 0, the 12-digit case that buildResult leaves without a prefix.
        if (!evenParity1 && !evenParity2 && !evenParity3 && !evenParity4 && !evenParity5) {
            return 0;
        }

        // Each listed pattern has position 0 odd. Parities odd, even, odd, even, even for
        // positions 1 to 5 give 1.
        if (!evenParity1 && evenParity2 && !evenParity3 && evenParity4 && evenParity5) {
            return 1;
        }

        if (!evenParity1 && evenParity2 && evenParity3 && !evenParity4 && evenParity5) {
            return 2;
        }

        if (!evenParity1 && evenParity2 && evenParity3 && evenParity4 && !evenParity5) {
            return 3;
        }

        if (evenParity1 && !evenParity2 && !evenParity3 && evenParity4 && evenParity5) {
            return 4;
        }

        if (evenParity1 && evenParity2 && !evenParity3 && !evenParity4 && evenParity5) {
            return 5;
        }

        if (evenParity1 && evenParity2 && evenParity3 && !evenParity4 && !evenParity5) {
            return 6;
        }

        if (evenParity1 && !evenParity2 && evenParity3 && !evenParity4 && evenParity5) {
            return 7;
        }

        if (evenParity1 && !evenParity2 && evenParity3 && evenParity4 && !evenParity5) {
            return 8;
        }

        if (evenParity1 && evenParity2 && !evenParity3 && evenParity4 && !evenParity5) {
            return 9;
        }

        // Any other mix of parities gives -1, which decodeDigits treats as failure.
        return -1;
    }

    /**
     * Holds one reference or decoded digit: its value, its 7-value module pattern and its parity
     * flag. Table entries use the three-argument constructor; the twelve working slots use the
     * empty one and start at digit -1.
     */
    static class Digit {

        public int digit = -1;
        public int[] pattern = new int[7];
        public boolean oddParity = true;

        public Digit() {
        }

        public Digit(int digit, int[] pattern, boolean oddParity) {
            this.digit = digit;
            this.oddParity = oddParity;

            // Copies the first seven values, so table entries never share arrays with the static
            // patterns; the argument needs at least seven entries.
            int b = 0;
            while (b < 7) {
                this.pattern[b] = pattern[b];
                b++;
            }

        }

        /**
         * True only when all seven values are equal; the first difference ends the comparison.
         */
        public boolean matches(Digit other) {
            for (int i = 0; i < 7; i++) {
                if (this.pattern[i] != other.pattern[i]) {
                    return false;
                }
            }
            return true;
        }
    }
}
