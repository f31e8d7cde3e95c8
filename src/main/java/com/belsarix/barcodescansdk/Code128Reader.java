/*
 * Decodes Code 128 barcodes from a list of alternating bar and space run widths held in a
 * ScanRunTracker. decode first scans forward for a start symbol. That symbol's widths calibrate
 * the thresholds against which every later six-run symbol is rounded to whole modules. Each
 * decoded symbol is stored in the shared symbols array together with the code set active when it
 * was read. When the stop symbol is seen, the weighted checksum is verified and the text is built
 * from the matching codeTable columns. If the forward pass met a guard-bar candidate and did not
 * return, a second pass walks the runs from the last index downward with mirrored readers.
 */
package com.belsarix.barcodescansdk;

/**
 * All decoding state lives in instance fields, so an instance handles one tracker at a time;
 * decode clears its flags at the start, and each accepted start symbol overwrites the calibration
 * fields.
 */
public class Code128Reader extends DefaultScanOptions {

    /**
     * One decoded symbol. value is the codeTable index (−1 until first decoded), pattern is the
     * six-digit width code that was read, and codeSet is the set in force when it was read, which
     * buildResult uses to pick the character column.
     */
    static class Symbol {

        public int value = -1;
        public int pattern = 0;
        public int codeSet = 0;

    }

    /**
     * A row of the symbol table. pattern lists the six element widths in modules as decimal digits
     * (bar, space, bar, space, bar, space), and charA, charB and charC are the text emitted for
     * that value in code sets 0, 1 and 2.
     */
    static class CodeEntry {

        public int index = 0;
        public int pattern = 0;
        public String charA = "";
        public String charB = "";
        public String charC = "";

        public CodeEntry(int index, int pattern, String charA, String charB, String charC) {
            this.pattern = pattern;
            this.index = index;
            this.charA = charA;
            this.charB = charB;
            this.charC = charC;
        }

    }

    /**
     * Bar thresholds set by the start symbol: with a module of m pixels, bandLow is about 1m,
     * unitWidth 2m, bandMid 3m and bandHigh 4m, and the symbol readers round each bar to the
     * nearest of these.
     */
    protected float bandLow = 0.0f;
    protected float unitWidth = 0.0f;
    protected float bandMid = 0.0f;
    protected float bandHigh = 0.0f;
    /**
     * Space thresholds from the same calibration: spaceUnit about 1m, spaceMid 2m, spaceHigh 3m
     * and spaceTop 4m.
     */
    protected float spaceUnit = 0.0f;
    protected float spaceMid = 0.0f;
    protected float spaceHigh = 0.0f;
    protected float spaceTop = 0.0f;
    /**
     * Width of the whole start symbol (11 modules); each later symbol's six-run sum must stay
     * between 70% and 145% of it.
     */
    protected float symbolWidth = 0.0f;
    protected float tolerance = 0.0f;
    protected float spareWidth = 0.0f;
    /**
     * Set by the symbol readers once a stop symbol with an acceptable trailing bar is read; decode
     * uses it to end a pass.
     */
    protected boolean stopFound = false;
    /**
     * Current code set, 0, 1 or 2, selecting the charA, charB or charC column; set by the start
     * symbol and changed by values 99, 100 and 101.
     */
    protected int codeSet = 0;

    /**
     * Row i has index i, so the position returned by findCodeIndex equals the symbol value; each
     * pattern's six digits add up to 11 modules, matching the sum test in the symbol readers.
     */
    private CodeEntry[] codeTable = new CodeEntry[]{
            new CodeEntry(0, 212222, " ", " ", "00"),
            new CodeEntry(1, 222122, "!", "!", "01"),
            new CodeEntry(2, 222221, "\"", "\"", "02"),
            new CodeEntry(3, 121223, "#", "#", "03"),
            new CodeEntry(4, 121322, "$", "$", "04"),
            new CodeEntry(5, 131222, "%", "%", "05"),
            new CodeEntry(6, 122213, "&", "&", "06"),
            new CodeEntry(7, 122312, "'", "'", "07"),
            new CodeEntry(8, 132212, "(", "(", "08"),
            new CodeEntry(9, 221213, ")", ")", "09"),
            new CodeEntry(10, 221312, "*", "*", "10"),
            new CodeEntry(11, 231212, "+", "+", "11"),
            new CodeEntry(12, 112232, ",", ",", "12"),
            new CodeEntry(13, 122132, "-", "-", "13"),
            new CodeEntry(14, 122231, ".", ".", "14"),
            new CodeEntry(15, 113222, "/", "/", "15"),
            new CodeEntry(16, 123122, "0", "0", "16"),
            new CodeEntry(17, 123221, "1", "1", "17"),
            new CodeEntry(18, 223211, "2", "2", "18"),
            new CodeEntry(19, 221132, "3", "3", "19"),
            new CodeEntry(20, 221231, "4", "4", "20"),
            new CodeEntry(21, 213212, "5", "5", "21"),
            new CodeEntry(22, 223112, "6", "6", "22"),
            new CodeEntry(23, 312131, "7", "7", "23"),
            new CodeEntry(24, 311222, "8", "8", "24"),
            new CodeEntry(25, 321122, "9", "9", "25"),
            new CodeEntry(26, 321221, ":", ":", "26"),
            new CodeEntry(27, 312212, ";", ";", "27"),
            new CodeEntry(28, 322112, "<", "<", "28"),
            new CodeEntry(29, 322211, "=", "=", "29"),
            new CodeEntry(30, 212123, ">", ">", "30"),
            new CodeEntry(31, 212321, "?", "?", "31"),
            new CodeEntry(32, 232121, "@", "@", "32"),
            new CodeEntry(33, 111323, "A", "A", "33"),
            new CodeEntry(34, 131123, "B", "B", "34"),
            new CodeEntry(35, 131321, "C", "C", "35"),
            new CodeEntry(36, 112313, "D", "D", "36"),
            new CodeEntry(37, 132113, "E", "E", "37"),
            new CodeEntry(38, 132311, "F", "F", "38"),
            new CodeEntry(39, 211313, "G", "G", "39"),
            new CodeEntry(40, 231113, "H", "H", "40"),
            new CodeEntry(41, 231311, "I", "I", "41"),
            new CodeEntry(42, 112133, "J", "J", "42"),
            new CodeEntry(43, 112331, "K", "K", "43"),
            new CodeEntry(44, 132131, "L", "L", "44"),
            new CodeEntry(45, 113123, "M", "M", "45"),
            new CodeEntry(46, 113321, "N", "N", "46"),
            new CodeEntry(47, 133121, "O", "O", "47"),
            new CodeEntry(48, 313121, "P", "P", "48"),
            new CodeEntry(49, 211331, "Q", "Q", "49"),
            new CodeEntry(50, 231131, "R", "R", "50"),
            new CodeEntry(51, 213113, "S", "S", "51"),
            new CodeEntry(52, 213311, "T", "T", "52"),
            new CodeEntry(53, 213131, "U", "U", "53"),
            new CodeEntry(54, 311123, "V", "V", "54"),
            new CodeEntry(55, 311321, "W", "W", "55"),
            new CodeEntry(56, 331121, "X", "X", "56"),
            new CodeEntry(57, 312113, "Y", "Y", "57"),
            new CodeEntry(58, 312311, "Z", "Z", "58"),
            new CodeEntry(59, 332111, "[", "[", "59"),
            new CodeEntry(60, 314111, "\\", "\\", "60"),
            new CodeEntry(61, 221411, "]", "]", "61"),
            new CodeEntry(62, 431111, "^", "^", "62"),
            new CodeEntry(63, 111224, "_", "_", "63"),
            new CodeEntry(64, 111422, "", "`", "64"),
            new CodeEntry(65, 121124, "", "a", "65"),
            new CodeEntry(66, 121421, "", "b", "66"),
            new CodeEntry(67, 141122, "", "c", "67"),
            new CodeEntry(68, 141221, "", "d", "68"),
            new CodeEntry(69, 112214, "", "e", "69"),
            new CodeEntry(70, 112412, "", "f", "70"),
            new CodeEntry(71, 122114, "", "g", "71"),
            new CodeEntry(72, 122411, "", "h", "72"),
            new CodeEntry(73, 142112, "\t", "i", "73"),
            new CodeEntry(74, 142211, "\n", "j", "74"),
            new CodeEntry(75, 241211, "", "k", "75"),
            new CodeEntry(76, 221114, "", "l", "76"),
            new CodeEntry(77, 413111, "", "m", "77"),
            new CodeEntry(78, 241112, "", "n", "78"),
            new CodeEntry(79, 134111, "", "o", "79"),
            new CodeEntry(80, 111242, "", "p", "80"),
            new CodeEntry(81, 121142, "", "q", "81"),
            new CodeEntry(82, 121241, "", "r", "82"),
            new CodeEntry(83, 114212, "", "s", "83"),
            new CodeEntry(84, 124112, "", "t", "84"),
            new CodeEntry(85, 124211, "", "u", "85"),
            new CodeEntry(86, 411212, "", "v", "86"),
            new CodeEntry(87, 421112, "", "w", "87"),
            new CodeEntry(88, 421211, "", "x", "88"),
            new CodeEntry(89, 212141, "", "y", "89"),
            new CodeEntry(90, 214121, "", "z", "90"),
            new CodeEntry(91, 412121, "", "{", "91"),
            new CodeEntry(92, 111143, "", "|", "92"),
            new CodeEntry(93, 111341, "", "}", "93"),
            new CodeEntry(94, 131141, "", "~", "94"),
            new CodeEntry(95, 114113, "", "", "95"),
            new CodeEntry(96, 114311, "", "", "96"),
            new CodeEntry(97, 411113, "", "", "97"),
            new CodeEntry(98, 411311, "", "", "98"),
            new CodeEntry(99, 113141, "", "", "99"),
            new CodeEntry(100, 114131, "", "", ""),
            new CodeEntry(101, 311141, "", "", ""),
            new CodeEntry(102, 411131, "", "", ""),
            new CodeEntry(103, 211412, "", " ", ""),
            new CodeEntry(104, 211214, "", " ", ""),
            new CodeEntry(105, 211232, "", " ", ""),
            new CodeEntry(106, 233111, "", " ", "")
    };
    /**
     * Symbols of the current pass: slot 0 holds the start symbol, followed by data, checksum and
     * stop; the length caps how many symbols decode accepts.
     */
    private Symbol[] symbols = new Symbol[30];
    /**
     * Slot of the checksum symbol, one below the stop symbol's slot; data symbols occupy slots 1
     * to symbolCount − 1.
     */
    private int symbolCount = 0;
    private String result = null;
    private boolean valid = false;
    private boolean startFound = false;
    private boolean endFound = false;
    public boolean reversed = false;
    /**
     * Set by isStartPattern while refusing a candidate with the guard layout; it stays set for the
     * rest of the forward pass and decides whether the reversed pass runs.
     */
    protected boolean guardFound = false;
    /**
     * Run indexes of the start symbol and of the stop symbol's first run; in the reversed pass
     * startPosition is the larger one.
     */
    public int startPosition = -1;
    public int endPosition = -1;

    /**
     * Allocates every symbol slot once; decode reuses these objects and overwrites each slot it
     * later reads.
     */
    public Code128Reader() {
        this.enabled = true;
        this.initSymbols();
    }

    /**
     * Tests whether the six runs from startingPart form start A, B or C and, if so, calibrates the
     * thresholds and records the start in symbols[0]. Example, 3-pixel module, runs 6,3,3,6,3,12:
     * tolerance stays 0.60, the first three sum to 12 so the expected width is 33, v4=6 misses the
     * start A range (at least 7.8) but fits 2×v2, v5 ≤ v1, and v6=12 lies within 0.7 to 1.4 of 12,
     * so start B is accepted.
     */
    private boolean isStartPattern(int startingPart, ScanRunTracker tracker) {
        int partCount = tracker.segmentCount;
        // check if there are enough parts to decode a symbol
        if ((startingPart + 20) >= partCount) return false;
        // check if the first parts have the correct types
        Transition tr1 = tracker.runSegments[startingPart];
        // Kind 2 runs are the ones measured as bars and kind 1 as spaces; a start symbol must
        // begin with a bar and alternate.
        if (tr1.kind != 2) return false;
        Transition tr2 = tracker.runSegments[startingPart + 1];
        if (tr2.kind != 1) return false;
        float v1 = tr1.width;
        float v2 = tr2.width;
        // Every start symbol opens with a 2-module bar followed by a 1-module space and a 1-module
        // bar, so neither of those may exceed the first bar.
        if (v2 > v1) return false;
        Transition tr3 = tracker.runSegments[startingPart + 2];
        if (tr3.kind != 2) return false;
        Transition tr4 = tracker.runSegments[startingPart + 3];
        if (tr4.kind != 1) return false;
        float v3 = tr3.width;
        float v4 = tr4.width;
        if (v3 > v1) return false;
        Transition tr5 = tracker.runSegments[startingPart + 4];
        if (tr5.kind != 2) return false;
        Transition tr6 = tracker.runSegments[startingPart + 5];
        if (tr6.kind != 1) return false;
        float v5 = tr5.width;
        float v6 = tr6.width;
        // check the tolerance for each component part
        float tolerance = 0.60f;
        // A first bar under 6 loosens the accepted ratio range from 0.6–1.67 to 0.5–2 of the
        // expected value.
        if (v1 < 6) tolerance = 0.50f;
        float margin = 1.0f / tolerance;
        if (v2 > (margin * v3)) return false;
        if (v2 < (v3 * tolerance)) return false;
        if (v1 < (2.0f * v3 * tolerance)) return false;
        if (v1 > (2.0f * v3 * margin)) return false;
        // The first three runs span 4 modules in each start symbol, so s6/4 estimates one module
        // and ×11 the full symbol; s6=12 gives 33.
        float s6 = (v1 + v2 + v3);
        float wholeSym = (s6 + v4 + v5 + v6);
        float expected = ((s6 / 4.0f) * 11);
        float lowWidth = expected * 0.70f;
        // With expected 33, totals from 23.1 to 47.85 pass.
        if (wholeSym > (1.45f * expected)) return false;
        if (wholeSym < lowWidth) return false;
        // check for guard bars
        if ((v5 > v1) && (v6 > v2)) {
            if (v6 > (1.9f * v4)) {
                if (v4 <= (v2 * margin)) {
                    Transition tr7 = tracker.runSegments[startingPart + 6];
                    if (tr7.kind == 2) {
                        float v7 = tr7.width;
                        if ((v7 > v3) && (v7 < v5)) {
                            this.guardFound = true;
                            return false;
                        }
                    }
                }
            }
        }
        // Each start symbol's middle space is at least as wide as its first space.
        if (v4 < v2) return false;
        // type A start pattern ?
        expected = (4 * v2);
        if ((v4 >= (0.65f * expected)) && (v4 <= (expected * 1.45f))) {
            if (v5 > (margin * v3)) return false;
            if (v5 < (v3 * tolerance)) return false;
            if (v6 < v2) return false;
            float spaceWidth = 2.0f * v2;
            if (v6 > (margin * spaceWidth)) return false;
            if (v6 < (spaceWidth * tolerance)) return false;
            // (v3 + v1)/3 is one module because v1 + v3 spans three; v1 is two modules and v6 the
            // 2-module space, and the other thresholds are sums of these, giving the 3- and
            // 4-module bounds.
            this.bandLow = (v3 + v1) / 3.0f;
            this.unitWidth = v1;
            this.spaceUnit = v2;
            this.spaceMid = v6;
            this.tolerance = tolerance;
            this.symbolWidth = wholeSym;
            this.bandMid = this.bandLow + this.unitWidth;
            this.bandHigh = this.unitWidth + this.unitWidth;
            this.spaceHigh = this.spaceMid + this.spaceUnit;
            this.spaceTop = this.spaceMid + this.spaceMid;
            this.symbols[0].value = 103; // start A
            this.symbols[0].codeSet = 0;
            this.codeSet = 0;
            return true;
        }
        // Start B and C both have a 2-module middle space, so v4 must fall within the tolerance of
        // 2×v2.
        expected = (v2 * 2.0f);
        if (v4 > (expected * margin)) return false;
        if (v4 < (expected * tolerance)) return false;
        // type B start pattern ?
        if (v5 <= v1) {
            if (v6 <= v4) return false;
            double spaceLimit = v4 * 2.0f;
            if (v6 > (1.4 * spaceLimit)) return false;
            if (v6 < (spaceLimit * 0.7)) return false;
            this.bandLow = (v1 + v3) / 3.0f;
            this.unitWidth = v1;
            this.spaceUnit = v2;
            this.spaceMid = v4;
            this.tolerance = tolerance;
            this.symbolWidth = wholeSym;
            this.bandMid = this.bandLow + this.unitWidth;
            this.bandHigh = this.unitWidth + this.unitWidth;
            this.spaceHigh = this.spaceMid + this.spaceUnit;
            this.spaceTop = this.spaceMid + this.spaceMid;
            this.symbols[0].value = 104; // start B
            this.symbols[0].codeSet = 0;
            this.codeSet = 1;
            return true;
        }
        // type C start pattern ?
        if (v5 < v1) return false;
        // Start C ends with a 3-module bar (0.7 to 1.4 times 3×v3) and a 2-module space like v4.
        double barLimit = v3 * 3.0f;
        if (v5 > (1.4 * barLimit)) return false;
        if (v5 < (barLimit * 0.7)) return false;
        if (v6 > (margin * v4)) return false;
        if (v6 < (v4 * tolerance)) return false;
        this.bandLow = (v1 + v3) / 3.0f;
        this.unitWidth = v1;
        this.spaceUnit = v2;
        this.spaceMid = v4;
        this.tolerance = tolerance;
        this.symbolWidth = wholeSym;
        this.bandMid = this.bandLow + this.unitWidth;
        this.bandHigh = this.unitWidth + this.unitWidth;
        this.spaceHigh = this.spaceMid + this.spaceUnit;
        this.spaceTop = this.spaceMid + this.spaceMid;
        this.symbols[0].value = 105; // start C
        this.symbols[0].codeSet = 0;
        this.codeSet = 2;
        return true;
    }

    /**
     * Reads the six runs from startingPart as one data, checksum or stop symbol into
     * symbols[partCount], using the thresholds from the last accepted start symbol. It returns
     * false, leaving codeSet unchanged, when the width range, the 11-module sum, the table lookup
     * or the stop's trailing bar fails.
     */
    private boolean decodeSymbol(int startingPart, ScanRunTracker tracker, int partCount) {
        int len1 = tracker.segmentCount;
        // check if there are enough parts to decode a symbol
        if ((startingPart + 6) >= len1) return false;
        // check if the first parts have the correct types
        Transition tr1 = tracker.runSegments[startingPart];
        if (tr1.kind != 2) return false;
        Transition tr2 = tracker.runSegments[startingPart + 1];
        if (tr2.kind != 1) return false;
        Transition tr3 = tracker.runSegments[startingPart + 2];
        if (tr3.kind != 2) return false;
        Transition tr4 = tracker.runSegments[startingPart + 3];
        if (tr4.kind != 1) return false;
        Transition tr5 = tracker.runSegments[startingPart + 4];
        if (tr5.kind != 2) return false;
        Transition tr6 = tracker.runSegments[startingPart + 5];
        if (tr6.kind != 1) return false;
        // save
        float v1 = tr1.width;
        float v2 = tr2.width;
        float v3 = tr3.width;
        float v4 = tr4.width;
        float v5 = tr5.width;
        float v6 = tr6.width;
        // check length for symbol - stop in (106) is 13 modules long
        float wholeSymbol = (v1 + v2 + v3 + v4 + v5 + v6);
        // Each symbol is compared with the start symbol's width, not with its neighbour's.
        float expected = this.symbolWidth;
        float lowWidth = expected * 0.70f;
        float highWidth = 1.45f * expected;
        // The do/while(false) block lets every failed check break to the shared false return.
        do {
            if (wholeSymbol > highWidth) break;
            if (wholeSymbol < lowWidth) break;
            // ok, length is within acceptable limits (-30 % / +45 %)
            // try to determine the widths of the elements (3 bars, 3 spaces)
            int bar1, bar2, bar3, sp1, sp2, sp3;
            // try to identify bar1
            if (v1 < this.unitWidth) { // narrow module ?
                if (v1 > this.bandLow) { // 1 or 2 ?
                    bar1 = ((this.unitWidth - v1) > (v1 - this.bandLow)) ? 1 : 2;
                } else bar1 = 1; // one unit wide
            } else if (v1 < this.bandMid) { // medium module ?
                bar1 = ((this.bandMid - v1) > (v1 - this.unitWidth)) ? 2 : 3;
            } else if (v1 < this.bandHigh) { // high module ?
                bar1 = ((this.bandHigh - v1) > (v1 - this.bandMid)) ? 3 : 4;
            } else bar1 = 4; // 4 unit wide
            // try to identify bar2
            if (v3 < this.unitWidth) { // narrow module ?
                if (v3 > this.bandLow) { // 1 or 2 ?
                    bar2 = ((this.unitWidth - v3) > (v3 - this.bandLow)) ? 1 : 2;
                } else bar2 = 1; // one unit wide
            } else if (v3 < this.bandMid) { // medium module ?
                bar2 = ((this.bandMid - v3) > (v3 - this.unitWidth)) ? 2 : 3;
            } else if (v3 < this.bandHigh) { // high module ?
                bar2 = ((this.bandHigh - v3) > (v3 - this.bandMid)) ? 3 : 4;
            } else bar2 = 4; // 4 unit wide
            // try to identify bar3
            if (v5 < this.unitWidth) { // narrow module ?
                if (v5 > this.bandLow) { // 1 or 2 ?
                    bar3 = ((this.unitWidth - v5) > (v5 - this.bandLow)) ? 1 : 2;
                } else bar3 = 1; // one unit wide
            } else if (v5 < this.bandMid) { // medium module ?
                bar3 = ((this.bandMid - v5) > (v5 - this.unitWidth)) ? 2 : 3;
            } else if (v5 < this.bandHigh) { // high module ?
                bar3 = ((this.bandHigh - v5) > (v5 - this.bandMid)) ? 3 : 4;
            } else bar3 = 4; // 4 unit wide
            // try to identify space1
            if (v2 < this.spaceMid) { // narrow module ?
                if (v2 > this.spaceUnit) { // 1 or 2 ?
                    sp1 = ((this.spaceMid - v2) > (v2 - this.spaceUnit)) ? 1 : 2;
                } else sp1 = 1; // one unit wide
            } else if (v2 < this.spaceHigh) { // medium module ?
                sp1 = ((this.spaceHigh - v2) > (v2 - this.spaceMid)) ? 2 : 3;
            } else if (v2 < this.spaceTop) { // high module ?
                sp1 = ((this.spaceTop - v2) > (v2 - this.spaceHigh)) ? 3 : 4;
            } else sp1 = 4; // 4 unit wide
            // try to identify space2
            if (v4 < this.spaceMid) { // narrow module ?
                if (v4 > this.spaceUnit) { // 1 or 2 ?
                    sp2 = ((this.spaceMid - v4) > (v4 - this.spaceUnit)) ? 1 : 2;
                } else sp2 = 1; // one unit wide
            } else if (v4 < this.spaceHigh) { // medium module ?
                sp2 = ((this.spaceHigh - v4) > (v4 - this.spaceMid)) ? 2 : 3;
            } else if (v4 < this.spaceTop) { // high module ?
                sp2 = ((this.spaceTop - v4) > (v4 - this.spaceHigh)) ? 3 : 4;
            } else sp2 = 4; // 4 unit wide
            // try to identify space3
            if (v6 < this.spaceMid) { // narrow module ?
                if (v6 > this.spaceUnit) { // 1 or 2 ?
                    sp3 = ((this.spaceMid - v6) > (v6 - this.spaceUnit)) ? 1 : 2;
                } else sp3 = 1; // one unit wide
            } else if (v6 < this.spaceHigh) { // medium module ?
                sp3 = ((this.spaceHigh - v6) > (v6 - this.spaceMid)) ? 2 : 3;
            } else if (v6 < this.spaceTop) { // high module ?
                sp3 = ((this.spaceTop - v6) > (v6 - this.spaceHigh)) ? 3 : 4;
            } else sp3 = 4; // 4 unit wide
            // verify the total width - should be 11 modules
            if ((bar1 + sp1 + bar2 + sp2 + bar3 + sp3) != 11) break;
            // Packs the six widths as decimal digits in run order; 2,1,1,2,1,4 gives 211214, row
            // 104.
            int value = (((((((((bar1 * 10) + sp1) * 10) + bar2) * 10) + sp2) * 10) + bar3) * 10) + sp3;
            this.symbols[partCount].pattern = value;
            // try to find the symbol in table
            int index = findCodeIndex(value);
            if (index < 0) break;
            this.symbols[partCount].value = codeTable[index].index;
            // check for stop pattern
            if (this.symbols[partCount].value == 106) {
                // verify the final bar of the stop pattern
                   Transition tr7 = tracker.runSegments[startingPart + 6];
                   // startingPart + 6 exists because the opening length check required it. The
                   // trailing bar must be at least bandLow and below bandMid, so it has to round
                   // to 2 modules.
                   if (tr7.kind != 2) break;
                   float v7 = tr7.width;
                   if (v7 < this.bandLow) break;
                   if (v7 >= this.bandMid) break;
                // ok, stop pattern found
                this.stopFound = true;
            }
            // save current code set
            this.symbols[partCount].codeSet = this.codeSet;
            // check for code set switch
            if (this.symbols[partCount].value == 99) { // type C ?
                // The symbol keeps the set in force before its own switch, so a switch only
                // affects later symbols: value 99 read in set 1 is stored with set 1, and the
                // symbols after it use set 2.
                if (this.codeSet != 2) {
                    this.codeSet = 2;
                }
            } else if (this.symbols[partCount].value == 100) { // type B ?
                if (this.codeSet != 1) {
                    this.codeSet = 1;
                }
            } else if (this.symbols[partCount].value == 101) { // type - A ?
                if (this.codeSet != 0) {
                    this.codeSet = 0;
                }
            }
            // symbol complete and decoded
            return true;
        } while (false);
        // symbol not complete or not able to decode
        return false;
    }

    /**
     * Mirror of isStartPattern for runs stored in reverse: v1 is the run at endingPart and v2 to
     * v6 are the five runs below it, so at least 21 runs must end at endingPart. It applies the
     * same width tests and calibration, but it has no guard test and never changes guardFound.
     */
    private boolean isStartPatternReversed(int endingPart, ScanRunTracker tracker) {
        int partCount = tracker.segmentCount;
        // check if there are enough parts to decode a symbol
        if ((endingPart - 20) < 0) return false;
        // check if the first parts have the correct types
        Transition tr1 = tracker.runSegments[endingPart];
        if (tr1.kind != 2) return false;
        Transition tr2 = tracker.runSegments[endingPart - 1];
        if (tr2.kind != 1) return false;
        Transition tr3 = tracker.runSegments[endingPart - 2];
        if (tr3.kind != 2) return false;
        Transition tr4 = tracker.runSegments[endingPart - 3];
        if (tr4.kind != 1) return false;
        Transition tr5 = tracker.runSegments[endingPart - 4];
        if (tr5.kind != 2) return false;
        Transition tr6 = tracker.runSegments[endingPart - 5];
        if (tr6.kind != 1) return false;
        // save
        float v1 = tr1.width;
        float v2 = tr2.width;
        float v3 = tr3.width;
        float v4 = tr4.width;
        float v5 = tr5.width;
        float v6 = tr6.width;
        // check the tolerance for each component part
        if (v2 > v1) return false;
        if (v3 > v1) return false;
        if (v4 < v2) return false;
        float tolerance = 0.60f;
        if (v1 < 6) tolerance = 0.50f;
        float margin = 1.0f / tolerance;
        if (v2 > (margin * v3)) return false;
        if (v2 < (v3 * tolerance)) return false;
        if (v1 < (2.0f * v3 * tolerance)) return false;
        if (v1 > (2.0f * v3 * margin)) return false;
        float s6 = (v1 + v2 + v3);
        float wholeSym = (s6 + v4 + v5 + v6);
        float expected = ((s6 / 4.0f) * 11);
        float lowWidth = expected * 0.70f;
        if (wholeSym > (1.45f * expected)) return false;
        if (wholeSym < lowWidth) return false;
        // type A start pattern ?
        expected = (4 * v2);
        if ((v4 >= (0.65f * expected)) && (v4 <= (expected * 1.45f))) {
            if (v5 > (margin * v3)) return false;
            if (v5 < (v3 * tolerance)) return false;
            if (v6 < v2) return false;
            float spaceWidth = 2.0f * v2;
            if (v6 > (margin * spaceWidth)) return false;
            if (v6 < (spaceWidth * tolerance)) return false;
            this.bandLow = (v3 + v1) / 3.0f;
            this.unitWidth = v1;
            this.spaceUnit = v2;
            this.spaceMid = v6;
            this.tolerance = tolerance;
            this.symbolWidth = wholeSym;
            this.bandMid = this.bandLow + this.unitWidth;
            this.bandHigh = this.unitWidth + this.unitWidth;
            this.spaceHigh = this.spaceMid + this.spaceUnit;
            this.spaceTop = this.spaceMid + this.spaceMid;
            this.symbols[0].value = 103; // start A
            this.symbols[0].codeSet = 0;
            this.codeSet = 0;
            return true;
        }
        expected = (v2 * 2.0f);
        if (v4 > (expected * margin)) return false;
        if (v4 < (expected * tolerance)) return false;
        // type B start pattern ?
        if (v5 <= v1) {
            if (v6 <= v4) return false;
            double spaceLimit = 2.0f * v4;
            if (v6 > (1.4 * spaceLimit)) return false;
            if (v6 < (spaceLimit * 0.7)) return false;
            this.bandLow = (v3 + v1) / 3.0f;
            this.unitWidth = v1;
            this.spaceUnit = v2;
            this.spaceMid = v4;
            this.tolerance = tolerance;
            this.symbolWidth = wholeSym;
            this.bandMid = this.bandLow + this.unitWidth;
            this.bandHigh = this.unitWidth + this.unitWidth;
            this.spaceHigh = this.spaceMid + this.spaceUnit;
            this.spaceTop = this.spaceMid + this.spaceMid;
            this.symbols[0].value = 104; // start B
            this.symbols[0].codeSet = 0;
            this.codeSet = 1;
            return true;
        }
        // type C start pattern ?
        if (v5 < v1) return false;
        double barLimit = v3 * 3.0f;
        if (v5 > (1.4 * barLimit)) return false;
        if (v5 < (barLimit * 0.7)) return false;
        if (v6 > (margin * v4)) return false;
        if (v6 < (v4 * tolerance)) return false;
        this.bandLow = (v3 + v1) / 3.0f;
        this.unitWidth = v1;
        this.spaceUnit = v2;
        this.spaceMid = v4;
        this.tolerance = tolerance;
        this.symbolWidth = wholeSym;
        this.bandMid = this.bandLow + this.unitWidth;
        this.bandHigh = this.unitWidth + this.unitWidth;
        this.spaceHigh = this.spaceMid + this.spaceUnit;
        this.spaceTop = this.spaceMid + this.spaceMid;
        this.symbols[0].value = 105; // start C
        this.symbols[0].codeSet = 0;
        this.codeSet = 2;
        return true;
    }

    /**
     * Mirror of decodeSymbol, reading runs downward from endingPart with the stop's trailing bar
     * at endingPart − 6; rounding, lookup and code-set handling are identical.
     */
    private boolean decodeSymbolReversed(int endingPart, ScanRunTracker tracker, int partCount) {
        int len1 = tracker.segmentCount;
        // check if there are enough parts to decode a symbol
        if ((endingPart - 6) < 0) return false;
        // check if the first parts have the correct types
        Transition tr1 = tracker.runSegments[endingPart];
        if (tr1.kind != 2) return false;
        Transition tr2 = tracker.runSegments[endingPart - 1];
        if (tr2.kind != 1) return false;
        Transition tr3 = tracker.runSegments[endingPart - 2];
        if (tr3.kind != 2) return false;
        Transition tr4 = tracker.runSegments[endingPart - 3];
        if (tr4.kind != 1) return false;
        Transition tr5 = tracker.runSegments[endingPart - 4];
        if (tr5.kind != 2) return false;
        Transition tr6 = tracker.runSegments[endingPart - 5];
        if (tr6.kind != 1) return false;
        // save
        float v1 = tr1.width;
        float v2 = tr2.width;
        float v3 = tr3.width;
        float v4 = tr4.width;
        float v5 = tr5.width;
        float v6 = tr6.width;
        // check length for symbol - stop in (106) is 13 modules long
        float wholeSymbol = (v1 + v2 + v3 + v4 + v5 + v6);
        float expected = this.symbolWidth;
        float lowWidth = expected * 0.70f;
        float highWidth = 1.45f * expected;
        do {
            if (wholeSymbol > highWidth) break;
            if (wholeSymbol < lowWidth) break;
            // ok, length is within acceptable limits (-30 % / +45 %)
            // try to determine the widths of the elements (3 bars, 3 spaces)
            int bar1, bar2, bar3, sp1, sp2, sp3;
            // try to identify bar1
            if (v1 < this.unitWidth) { // narrow module ?
                if (v1 > this.bandLow) { // 1 or 2 ?
                    bar1 = ((this.unitWidth - v1) > (v1 - this.bandLow)) ? 1 : 2;
                } else bar1 = 1; // one unit wide
            } else if (v1 < this.bandMid) { // medium module ?
                bar1 = ((this.bandMid - v1) > (v1 - this.unitWidth)) ? 2 : 3;
            } else if (v1 < this.bandHigh) { // high module ?
                bar1 = ((this.bandHigh - v1) > (v1 - this.bandMid)) ? 3 : 4;
            } else bar1 = 4; // 4 unit wide
            // try to identify bar2
            if (v3 < this.unitWidth) { // narrow module ?
                if (v3 > this.bandLow) { // 1 or 2 ?
                    bar2 = ((this.unitWidth - v3) > (v3 - this.bandLow)) ? 1 : 2;
                } else bar2 = 1; // one unit wide
            } else if (v3 < this.bandMid) { // medium module ?
                bar2 = ((this.bandMid - v3) > (v3 - this.unitWidth)) ? 2 : 3;
            } else if (v3 < this.bandHigh) { // high module ?
                bar2 = ((this.bandHigh - v3) > (v3 - this.bandMid)) ? 3 : 4;
            } else bar2 = 4; // 4 unit wide
            // try to identify bar3
            if (v5 < this.unitWidth) { // narrow module ?
                if (v5 > this.bandLow) { // 1 or 2 ?
                    bar3 = ((this.unitWidth - v5) > (v5 - this.bandLow)) ? 1 : 2;
                } else bar3 = 1; // one unit wide
            } else if (v5 < this.bandMid) { // medium module ?
                bar3 = ((this.bandMid - v5) > (v5 - this.unitWidth)) ? 2 : 3;
            } else if (v5 < this.bandHigh) { // high module ?
                bar3 = ((this.bandHigh - v5) > (v5 - this.bandMid)) ? 3 : 4;
            } else bar3 = 4; // 4 unit wide
            // try to identify space1
            if (v2 < this.spaceMid) { // narrow module ?
                if (v2 > this.spaceUnit) { // 1 or 2 ?
                    sp1 = ((this.spaceMid - v2) > (v2 - this.spaceUnit)) ? 1 : 2;
                } else sp1 = 1; // one unit wide
            } else if (v2 < this.spaceHigh) { // medium module ?
                sp1 = ((this.spaceHigh - v2) > (v2 - this.spaceMid)) ? 2 : 3;
            } else if (v2 < this.spaceTop) { // high module ?
                sp1 = ((this.spaceTop - v2) > (v2 - this.spaceHigh)) ? 3 : 4;
            } else sp1 = 4; // 4 unit wide
            // try to identify space2
            if (v4 < this.spaceMid) { // narrow module ?
                if (v4 > this.spaceUnit) { // 1 or 2 ?
                    sp2 = ((this.spaceMid - v4) > (v4 - this.spaceUnit)) ? 1 : 2;
                } else sp2 = 1; // one unit wide
            } else if (v4 < this.spaceHigh) { // medium module ?
                sp2 = ((this.spaceHigh - v4) > (v4 - this.spaceMid)) ? 2 : 3;
            } else if (v4 < this.spaceTop) { // high module ?
                sp2 = ((this.spaceTop - v4) > (v4 - this.spaceHigh)) ? 3 : 4;
            } else sp2 = 4; // 4 unit wide
            // try to identify space3
            if (v6 < this.spaceMid) { // narrow module ?
                if (v6 > this.spaceUnit) { // 1 or 2 ?
                    sp3 = ((this.spaceMid - v6) > (v6 - this.spaceUnit)) ? 1 : 2;
                } else sp3 = 1; // one unit wide
            } else if (v6 < this.spaceHigh) { // medium module ?
                sp3 = ((this.spaceHigh - v6) > (v6 - this.spaceMid)) ? 2 : 3;
            } else if (v6 < this.spaceTop) { // high module ?
                sp3 = ((this.spaceTop - v6) > (v6 - this.spaceHigh)) ? 3 : 4;
            } else sp3 = 4; // 4 unit wide
            // verify the total width - should be 11 modules
            if ((bar1 + sp1 + bar2 + sp2 + bar3 + sp3) != 11) break;
            int value = (((((((((bar1 * 10) + sp1) * 10) + bar2) * 10) + sp2) * 10) + bar3) * 10) + sp3;
            this.symbols[partCount].pattern = value;
            // try to find the symbol in table
            int index = findCodeIndex(value);
            if (index < 0) break;
            this.symbols[partCount].value = codeTable[index].index;
            // check for stop pattern
            if (this.symbols[partCount].value == 106) {
                // verify the final bar of the stop pattern
                   Transition tr7 = tracker.runSegments[endingPart - 6];
                   if (tr7.kind != 2) break;
                   float v7 = tr7.width;
                   if (v7 < this.bandLow) break;
                   if (v7 >= this.bandMid) break;
                // ok, stop pattern found
                this.stopFound = true;
            }
            // save current code set
            this.symbols[partCount].codeSet = this.codeSet;
            // check for code set switch
            if (this.symbols[partCount].value == 99) { // type C ?
                if (this.codeSet != 2) {
                    this.codeSet = 2;
                }
            } else if (this.symbols[partCount].value == 100) { // type B ?
                if (this.codeSet != 1) {
                    this.codeSet = 1;
                }
            } else if (this.symbols[partCount].value == 101) { // type - A ?
                if (this.codeSet != 0) {
                    this.codeSet = 0;
                }
            }
            // symbol complete and decoded
            return true;
        } while (false);
        // symbol not complete or not able to decode
        return false;
    }

    /**
     * Returns the decoded text or null. Each pass alternates between looking for a start symbol
     * one run at a time and reading symbols six runs at a time. A failed symbol sends the pass
     * back to start searching, and a stop symbol ends it after the checksum check.
     */
    @Override
    public String decode(ScanRunTracker tracker, boolean strict) {
        this.startFound = false;
        this.valid = false;
        this.endFound = false;
        this.stopFound = false;
        this.result = null;
        this.guardFound = false;
        if (tracker == null) return null;
        int partCount = tracker.segmentCount;
        // The forward scan stops five runs before the end; each reader also checks the run count
        // it needs.
        int end = partCount - 5;
        // decode in normal direction
        int startingPart = 0;
        int scanStep = 1;
        int maxSymbols = this.symbols.length;
        boolean startPattern = false;
        // Slot in symbols for the next symbol; it becomes 1 right after the start symbol.
        int partCounter = 0;
        do {
            boolean res;
            if (startPattern) {
                res = decodeSymbol(startingPart, tracker, partCounter);
                if (!res) {
                    // After a failed symbol the search resumes at that symbol's first run: the −1
                    // here and the +1 step below cancel out, so those runs are retried as a start
                    // symbol.
                    partCounter = 0;
                    startingPart -= 1;
                    scanStep = 1;
                    startPattern = false;
                } else {
                    if (this.stopFound) {
                        // end or symbol found
                        this.endPosition = startingPart;
                        // partCounter is the stop symbol's slot, so the checksum sits one slot
                        // lower: start, two data symbols, checksum and stop put the stop in slot 4
                        // and symbolCount at 3.
                        this.symbolCount = partCounter - 1;
                        boolean csumRes = this.verifyChecksum();
                        // skip this barcode and reset data
                        if (!csumRes) return null;
                        this.buildResult();
                        System.out.println("Code128 Normal Normal");
                        return this.result;
                    } else {
                        partCounter += 1;
                        // Gives up on codes with more symbols than the symbols array can hold.
                        if (partCounter >= maxSymbols) return null;
                    }
                }
            } else {
                res = isStartPattern(startingPart, tracker);
                // guardFound is only set while a candidate is being refused, so this break fires
                // on the first start symbol accepted after a guard candidate earlier in the pass,
                // ending the forward pass.
                if (res) {
                    // check for guard bars
                    if (this.guardFound) {
                        // skip this start pattern candidate
                        break;
                    }
                    this.startPosition = startingPart;
                    this.startFound = true;
                    this.stopFound = false;
                    startPattern = true;
                    partCounter = 1; // include start pattern
                    scanStep = 6; // each symbol spans six transitions
                }
            }
            // go to the next transition
            startingPart += scanStep;
        } while (startingPart < end);
        // With no guard candidate the forward result stands.
        if (!this.guardFound) {
            return null; // failed to find start pattern
        }
        // guard bars were found, retry in reversed direction
        this.startFound = false;
        this.valid = false;
        this.endFound = false;
        this.stopFound = false;
        this.result = null;
        // The reversed pass starts at the last segment and walks toward index 0, so startPosition
        // ends above endPosition. getStartIndex and getEndIndex order the pair either way.
        startingPart = partCount - 1;
        // The downward walk continues while the index is above 5.
        end = 5;
        scanStep = 1;
        maxSymbols = symbols.length;
        startPattern = false;
        partCounter = 0;
        do {
            boolean res;
            if (startPattern) {
                res = decodeSymbolReversed(startingPart, tracker, partCounter);
                if (!res) {
                    partCounter = 0;
                    // This is the same retry as the forward pass, mirrored: the +1 here and the
                    // −scanStep below leave the index on the failed symbol's first run.
                    startingPart += 1;
                    scanStep = 1;
                    startPattern = false;
                } else {
                    if (this.stopFound) {
                        // end or symbol found
                        this.endPosition = startingPart;
                        this.symbolCount = partCounter - 1;
                        boolean csumRes = this.verifyChecksum();
                        // skip this barcode and reset data
                        if (!csumRes) return null;
                        System.out.println("Code128 Reversed Reversed ");
                        this.buildResult();
                        // break rather than return, so the shared return below yields the built
                        // text.
                        break;
                    } else {
                        partCounter += 1;
                        if (partCounter >= maxSymbols) return null;
                    }
                }
            } else {
                res = isStartPatternReversed(startingPart, tracker);
                if (res) {
                    this.startPosition = startingPart;
                    this.startFound = true;
                    this.stopFound = false;
                    startPattern = true;
                    partCounter = 1; // include start pattern
                    scanStep = 6; // each symbol spans six transitions
                }
            }
            // go to the next transition
            startingPart -= scanStep;
        } while (startingPart > end);
        // return the result
        return this.result;
    }

    @Override
    public boolean hasCandidate() {
        return this.valid;
    }

    @Override
    public boolean handlesFormat(int code) {
        // Matches the format code that getFormat reports.
        return (code == 4);
    }

    /**
     * Linear search of the 107 rows for an exact pattern. It returns the first matching position,
     * which equals the symbol value, or −1 when the rounded widths form no listed pattern.
     */
    protected int findCodeIndex(int value) {
        int count = this.codeTable.length;
        for (int i=0; i<count; ++i) {
            if (this.codeTable[i].pattern == value) return i;
        }
        return -1;
    }

    @Override
    public boolean isStartFound() {
        return this.startFound;
    }

    @Override
    public int getFormat() {
        return 4;
    }

    @Override
    public boolean isComplete() {
        // decode clears both flags at the start of every call.
        if (!this.endFound) return false;
        if (!this.valid) return false;
        return true;
    }

    @Override
    public int getStartIndex() {
        // the lower of the two positions
        if (this.endPosition < this.startPosition) {
            return endPosition;
        }
        return this.startPosition;
    }

    @Override
    public int getEndIndex() {
        // the higher of the two positions
        if (this.endPosition < this.startPosition) {
            return startPosition;
        }
        return this.endPosition;
    }

    protected void initSymbols() {
        int len1 = this.symbols.length;
        for (int i=0; i<len1; ++i) {
            this.symbols[i] = new Symbol();
        }
    }

    /**
     * Weighted check: the start value with weight 1, plus each data value times its slot, modulo
     * 103, must equal the checksum symbol. For start B (104) with data 33 and 34: 104 + 33×1 +
     * 34×2 = 205, and 205 mod 103 = 102, so slot 3 must hold 102.
     */
    protected boolean verifyChecksum() {
        if (this.symbolCount <= 1) return false; // at least one char + checksum
        int len = this.symbols.length;
        // symbolCount indexes symbols, so it must stay below the array length.
        if (this.symbolCount >= len) return false;
        int csum = this.symbols[0].value; // start code counts with weight 1
        for (int i=1; i<this.symbolCount; ++i) {
            csum += (this.symbols[i].value * i);
        }
        csum = csum % 103; // checksum
        return (csum == this.symbols[this.symbolCount].value);
    }

    /**
     * Concatenates the data symbols in slots 1 to symbolCount − 1, leaving out start, checksum and
     * stop. Each symbol's text comes from the column of the code set recorded with it: value 12
     * read in set 2 gives "12", and in set 1 gives ",". result stays null for the counts
     * verifyChecksum rejects.
     */
    protected void buildResult() {
        this.result = null;
        if (this.symbolCount <= 1) return;
        int count = this.symbols.length;
        if (this.symbolCount >= count) return;
        StringBuilder builder = new StringBuilder();
        for (int i=1; i<this.symbolCount; ++i) {
            Symbol sym = this.symbols[i];
            String tmp = (sym.codeSet == 0) ? this.codeTable[sym.value].charA : (sym.codeSet == 1) ? this.codeTable[sym.value].charB : this.codeTable[sym.value].charC;
            builder.append(tmp);
        }
        this.result = builder.toString();
    }

} // class Code128Reader
