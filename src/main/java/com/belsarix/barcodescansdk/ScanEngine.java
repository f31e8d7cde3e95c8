/*
 * Finds and decodes one-dimensional barcodes in luminance frames on a background thread, with an
 * optional second thread for QR finder detection. submitFrame copies a frame into framePool and
 * starts the scan thread on first use. scanLoop takes each filled slot, loads its pixels and scan
 * phases into fields and calls decodeFrame, or decodeCrossScan in fastMode. decodeFrame probes a
 * grid of rows and columns with a cheap edge test, turns promising lines into angled candidates,
 * resamples each one across the frame with sampleScanLines and hands the samples to a
 * BarcodeReader. A read is published only after the firstResult/secondResult confirmation and the
 * ScanHistory filter, then reported to the ScanResultListener; frames without a published result
 * go to the QR pool when QR mode is on. The decode methods share scratch fields, and configure
 * must run before frames are decoded because it allocates the line buffers.
 */
package com.belsarix.barcodescansdk;

import android.graphics.ImageFormat;
import android.os.Process;

public class ScanEngine {
    /**
     * Cosine and sine of i·π/90 for i from 0 to 89, filled by initTrigTables; static, so every
     * constructor rewrites the same shared arrays with the same values.
     */
    public static double[] cosTable;
    public static double[] sinTable;
    /**
     * Smallest brightness change counted as an edge by the row, column and line walks; static, so
     * the value scanLoop picks for a frame is shared by all instances.
     */
    static int edgeThreshold;

    static {
        edgeThreshold = 8;
        cosTable = new double[90];
        sinTable = new double[90];
    }

    /**
     * Set by configure but overwritten by decodeFrame and decodeCrossScan from stride and
     * dataLength, so configure's values only size the pools and buffers.
     */
    protected int height;
    protected int width;
    public int rotation;
    protected int lumaStep;
    public int imageFormat;
    /**
     * Refers to the data array of the frame slot being decoded, not a copy; it is meaningful only
     * between peekFilled and releaseSlot in scanLoop.
     */
    private byte[] pixels;
    /**
     * Number of valid bytes in pixels; decodeFrame derives the frame height as dataLength /
     * stride.
     */
    private int dataLength;
    /**
     * Row pitch in bytes; decodeFrame and decodeCrossScan divide by it and also take it as the
     * frame width, so it must hold a nonzero value before the first frame is decoded.
     */
    public int stride;
    /**
     * Seventeen trackers per direction; decodeFrame passes line indices below 17, so each row or
     * column probed in one pass has its own tracker.
     */
    protected ScanRunTracker[] rowScanLines;
    protected ScanRunTracker[] colScanLines;
    /**
     * centerLine holds the samples of the line being decoded; upperLine and lowerLine hold the
     * same walk shifted by lineSpacing on both axes and are tried when the center read is only
     * partial.
     */
    public ScanRunTracker centerLine;
    public ScanRunTracker upperLine;
    public ScanRunTracker lowerLine;
    /**
     * Endpoints of the last sampled line of a frame that published a result, copied at the end of
     * decodeFrame and decodeCrossScan.
     */
    public ScanRunTracker lastLine;
    /**
     * Set by sampleScanLines and cleared when a frame ends with no published text, so lastLine
     * only follows published reads.
     */
    public boolean hasScanLine;
    /**
     * Text published for the current frame, or null; the decode methods clear it while a read
     * still waits for confirmation.
     */
    public String resultText;
    public int resultType;
    /**
     * The two most recent reads; a new read is published only when it matches one of them, as
     * traced in decodeAngledLine.
     */
    public String firstResult;
    public String secondResult;
    /**
     * True once any line in the current frame produced text, published or not; it ends the
     * two-pass loop in decodeFrame and stops the ±0.1 radian retries in decodeCandidates.
     */
    private boolean decodeSucceeded;
    /**
     * Scratch holder for the current brightness sample in checkLineContrast and measureRun.
     */
    private IntTriple pixelSample;
    private ScanResultListener resultCallback;
    private ScanThread scanThread;
    /**
     * scanThreadLock guards thread creation; scanLoopLock is held by scanLoop for its whole run
     * and notified when the loop ends.
     */
    protected Object scanThreadLock;
    protected Object scanLoopLock;
    private boolean scanRunning;
    /**
     * Offsets of the first probed row or column inside its spacing; scanLoop loads them from each
     * frame and decodeFrame advances them after each pass.
     */
    private int horizontalPhase;
    private int altHorizontalPhase;
    private int verticalPhase;
    private int altVerticalPhase;
    /**
     * When true, the first pass of decodeFrame skips the row scan and goes straight to columns.
     */
    private boolean skipFirstPass;
    /**
     * True when the last pass's row or column scan set lineRetry.
     */
    public boolean trackingActive;
    protected boolean overlayEnabled;
    private CornerTracker resultTracker;
    /**
     * Set by decodeCandidates when a candidate decoded or the reader reported progress;
     * decodeFrame then moves the phases by one pixel instead of a sixth of the spacing.
     */
    public boolean lineRetry;
    /**
     * Longest stretch of small steps, in samples, that keeps an edge run alive in the bar-pattern
     * tests; decodeFrame sets it to a thirtieth of the short side.
     */
    protected int maxLineSegment;
    protected BarcodeReader lineDecoder;
    /**
     * Shift between centerLine and its upper and lower neighbours; decodeFrame sets it to a
     * hundredth of the short side, 4 for a 480-pixel side.
     */
    protected int lineSpacing;
    private RingBuffer framePool;
    /**
     * angleStep is π/4 per octant, rightAngle is used when dx is zero, fullCircle wraps angles,
     * and angleTolerance is the window below which the remaining angle selects an octant.
     */
    private double angleStep;
    private double rightAngle;
    private double fullCircle;
    private double angleTolerance;
    public float zoom;
    /**
     * Remembers published texts; decodeFrame suppresses a text it reports as already seen.
     */
    private ScanHistory resultFilter;
    /**
     * Cycles 0, 1, 2 per frame; scan lines whose index mod 3 equals it use the lower minScore 5.
     */
    private int framePhase;
    /**
     * Focus value of the current frame, passed back unchanged in onScanResult.
     */
    public float lensFocus;
    /**
     * When true, decodeFrame hands the frame to decodeCrossScan instead of the grid scan.
     */
    protected boolean fastMode;
    /**
     * setQrMode creates qrFramePool when this turns on and drops the pool and qrDecoder when it
     * turns off.
     */
    private boolean qrModeEnabled;
    private FrameRingBuffer qrFramePool;
    private QrThread qrThread;
    protected Object qrThreadLock;
    protected Object qrLoopLock;
    private boolean qrRunning;
    private QrFinderDetector qrDecoder;

    /**
     * Builds an engine with no frame geometry; the line trackers are created only by configure,
     * and every decode path dereferences them, so configure must run before the first frame is
     * decoded.
     */
    public ScanEngine() {

        this.height = 0;
        this.width = 0;
        this.rotation = 0;
        this.lumaStep = 1;
        this.imageFormat = ImageFormat.YUV_420_888;
        this.pixels = null;
        this.dataLength = 0;
        this.stride = 0;
        this.rowScanLines = null;
        this.colScanLines = null;
        this.centerLine = null;
        this.upperLine = null;
        this.lowerLine = null;
        this.lastLine = null;
        this.hasScanLine = false;
        this.resultText = null;
        this.resultType = 0;
        this.firstResult = null;
        this.secondResult = null;
        this.decodeSucceeded = false;
        this.pixelSample = new IntTriple();
        this.resultCallback = null;
        this.scanThread = null;
        this.scanThreadLock = new Object();
        this.scanLoopLock = new Object();
        this.scanRunning = false;
        this.horizontalPhase = 0;
        this.altHorizontalPhase = 0;
        this.verticalPhase = 0;
        this.altVerticalPhase = 0;
        this.skipFirstPass = false;
        this.trackingActive = false;
        this.overlayEnabled = false;
        this.resultTracker = new CornerTracker();
        this.lineRetry = false;
        this.maxLineSegment = 100;
        this.lineDecoder = new BarcodeReader();
        this.lineSpacing = 1;
        this.framePool = new RingBuffer();
        this.angleStep = Math.PI / 4;
        this.rightAngle = Math.PI / 2;
        this.fullCircle = 2 * Math.PI;
        this.angleTolerance = 0.321750554;
        this.zoom = 1.0f;
        this.resultFilter = new ScanHistory();
        this.framePhase = 0;
        this.lensFocus = 0.0f;
        this.fastMode = false;
        this.qrModeEnabled = false;
        this.qrFramePool = null;
        this.qrThread = null;
        this.qrThreadLock = new Object();
        this.qrLoopLock = new Object();
        this.qrRunning = false;
        this.qrDecoder = null;
        // Refills the static tables; repeating it per instance writes the same values.
        this.initTrigTables();
    }

    /**
     * Decodes along the full-frame line through (x1, y1) and (x2, y2), averaging each sample with
     * two neighbours across the line, then runs the two-read confirmation without corner
     * refinement. It returns true whenever any text is read, even text held back for confirmation,
     * so callers stop trying further lines.
     */
    private boolean decodeAngledLine(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        // absDx and absDy start as signed deltas because the atan below needs the signs; they
        // become magnitudes only further down.
        double absDx = dx;
        int dy = y2 - y1;
        double absDy = dy;
        double angle;
        if(absDx == 0) {
            angle = rightAngle;
        }
        else {
            // atan yields a value in (−π/2, π/2); a negative value becomes one in (3π/2, 2π) after
            // the wrap below.
            angle = Math.atan(absDy / absDx);
        }

        if(angle > fullCircle) {
            angle -= fullCircle;
        }

        if(angle < 0) {
            angle += fullCircle;
        }

        // pick the perpendicular neighbour offsets for the octant of the line
        boolean matched;
        int firstDx;
        int firstDy;
        int secondDx;
        int secondDy;
        // Each test subtracts π/4 and the first remainder under angleTolerance chooses the
        // neighbour offsets. A vertical line has angle π/2: the tests see π/2 and π/4, both above
        // angleTolerance, then 0, which gives the left and right neighbours (−1, 0) and (1, 0).
        if(angle < angleTolerance) {
            matched = true;
            secondDy = -1;
            firstDy = 1;
        }
        else {
            matched = false;
            secondDy = 0;
            firstDy = 0;
        }

        // For a line at 45°, slope 1, the first test sees π/4 and fails, this one sees 0 and picks
        // (−1, 1) and (1, −1), the two pixels across the diagonal.
        angle -= angleStep;
        if(!matched && angle < angleTolerance) {
            matched = true;
            secondDy = -1;
            firstDy = 1;
            secondDx = 1;
            firstDx = -1;
        }
        else {
            secondDx = 0;
            firstDx = 0;
        }

        angle -= angleStep;
        if(!matched && angle < angleTolerance) {
            matched = true;
            secondDy = 0;
            firstDy = 0;
            secondDx = 1;
            firstDx = -1;
        }

        angle -= angleStep;
        if(!matched && angle < angleTolerance) {
            matched = true;
            secondDy = 1;
            firstDy = -1;
            secondDx = 1;
            firstDx = -1;
        }

        angle -= angleStep;
        if(!matched && angle < angleTolerance) {
            matched = true;
            secondDy = 1;
            firstDy = -1;
            secondDx = 0;
            firstDx = 0;
        }

        angle -= angleStep;
        if(!matched && angle < angleTolerance) {
            matched = true;
            secondDy = 1;
            firstDy = -1;
            secondDx = -1;
            firstDx = 1;
        }

        angle -= angleStep;
        if(!matched && angle < angleTolerance) {
            matched = true;
            secondDy = 0;
            firstDy = 0;
            secondDx = -1;
            firstDx = 1;
        }

        angle -= angleStep;
        if(!matched && angle < angleTolerance) {
            matched = true;
            secondDy = -1;
            firstDy = 1;
            secondDx = -1;
            firstDx = 1;
        }

        angle -= angleStep;
        if(!matched && angle < angleTolerance) {
            secondDx = 0;
            secondDy = -1;
            firstDx = 0;
            firstDy = 1;
        }

        // From here only the magnitudes matter, to decide whether the line is shallow or steep.
        if(absDx < 0) {
            absDx = -absDx;
        }

        if(absDy < 0) {
            absDy = -absDy;
        }

        // startX, startY, endX and endY hold the endpoints x1, y1, x2, y2 that
        // sampleScanLines walks. Axis-aligned lines are handled first so the intercept formulas
        // below never divide by zero.
        if(x2 == x1) {
            this.centerLine.startX = x1;
            this.centerLine.startY = 0;
            this.centerLine.endX = x1;
            this.centerLine.endY = height;
        }
        else if(y2 == y1) {
            this.centerLine.startX = 0;
            this.centerLine.startY = y1;
            this.centerLine.endX = width;
            this.centerLine.endY = y1;
        }
        else {
            // A shallow line spans the full width. intercept is y at x = 0 and endY is y at x
            // = width. For (0,10) to (100,60) on a 640-wide frame this gives (0,10) to (640,330).
            if(absDx > absDy) {
                float run = dx;
                float intercept = (y1 * x2 - x1 * y2) / run;
                this.centerLine.startX = 0;
                this.centerLine.startY = ((int)intercept);
                this.centerLine.endX = width;
                this.centerLine.endY = ((int)(dy / run * width + intercept));
            }
            else {
                float rise = dy;
                float intercept = (x1 * y2 - y1 * x2) / rise;
                this.centerLine.startX = ((int)intercept);
                this.centerLine.startY = 0;
                this.centerLine.endX = ((int)(dx / rise * height + intercept));
                this.centerLine.endY = height;
            }
        }

        // Fills centerLine, upperLine and lowerLine from the endpoints just stored.
        this.sampleScanLines(firstDx, firstDy, secondDx, secondDy);
        int threshold = edgeThreshold;
        this.lineDecoder.hasCandidate = false;
        this.lineDecoder.hasPartial = false;
        String text = null;
        ScanRunTracker decodedLine;
        // The center line is decoded first; the two shifted lines are tried only when the reader
        // reports a partial match on it.
        while(true) {
            if(threshold >= edgeThreshold) {
                this.centerLine.classifyRuns(threshold);
                text = this.lineDecoder.decode(this.centerLine);
                if(text != null) {
                    // Without overlay the line reference is not needed, so a successful read
                    // leaves the loop with text kept and decodedLine null.
                    if(overlayEnabled) {
                        decodedLine = this.centerLine;
                        break;
                    }
                }
                else if(this.lineDecoder.hasPartial) {
                    this.upperLine.classifyRuns(threshold);
                    text = this.lineDecoder.decode(this.upperLine);
                    if(text != null) {
                        if(overlayEnabled) {
                            decodedLine = this.upperLine;
                            break;
                        }
                    }
                    else {
                        this.lowerLine.classifyRuns(threshold);
                        text = this.lineDecoder.decode(this.lowerLine);
                        if(text != null) {
                            if(overlayEnabled) {
                                decodedLine = this.lowerLine;
                                break;
                            }
                        }
                        else if(this.lineDecoder.hasCandidate) {
                            threshold -= 2;
                            continue;
                        }
                    }
                }
            }

            decodedLine = null;
            break;
        }

        if(text == null) {
            return false;
        }

        this.decodeSucceeded = true;
        this.resultType = this.lineDecoder.resultFormat;
        // First read of a sequence is remembered but not published. Reads A, A publish the second
        // A, which matches firstResult while secondResult is empty; reads A, B, B park B in
        // secondResult, then the second B matches it, becomes firstResult and is published.
        if(this.firstResult == null) {
            this.firstResult = text;
            this.resultText = null;
            return true;
        }

        this.resultText = text;
        // A read matching firstResult is published when secondResult is empty or equal to it as
        // well; otherwise secondResult is replaced and nothing is published.
        if(this.resultText.compareTo(this.firstResult) == 0) {
            if(this.secondResult == null) {
                this.secondResult = this.resultText;
                if(overlayEnabled) {
                    // The tracker needs the current frame and the line the text came from to place
                    // its outline.
                    this.resultTracker.setImage(this.pixels, this.dataLength, this.stride, this.width, this.height);
                    this.resultTracker.trackLabeled(decodedLine, this.lineDecoder.resultStart, this.lineDecoder.resultEnd, text);
                }

                return true;
            }

            if(this.resultText.compareTo(this.secondResult) == 0) {
                if(overlayEnabled) {
                    this.resultTracker.setImage(this.pixels, this.dataLength, this.stride, this.width, this.height);
                    this.resultTracker.trackLabeled(decodedLine, this.lineDecoder.resultStart, this.lineDecoder.resultEnd, text);
                }

                return true;
            }

            // With the reader's resultFlag set, a read that is a substring of secondResult does
            // not replace it.
            if(!this.lineDecoder.resultFlag || this.secondResult.indexOf(this.resultText) < 0) {
                this.secondResult = this.resultText;
            }

            this.resultText = null;
            return true;
        }

        // A read differing from firstResult is parked unpublished in an empty secondResult.
        if(this.secondResult == null) {
            this.secondResult = this.resultText;
            this.resultText = null;
            return true;
        }

        if(this.resultText.compareTo(this.secondResult) == 0) {
            this.firstResult = this.resultText;
            if(overlayEnabled) {
                this.resultTracker.setImage(this.pixels, this.dataLength, this.stride, this.width, this.height);
                this.resultTracker.trackLabeled(decodedLine, this.lineDecoder.resultStart, this.lineDecoder.resultEnd, text);
            }

            return true;
        }

        // Two disagreeing reads shift the pair, so firstResult and secondResult always hold the
        // newest two distinct reads.
        if(!this.lineDecoder.resultFlag || this.secondResult.indexOf(this.resultText) < 0) {
            this.firstResult = this.secondResult;
            this.secondResult = this.resultText;
        }

        this.resultText = null;
        return true;
    }

    /**
     * Decodes exactly the given segment with zero neighbour offsets, so each sample is one pixel;
     * decodeCrossScan uses it. Before the two-read confirmation it may refine the symbol's corners
     * with resultTracker and retry along lines across the symbol.
     */
    private boolean decodeSegment(int x1, int y1, int x2, int y2) {
        this.centerLine.startX = x1;
        this.centerLine.startY = y1;
        this.centerLine.endX = x2;
        this.centerLine.endY = y2;
        this.sampleScanLines(0, 0, 0, 0);
        int threshold = edgeThreshold;
        this.lineDecoder.hasCandidate = false;
        this.lineDecoder.hasPartial = false;
        String text = null;
        ScanRunTracker decodedLine;
        while(true) {
            if(threshold >= edgeThreshold) {
                this.centerLine.classifyRuns(threshold);
                text = this.lineDecoder.decode(this.centerLine);
                if(text != null) {
                    decodedLine = this.centerLine;
                    break;
                }

                if(this.lineDecoder.hasPartial) {
                    this.upperLine.classifyRuns(threshold);
                    text = this.lineDecoder.decode(this.upperLine);
                    if(text != null) {
                        decodedLine = this.upperLine;
                        break;
                    }

                    this.lowerLine.classifyRuns(threshold);
                    text = this.lineDecoder.decode(this.lowerLine);
                    if(text != null) {
                        decodedLine = this.lowerLine;
                        break;
                    }

                    if(this.lineDecoder.hasCandidate) {
                        threshold -= 2;
                        continue;
                    }
                }
            }

            decodedLine = null;
            break;
        }

        if(text == null) {
            return false;
        }

        this.decodeSucceeded = true;
        this.resultType = this.lineDecoder.resultFormat;
        boolean refine;
        boolean fixedFormat;
        boolean related;
        // Format codes 5 and 3 always go through corner refinement with fixedFormat set; other
        // formats only when the read agrees with an earlier one, either equal to firstResult while
        // secondResult is empty, or equal to a secondResult that differs from firstResult.
        if(this.resultType != 5 && this.resultType != 3) {
            if(this.secondResult == null) {
                refine = this.firstResult != null && this.firstResult.compareTo(text) == 0;
                related = false;
            }
            else if(this.firstResult != null && this.secondResult.compareTo(this.firstResult) != 0 && this.secondResult.compareTo(text) == 0) {
                // related marks a pair the history reports as repeated; it later sets resultFlag,
                // which changes how the confirmation treats substrings.
                related = this.resultFilter.isRepeatedPair(text, this.firstResult);
                refine = true;
            }
            else {
                refine = false;
                related = false;
            }

            fixedFormat = false;
        }
        else {
            refine = true;
            related = false;
            fixedFormat = true;
        }

        if(refine) {
            this.resultTracker.setImage(this.pixels, this.dataLength, this.stride, this.width, this.height);
            this.resultTracker.refineCorners(decodedLine, this.lineDecoder.resultStart, this.lineDecoder.resultEnd);
            // When the tracker sets failed, its four corner points are used for up to two retries
            // along lines across the symbol.
            if(this.resultTracker.failed) {
                // First retry: from the midpoint C of side (x1, y1)–(x2, y2) to the midpoint of
                // side (x3, y3)–(x4, y4).
                int centerX = (this.resultTracker.x1 + this.resultTracker.x2) / 2;
                int centerY = (this.resultTracker.y1 + this.resultTracker.y2) / 2;
                if(this.decodeAngledLine(centerX, centerY, (this.resultTracker.x3 + this.resultTracker.x4) / 2, (this.resultTracker.y3 + this.resultTracker.y4) / 2)) {
                    return true;
                }

                // Second retry: the point X on line (x3, y3)–(x4, y4) with |X−P1|² − |X−C|² = r²,
                // where P1 = (x1, y1) and r = |P1−C|. By Pythagoras this holds exactly when X−C is
                // perpendicular to side P1–P2, so the retry line leaves C at right angles to that
                // side.
                int sideX = this.resultTracker.x1 - this.resultTracker.x2;
                int sideY = this.resultTracker.y1 - this.resultTracker.y2;
                double radius = Math.sqrt(sideX * sideX + sideY * sideY) / 2.0;
                int cornerX = this.resultTracker.x1;
                int cornerY = this.resultTracker.y1;
                // distance, deltaX and deltaY are that condition expanded into the linear form
                // deltaX·x + deltaY·y = distance.
                double distance = radius * radius + centerX * centerX + centerY * centerY - cornerX * cornerX - cornerY * cornerY;
                double deltaY = (centerY - cornerY) * 2;
                double deltaX = (centerX - cornerX) * 2;
                int x3 = this.resultTracker.x3;
                int y3 = this.resultTracker.y3;
                int x4 = this.resultTracker.x4;
                int y4 = this.resultTracker.y4;
                // The crossing needs a slope for the far side, so a vertical far side (x4 == x3)
                // skips the second retry.
                if(x4 != x3) {
                    double run = x4 - x3;
                    double slope = (y4 - y3) / run;
                    double intercept = (y3 * x4 - y4 * x3) / run;
                    // Substituting y = slope·x + intercept of the far side into the linear form
                    // gives the x of the crossing.
                    int crossX = (int) ((distance - intercept * deltaY) / (deltaY * slope + deltaX));
                    if(this.decodeAngledLine(centerX, centerY, crossX, (int) (slope * crossX + intercept))) {
                        return true;
                    }

                    // For codes 5 and 3 a failed second retry discards the read.
                    if(fixedFormat) {
                        return false;
                    }

                    if(related) {
                        this.lineDecoder.resultFlag = true;
                    }
                }
                else {
                    // Without the second retry a code 5 or 3 read counts as handled but is not
                    // published.
                    if(fixedFormat) {
                        this.resultText = null;
                        return true;
                    }

                    if(related) {
                        this.lineDecoder.resultFlag = true;
                    }
                }
            }
            else if(related) {
                this.lineDecoder.resultFlag = true;
            }
        }

        // Same two-read confirmation as decodeAngledLine, except that a read equal to firstResult
        // with secondResult empty is held back while resultFlag is set.
        if(this.firstResult == null) {
            this.firstResult = text;
            this.resultText = null;
            return true;
        }

        this.resultText = text;
        if(this.resultText.compareTo(this.firstResult) == 0) {
            if(this.secondResult == null) {
                this.secondResult = this.resultText;
                if(this.lineDecoder.resultFlag) {
                    this.resultText = null;
                }
                else if(overlayEnabled) {
                    this.resultTracker.setImage(this.pixels, this.dataLength, this.stride, this.width, this.height);
                    this.resultTracker.trackLabeled(decodedLine, this.lineDecoder.resultStart, this.lineDecoder.resultEnd, text);
                }

                return true;
            }

            if(this.resultText.compareTo(this.secondResult) == 0) {
                if(overlayEnabled) {
                    this.resultTracker.setImage(this.pixels, this.dataLength, this.stride, this.width, this.height);
                    this.resultTracker.trackLabeled(decodedLine, this.lineDecoder.resultStart, this.lineDecoder.resultEnd, text);
                }

                return true;
            }

            if(!this.lineDecoder.resultFlag || this.secondResult.indexOf(this.resultText) < 0) {
                this.secondResult = this.resultText;
            }

            this.resultText = null;
            return true;
        }

        if(this.secondResult == null) {
            this.secondResult = this.resultText;
            this.resultText = null;
            return true;
        }

        if(this.resultText.compareTo(this.secondResult) == 0) {
            this.firstResult = this.resultText;
            if(overlayEnabled) {
                this.resultTracker.setImage(this.pixels, this.dataLength, this.stride, this.width, this.height);
                this.resultTracker.trackLabeled(decodedLine, this.lineDecoder.resultStart, this.lineDecoder.resultEnd, text);
            }

            return true;
        }

        if(!this.lineDecoder.resultFlag || this.secondResult.indexOf(this.resultText) < 0) {
            this.firstResult = this.secondResult;
            this.secondResult = this.resultText;
        }

        this.resultText = null;
        return true;
    }

    /**
     * Index i holds the angle i·π/90 radians, so the 90 entries run in steps of π/90 from 0 to
     * 89π/90.
     */
    private void initTrigTables() {
        int i;
        for(i = 0; i < 90; ++i) {
            double angle = i * Math.PI / 90;
            cosTable[i] = Math.cos(angle);
            sinTable[i] = Math.sin(angle);
        }

    }

    /**
     * Creates every tracker with room for height + width samples; sampleScanLines takes at most
     * one sample per step along the longer axis, so any line across the frame fits.
     */
    private void allocateBuffers() {
        this.colScanLines = new ScanRunTracker[17];
        this.rowScanLines = new ScanRunTracker[17];
        this.centerLine = new ScanRunTracker();
        this.upperLine = new ScanRunTracker();
        this.lowerLine = new ScanRunTracker();
        this.lastLine = new ScanRunTracker();
        int v2 = this.height + this.width;
        this.centerLine.allocate(v2);
        this.upperLine.allocate(v2);
        this.lowerLine.allocate(v2);
        int i;
        for(i = 0; i < this.colScanLines.length; ++i) {
            this.colScanLines[i] = new ScanRunTracker();
            this.colScanLines[i].allocate(v2);
            // Column trackers get octantOffset 90 and row trackers 0; decodeLineAtAngle adds this
            // to the candidate angle before choosing neighbour offsets.
            this.colScanLines[i].orientation = 90;
            this.colScanLines[i].octantOffset = 90;
        }

        for(i = 0; i < this.rowScanLines.length; ++i) {
            this.rowScanLines[i] = new ScanRunTracker();
            this.rowScanLines[i].allocate(v2);
            this.rowScanLines[i].orientation = 90;
            this.rowScanLines[i].octantOffset = 0;
        }

    }

    /**
     * Starts the decode thread with scanRunning set; priority 5 is Thread.NORM_PRIORITY, and
     * scanLoop raises its own priority through Process once running.
     */
    private void startScanThread() {
        if(this.scanThread == null) {
            synchronized(this.scanThreadLock) {
                this.scanRunning = true;
                this.scanThread = new ScanThread();
                this.scanThread.setPriority(5);
                this.scanThread.start();
            }
        }
    }

    /**
     * QR counterpart of startScanThread, running qrScanLoop.
     */
    private void startQrThread() {
        if(this.qrThread == null) {
            synchronized(this.qrThreadLock) {
                this.qrRunning = true;
                this.qrThread = new QrThread();
                this.qrThread.setPriority(5);
                this.qrThread.start();
            }
        }
    }

    /**
     * Refines a candidate's angle only for lines spanning a full column (startX == endX, startY ==
     * 0) or a full row (startY == endY, startX == 0), and only when candidate.bestStart is a valid
     * index whose stored sample equals 2. That index replaces y for a column or x for a row, so
     * refineAngle probes from that position on the line; otherwise the stored angle is returned
     * unchanged.
     */
    protected int findBestAngle(int x, int y, ScanRunTracker line, RotationState candidate) {
        if(line.startX == line.endX && line.startY == 0) {
            y = candidate.bestStart;
            if(y < 0) {
                return candidate.angleDegrees;
            }

            if(line.runWidths[y] != 2) {
                return candidate.angleDegrees;
            }
        }
        else {
            if(line.startY != line.endY || line.startX != 0) {
                return candidate.angleDegrees;
            }

            x = candidate.bestStart;
            if(x < 0) {
                return candidate.angleDegrees;
            }

            if(line.runWidths[x] != 2) {
                return candidate.angleDegrees;
            }
        }

        return this.refineAngle(x, y, candidate);
    }

    public String describePrefix(String text, int format) {
        return this.lineDecoder.describePrefix(text, format);
    }

    /**
     * Clears both running flags and drops the thread references; each loop checks its flag once
     * per iteration, and the next submitted frame starts a fresh thread because the reference is
     * null.
     */
    public void reset() {
        scanRunning = false;
        qrRunning = false;
        scanThread = null;
        qrThread = null;
    }

    /**
     * Drops the current pixel reference, resizes the frame pools to width × height and reallocates
     * all scan buffers. lumaStep becomes 1 for YUV_420_888 and YV12 and is otherwise left
     * unchanged.
     */
    public void configure(int imageFormat, int width, int height, int rotation) {
        this.rotation = rotation;
        this.imageFormat = imageFormat;
        this.width = width;
        this.height = height;
        if(this.imageFormat == ImageFormat.YUV_420_888 || this.imageFormat == ImageFormat.YV12) {
            lumaStep = 1;
        }

        // One byte per pixel: slots hold width × height bytes, and submitFrame truncates longer
        // frames to that.
        int len = this.width * this.height;
        pixels = null;
        this.framePool.initSlots(len);
        // The QR pool exists only while QR mode is on, so it is resized only then.
        if(qrModeEnabled == true && qrFramePool != null) {
            qrFramePool.init(len);
        }

        // The trackers are sized from width + height, so they are rebuilt on every call.
        allocateBuffers();
    }

    /**
     * Walks row y pixel by pixel and feeds a sticky edge type to line.addRun: 2 after a drop
     * larger than edgeThreshold, 1 after a rise larger than it, otherwise the last value. trend
     * starts at 0, so the first pixel counts as a rise when brighter than edgeThreshold. With
     * threshold 8, pixels 200, 198, 120 give types 1, 1, 2.
     */
    public void scanRow(int y, ScanRunTracker line) {
        int rowOffset = this.stride * y;
        line.startX = 0;
        line.startY = y;
        line.endX = this.width;
        line.endY = y;
        line.reset();
        int runType = 0;
        int dropThreshold = -edgeThreshold;
        int prevPixel = 0;
        int trend = 0;
        while(prevPixel < this.width) {
            int currentPixel = pixels[rowOffset + prevPixel] & 255;
            int delta = currentPixel - trend;
            if(delta < dropThreshold) {
                runType = 2;
            }
            else if(delta > edgeThreshold) {
                runType = 1;
            }

            line.addRun(runType, this, prevPixel, y, maxLineSegment, false);
            ++prevPixel;
            trend = currentPixel;
        }

        line.finishCandidate();
    }

    public void setResultCallback(ScanResultListener cb) {
        resultCallback = cb;
    }

    /**
     * Asks the listener to repaint so the overlay change shows at once.
     */
    public void setOverlayEnabled(boolean v) {
        overlayEnabled = v;
        if(resultCallback != null) {
            resultCallback.postInvalidate();
        }
    }

    public void configureLineDecoder(boolean enabled, int format) {
        lineDecoder.setFormatEnabled(enabled, format);
    }

    /**
     * Passes the validity and value to the tracker's highlight and asks the listener to repaint.
     */
    public void recordResult(boolean valid, String value) {
        resultTracker.setHighlight(valid, value);
        if(resultCallback != null) {
            resultCallback.postInvalidate();
        }
    }

    /**
     * Cheap test for bar-like structure along a row, comparing pixels two apart. Steps larger than
     * 8 either way are edges, and a rise after a drop adds one dark-light cycle to
     * currentRunLength. Small steps add to deltaAccum; a drift beyond ±11 or more than
     * maxLineSegment small steps ends the alternation. The row passes as soon as a count above 4
     * is recorded when an alternation ends.
     */
    protected boolean isBarPatternRow(int rowIndex) {
        boolean dropping=false;
        boolean rising =false;
        int bestRunLength=0;
        int currentRunLength=0;
        // 8 × 1.4 truncates to 11, the drift of small steps allowed within one alternation.
        int limit = (int)(8 * 1.4f);
        int limit2 = -limit;
        int i = stride * rowIndex;
        // The first comparison is against offset 0 of the row, then samples at offsets 2, 4, …
        // below width.
        int lastSample = pixels[i]&255;
        int j = i + 2;
        i += width;
        int runLength = 0;
        int deltaAccum = 0;
        for(;j < i;) {
            int pixel = pixels[j] & 255;
            int delta = pixel - lastSample;
            if(delta <= 8 && delta >= -8) {
                if(dropping || rising) {
                    deltaAccum += delta;
                    ++runLength;
                    if(deltaAccum > limit || (deltaAccum < limit2) || (runLength > maxLineSegment)) {
                        if(currentRunLength > bestRunLength) {
                            if(currentRunLength > 4) {
                                return true;
                            }

                            bestRunLength = currentRunLength;
                            currentRunLength = 0;
                        }

                        dropping = false;
                        rising = false;
                    }
                }
            }
            else {
                if(delta > 0) {
                    // Two rises in a row also end the current alternation.
                    if(rising && currentRunLength > bestRunLength) {
                        if(currentRunLength > 4) {
                            return true;
                        }

                        bestRunLength = currentRunLength;
                        currentRunLength = 0;
                    }

                    // A drop followed by this rise completes one dark-light cycle.
                    if(dropping) {
                        ++currentRunLength;
                    }

                    dropping = false;
                    rising = true;
                }
                else {
                    if(dropping && currentRunLength > bestRunLength) {
                        if(currentRunLength > 4) {
                            return true;
                        }

                        bestRunLength = currentRunLength;
                        currentRunLength = 0;
                    }

                    dropping = true;
                    rising = false;
                }

                // Any edge restarts the drift measurement.
                deltaAccum = 0;
                runLength = 0;
            }

            j += 2;
            lastSample = pixel;
        }

        if(bestRunLength > 4) {
            return true;
        }

        return false;
    }

    /**
     * Scans one column for barcode candidates and tries to decode them, skipping columns that fail
     * hasBarPatternColumn. If the column yields no candidate but bestScore is above 3, the column
     * spacing/10 pixels to the right is scanned with the same tracker; for a spacing of 48 that is
     * 4 pixels over.
     */
    protected boolean scanVerticalLine(int lineIndex, int columnIndex, int spacing) {
        ScanRunTracker v1 = colScanLines[lineIndex];
        if(!hasBarPatternColumn(columnIndex)) {
            return false;
        }

        // One tracker index in three uses the lower minScore 5, and framePhase rotates which ones
        // each frame.
        if(lineIndex % 3 == this.framePhase) {
            v1.minScore = 5;
        }
        else {
            v1.minScore = 6;
        }

        this.scanColumn(columnIndex, v1);
        if(v1.candidateCount > 0) {
            if(this.decodeCandidates(v1)) {
                return true;
            }
        }
        else {
            if(v1.bestScore <= 3) {
                return false;
            }

            int v2 = columnIndex + spacing / 10;
            if(v2 >= width) {
                return false;
            }

            this.scanColumn(v2, v1);
            if(v1.candidateCount > 0 && this.decodeCandidates(v1)) {
                return true;
            }

        }

        return false;
    }

    /**
     * Walks the angle index up from candidate.angleDegrees to 89 and stores the first one whose
     * 8-pixel probe from (x, y) toward (x − 8·sin, y + 8·cos) shows no rise above edgeThreshold.
     * Returns false and leaves the candidate unchanged if every probe rises or ends outside the
     * frame.
     */
    public boolean scanAngles(int x, int y, RotationState candidate) {
        int angle = candidate.angleDegrees;
        while(angle < 90) {
            double ss = sinTable[angle];
            double cs = cosTable[angle];
            double length = 8;
            if(checkLineContrast(x, y, (int) (x - ss * length), (int) (cs * length + y))) {
                candidate.angleDegrees = angle;
                return true;
            }

            ++angle;
        }

        return false;
    }

    /**
     * Tries the candidates of a scanned line in order and stops at the first that yields text.
     */
    protected boolean decodeCandidates(ScanRunTracker line) {
        int count = line.candidateCount;
        int j;
        for(j = 0; j < count; ++j) {
            RotationState candidate = line.candidates[j];
            if(this.decodeLineAtAngle(line, candidate, 0, 0, 0)) {
                this.lineRetry = true;
                return true;
            }

            // Progress on this candidate, or any read earlier in the frame, sets lineRetry and
            // forces hasPartial, so the follow-up checks below apply.
            if((this.decodeSucceeded) || (this.lineDecoder.hasCandidate)) {
                this.lineRetry = true;
                this.lineDecoder.hasPartial = true;
            }

            // A partial read with step of at least 6 and no reader candidate is retried 0.1
            // radians to each side, but only while nothing has been read in this frame.
            if(this.lineDecoder.hasPartial == true) {
                if(candidate.step < 6) {
                    continue;
                }

                if(this.lineDecoder.hasCandidate != false) {
                    continue;
                }

                if(!(this.decodeSucceeded)) {
                    if((this.decodeLineAtAngle(line, candidate, 0, 0, 0.1)) ||
                            (this.decodeLineAtAngle(line, candidate, 0, 0, -0.1))) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Rebuilds a full-frame line through a candidate at its estimated angle, samples it with
     * perpendicular neighbours and decodes it, then refines and confirms the read as decodeSegment
     * does. offsetX and offsetY shift the finished line; angleOffset tilts it in radians, which
     * decodeCandidates uses for its ±0.1 retries.
     */
    protected boolean decodeLineAtAngle(ScanRunTracker line, RotationState candidate, int offsetX, int offsetY, double angleOffset) {
        if(!candidate.found) {
            return false;
        }

        int lineDx = line.endX - line.startX;
        int lineDy = line.endY - line.startY;
        // The line is rebuilt through the middle of the candidate: the index halfway between
        // startRun and endRun is mapped proportionally onto the line. For the row (0,100)–(640,100)
        // with 640 samples and indices 100 and 300, the center is (200,100).
        int middle = (candidate.endRun + candidate.startRun) / 2;
        int sampleCount = line.runCount;
        int centerX = line.startX + lineDx * middle / sampleCount;
        int centerY = line.startY + lineDy * middle / sampleCount;
        // findBestAngle may replace the stored angle, and the candidate keeps the refined value
        // for later calls.
        candidate.angleDegrees = this.findBestAngle(centerX, centerY, line, candidate);
        double angle = candidate.getAngle(line.orientation) + angleOffset;
        double sin = Math.sin(angle);
        double cos = Math.cos(angle);
        // The line's octantOffset is added before the octant tests, and the same π/4 steps as in
        // decodeAngledLine pick the neighbour offsets.
        double octantAngle = angle + line.octantOffset;
        if(octantAngle > fullCircle) {
            octantAngle -= fullCircle;
        }

        if(octantAngle < 0) {
            octantAngle += fullCircle;
        }

        // pick the perpendicular neighbour offsets for the octant of the line
        boolean matched;
        int firstDx;
        int firstDy;
        int secondDx;
        int secondDy;
        if(octantAngle < angleTolerance) {
            matched = true;
            firstDy = 1;
            secondDy = -1;
        }
        else {
            matched = false;
            firstDy = 0;
            secondDy = 0;
        }

        octantAngle -= angleStep;
        if(!matched && octantAngle < angleTolerance) {
            matched = true;
            secondDx = 1;
            firstDx = -1;
            firstDy = 1;
            secondDy = -1;
        }
        else {
            secondDx = 0;
            firstDx = 0;
        }

        octantAngle -= angleStep;
        if(!matched && octantAngle < angleTolerance) {
            firstDx = -1;
            matched = true;
            secondDy = 0;
            firstDy = 0;
            secondDx = 1;
        }

        octantAngle -= angleStep;
        if(!matched && octantAngle < angleTolerance) {
            firstDx = -1;
            matched = true;
            secondDy = 1;
            secondDx = 1;
            firstDy = -1;
        }

        octantAngle -= angleStep;
        if(!matched && octantAngle < angleTolerance) {
            firstDx = 0;
            matched = true;
            secondDy = 1;
            firstDy = -1;
            secondDx = 0;
        }

        octantAngle -= angleStep;
        if(!matched && octantAngle < angleTolerance) {
            firstDx = 1;
            matched = true;
            secondDy = 1;
            firstDy = -1;
            secondDx = -1;
        }

        octantAngle -= angleStep;
        if(!matched && octantAngle < angleTolerance) {
            firstDx = 1;
            matched = true;
            firstDy = 0;
            secondDx = -1;
            secondDy = 0;
        }

        octantAngle -= angleStep;
        if(!matched && octantAngle < angleTolerance) {
            firstDx = 1;
            matched = true;
            firstDy = 1;
            secondDx = -1;
            secondDy = -1;
        }

        octantAngle -= angleStep;
        if(!matched && octantAngle < angleTolerance) {
            firstDy = 1;
            secondDx = 0;
            secondDy = -1;
            firstDx = 0;
        }

        // Within 0.05 of vertical or horizontal the line becomes a whole column or row through the
        // center, avoiding the huge or near-zero slope below.
        if(cos <= 0.05 && cos >= -0.05) {
            this.centerLine.startX = centerX;
            this.centerLine.startY = 0;
            this.centerLine.endX = centerX;
            this.centerLine.endY = height;
        }
        else if(sin <= 0.05 && sin >= -0.05) {
            this.centerLine.startX = 0;
            this.centerLine.startY = centerY;
            this.centerLine.endX = width;
            this.centerLine.endY = centerY;
        }
        else {
            // clip the line through the center point to the image borders
            double slope = sin / cos;
            // intercept is y at x = 0. Example on a 640×480 frame: center (320, 240) at 45° gives
            // slope 1 and intercept −80, so startX 80, leftY −80, endY 560 and endX 560; startX is
            // inside, endY is past the bottom and becomes 480, giving the segment (80, 0) to (560,
            // 480).
            double intercept = (centerY * cos - centerX * sin) / cos;
            int startX = (int) (-intercept / slope);
            int leftY = (int) intercept;
            int imageWidth = width;
            int endY = (int) (imageWidth * slope + intercept);
            int imageHeight = height;
            int endX = (int) ((imageHeight - intercept) / slope);
            int startY;
            // startX is where the line meets y = 0; when that lies outside the frame the start
            // moves to the left edge (0, leftY) or the right edge (width, endY).
            if(startX < 0 || startX > width) {
                if(leftY > 0 && leftY < height) {
                    if(endY <= 0 || endY >= leftY) {
                        startY = leftY;
                        startX = 0;
                    }
                    else {
                        startX = imageWidth;
                        startY = endY;
                    }
                }
                else if(endY <= 0 || endY >= height) {
                    startY = 0;
                }
                else {
                    startX = imageWidth;
                    startY = endY;
                }
            }
            else {
                startY = 0;
            }

            // The end is the right edge when the line reaches it above the bottom and below the
            // start, otherwise the bottom edge at endX; a left-edge crossing between start and end
            // replaces both.
            if(endY < imageHeight && endY > startY) {
                endX = imageWidth;
            }
            else {
                endY = imageHeight;
            }

            if(leftY < endY && leftY > startY) {
                endY = leftY;
                endX = 0;
            }

            this.centerLine.startX = startX;
            this.centerLine.startY = startY;
            this.centerLine.endX = endX;
            this.centerLine.endY = endY;
        }

        // Adding the same offsets to both endpoints gives a parallel line.
        this.centerLine.startX += offsetX;
        this.centerLine.startY += offsetY;
        this.centerLine.endX += offsetX;
        this.centerLine.endY += offsetY;
        this.sampleScanLines(firstDx, firstDy, secondDx, secondDy);
        int threshold = edgeThreshold;
        this.lineDecoder.hasCandidate = false;
        this.lineDecoder.hasPartial = false;
        String text = null;
        ScanRunTracker decodedLine;
        while(true) {
            if(threshold >= edgeThreshold) {
                this.centerLine.classifyRuns(threshold);
                text = this.lineDecoder.decode(this.centerLine);
                if(text != null) {
                    decodedLine = this.centerLine;
                    break;
                }

                if(this.lineDecoder.hasPartial) {
                    this.upperLine.classifyRuns(threshold);
                    text = this.lineDecoder.decode(this.upperLine);
                    if(text != null) {
                        decodedLine = this.upperLine;
                        break;
                    }

                    this.lowerLine.classifyRuns(threshold);
                    text = this.lineDecoder.decode(this.lowerLine);
                    if(text != null) {
                        decodedLine = this.lowerLine;
                        break;
                    }

                    if(this.lineDecoder.hasCandidate) {
                        threshold -= 2;
                        continue;
                    }
                }
            }

            decodedLine = null;
            break;
        }

        if(text == null) {
            return false;
        }

        this.decodeSucceeded = true;
        this.resultType = this.lineDecoder.resultFormat;
        boolean refine;
        boolean fixedFormat;
        boolean related;
        // Refinement and the two angled retries match decodeSegment; the derivation of the
        // perpendicular crossing is given there.
        if(this.resultType != 5 && this.resultType != 3) {
            if(this.secondResult == null) {
                refine = this.firstResult != null && this.firstResult.compareTo(text) == 0;
                fixedFormat = false;
                related = false;
            }
            else if(this.firstResult != null && this.secondResult.compareTo(this.firstResult) != 0 && this.secondResult.compareTo(text) == 0) {
                related = this.resultFilter.isRepeatedPair(text, this.firstResult);
                refine = true;
                fixedFormat = false;
            }
            else {
                refine = false;
                fixedFormat = false;
                related = false;
            }
        }
        else {
            refine = true;
            fixedFormat = true;
            related = false;
        }

        if(refine) {
            this.resultTracker.setImage(this.pixels, this.dataLength, this.stride, this.width, this.height);
            this.resultTracker.refineCorners(decodedLine, this.lineDecoder.resultStart, this.lineDecoder.resultEnd);
            if(this.resultTracker.failed) {
                int midX = (this.resultTracker.x1 + this.resultTracker.x2) / 2;
                int midY = (this.resultTracker.y1 + this.resultTracker.y2) / 2;
                if(this.decodeAngledLine(midX, midY, (this.resultTracker.x3 + this.resultTracker.x4) / 2, (this.resultTracker.y3 + this.resultTracker.y4) / 2)) {
                    return true;
                }

                int sideX = this.resultTracker.x1 - this.resultTracker.x2;
                int sideY = this.resultTracker.y1 - this.resultTracker.y2;
                double radius = Math.sqrt(sideX * sideX + sideY * sideY) / 2.0;
                int cornerX = this.resultTracker.x1;
                int cornerY = this.resultTracker.y1;
                double distance = radius * radius + midX * midX + midY * midY - cornerX * cornerX - cornerY * cornerY;
                double deltaY = (midY - cornerY) * 2;
                double deltaX = (midX - cornerX) * 2;
                int x3 = this.resultTracker.x3;
                int y3 = this.resultTracker.y3;
                int x4 = this.resultTracker.x4;
                int y4 = this.resultTracker.y4;
                if(x4 != x3) {
                    double run = x4 - x3;
                    double slope = (y4 - y3) / run;
                    double intercept = (y3 * x4 - y4 * x3) / run;
                    int crossX = (int) ((distance - intercept * deltaY) / (deltaY * slope + deltaX));
                    if(this.decodeAngledLine(midX, midY, crossX, (int) (slope * crossX + intercept))) {
                        return true;
                    }

                    if(fixedFormat) {
                        return false;
                    }

                    if(related) {
                        this.lineDecoder.resultFlag = true;
                    }
                }
                else {
                    if(fixedFormat) {
                        this.resultText = null;
                        return true;
                    }

                    if(related) {
                        this.lineDecoder.resultFlag = true;
                    }
                }
            }
            else if(related) {
                this.lineDecoder.resultFlag = true;
            }
        }

        // The two-read confirmation matches decodeSegment, including holding back a first repeat
        // while resultFlag is set.
        if(this.firstResult == null) {
            this.firstResult = text;
            this.resultText = null;
            return true;
        }

        this.resultText = text;
        if(this.resultText.compareTo(this.firstResult) == 0) {
            if(this.secondResult == null) {
                this.secondResult = this.resultText;
                if(this.lineDecoder.resultFlag) {
                    this.resultText = null;
                }
                else if(this.overlayEnabled) {
                    this.resultTracker.setImage(this.pixels, this.dataLength, this.stride, this.width, this.height);
                    this.resultTracker.trackLabeled(decodedLine, this.lineDecoder.resultStart, this.lineDecoder.resultEnd, text);
                }

                return true;
            }

            if(this.resultText.compareTo(this.secondResult) == 0) {
                if(this.overlayEnabled) {
                    this.resultTracker.setImage(this.pixels, this.dataLength, this.stride, this.width, this.height);
                    this.resultTracker.trackLabeled(decodedLine, this.lineDecoder.resultStart, this.lineDecoder.resultEnd, text);
                }

                return true;
            }

            if(!this.lineDecoder.resultFlag || this.secondResult.indexOf(this.resultText) < 0) {
                this.secondResult = this.resultText;
            }

            this.resultText = null;
            return true;
        }

        if(this.secondResult == null) {
            this.secondResult = this.resultText;
            this.resultText = null;
            return true;
        }

        if(this.resultText.compareTo(this.secondResult) == 0) {
            this.firstResult = this.resultText;
            if(this.overlayEnabled) {
                this.resultTracker.setImage(this.pixels, this.dataLength, this.stride, this.width, this.height);
                this.resultTracker.trackLabeled(decodedLine, this.lineDecoder.resultStart, this.lineDecoder.resultEnd, text);
            }

            return true;
        }

        if(!this.lineDecoder.resultFlag || this.secondResult.indexOf(this.resultText) < 0) {
            this.firstResult = this.secondResult;
            this.secondResult = this.resultText;
        }

        this.resultText = null;
        return true;
    }

    /**
     * Copies a frame into the next free QR slot with zeroed phases and no high-contrast flag, and
     * starts the QR thread on first use. Returns false and drops the frame when frameData is null
     * or no slot is free; bytes beyond the slot size are cut off.
     */
    public boolean submitQrFrame(byte[] frameData, float lensFocus) {
        if(frameData == null) {
            return false;
        }

        // qrFramePool exists only while QR mode is on, which is the only state in which
        // decodeFrame calls this.
        Frame slot = qrFramePool.nextEmpty();
        if(slot == null) {
            return false;
        }

        int len = frameData.length;
        if(len > slot.data.length) {
            len = slot.data.length;
        }

        slot.length = len;
        System.arraycopy(frameData, 0, slot.data, 0, len);
        slot.skipFirstPass = false;
        slot.altHorizontalPhase = 0;
        slot.horizontalPhase = 0;
        slot.altVerticalPhase = 0;
        slot.verticalPhase = 0;
        slot.focus = lensFocus;
        slot.highContrast = false;
        qrFramePool.commitWrite();
        if(qrThread == null) {
            startQrThread();
        }

        return true;
    }

    /**
     * Copies a camera frame and its scan phases into the next free slot of framePool, publishes it
     * for the scan thread and starts that thread on first use. The bytes are copied, so the caller
     * may reuse its array after return. Returns false and drops the frame when frameData is null
     * or no slot is free.
     */
    public boolean submitFrame(byte[] frameData, boolean skipFirst, int altHPhase, int hPhase, int altVPhase, int vPhase, float lensFocus, boolean highContrast) {
        if(frameData == null) {
            return false;
        }

        Frame slot = framePool.peekEmpty();
        if(slot == null) {
            return false;
        }

        // Frames longer than the slot are truncated; for a 4:2:0 frame with its luma plane first,
        // only that plane of width × height bytes fits.
        int len = frameData.length;
        if(len > slot.data.length) {
            len = slot.data.length;
        }

        slot.length = len;
        System.arraycopy(frameData, 0, slot.data, 0, len);
        slot.skipFirstPass = skipFirst;
        slot.altHorizontalPhase = altHPhase;
        slot.horizontalPhase = hPhase;
        slot.altVerticalPhase = altVPhase;
        slot.verticalPhase = vPhase;
        slot.focus = lensFocus;
        slot.highContrast = highContrast;
        framePool.publishSlot();
        if(scanThread == null) {
            startScanThread();
        }

        return true;
    }

    /**
     * Searches angle indices from candidate.angleDegrees − 7 up to + 9, clamped to 0..89, for the
     * direction with the longest measureRun from (x, y). The probe (0, 40) rotated by each angle
     * ends at (x − 40·sin, y + 40·cos). The search stops once a run shorter than the previous
     * follows a best above 10, and a best below 11 keeps the old angle. For angle 20, indices 13
     * to 29 are tested.
     */
    public int refineAngle(int x, int y, RotationState candidate) {
        // probe vector of length 40 along the y axis, rotated by each tested angle
        int dx = x - x;
        int dy = y + 40 - y;
        int angle = candidate.angleDegrees - 7;
        int previousLength = 0;
        if(angle < 0) {
            angle = 0;
        }

        int endAngle = candidate.angleDegrees + 10;
        if(endAngle > 90) {
            endAngle = 90;
        }

        int bestAngle = angle;
        int bestLength = 0;
        while(angle < endAngle) {
            double sin = sinTable[angle];
            double cos = cosTable[angle];
            int length = this.measureRun(x, y, (int) (cos * dx - sin * dy + x), (int) (sin * dx + cos * dy + y));
            if(length < previousLength && bestLength > 10) {
                break;
            }

            if(length > bestLength) {
                bestLength = length;
                bestAngle = angle;
            }

            ++angle;
            previousLength = length;
        }

        if(bestLength < 11) {
            return candidate.angleDegrees;
        }

        return bestAngle;
    }

    /**
     * Body of the scan thread: holds scanLoopLock for its whole run and decodes the oldest filled
     * frame at a time until scanRunning is cleared.
     */
    protected void scanLoop() {
        synchronized(this.scanLoopLock) {
            try {
                Process.setThreadPriority(-10);
                boolean v5 = this.scanRunning;
                for(; v5; v5 = this.scanRunning) {
                    Frame f = this.framePool.peekFilled();
                    if(f == null) {
                        // With no frame ready the pool's pause is called, then the flag is checked
                        // again.
                        this.framePool.pause();
                    }
                    else {
                        // pixels refers to the slot's array, so the slot is released only after
                        // decodeFrame is done with it.
                        this.dataLength = f.length;
                        this.pixels = f.data;
                        // The phases stored with the frame replace the engine's own, so the
                        // submitter decides where this frame's scan starts.
                        this.altHorizontalPhase = f.altHorizontalPhase;
                        this.horizontalPhase = f.horizontalPhase;
                        this.altVerticalPhase = f.altVerticalPhase;
                        this.verticalPhase = f.verticalPhase;
                        this.skipFirstPass = f.skipFirstPass;
                        this.lensFocus = f.focus;
                        // edgeThreshold is static, so this per-frame value applies to every engine
                        // instance. High-contrast frames use 17 instead of 8.
                        edgeThreshold = 8;
                        if(f.highContrast != false) {
                            edgeThreshold = 17;
                        }

                        // A frame that fails to decode is dropped, and the loop goes on.
                        try {
                            this.decodeFrame();
                        }
                        catch(RuntimeException e) {
                            e.printStackTrace();
                        }
                        this.framePool.releaseSlot();
                    }
                }
            }
            catch(Throwable v1) {
                v1.printStackTrace();
                System.out.println("exception fuck!!!");
            }

            // Wakes any thread waiting on scanLoopLock once the loop has ended.
            this.scanLoopLock.notifyAll();
        }
    }

    /**
     * Rasterises the line stored in centerLine with a Bresenham walk and fills centerLine,
     * upperLine and lowerLine with one averaged brightness per step. Each sample is the mean of
     * the pixel and the two neighbours given by (firstDx, firstDy) and (secondDx, secondDy); with
     * all four zero, as decodeSegment passes, it is the pixel itself. The neighbour lines reuse
     * the walk shifted by lineSpacing on both axes.
     */
    protected void sampleScanLines(int firstDx, int firstDy, int secondDx, int secondDy) {
        this.hasScanLine = true;
        boolean vertical = false;
        this.centerLine.runCount = 0;
        this.upperLine.runCount = 0;
        this.lowerLine.runCount = 0;
        int x1 = this.centerLine.startX;
        int y1 = this.centerLine.startY;
        int x2 = this.centerLine.endX;
        int y2 = this.centerLine.endY;
        int dx = x2 - x1;
        int dy = y2 - y1;
        boolean multiColumn;
        // For steep lines the coordinates are swapped, so x1 and x2 name the major axis and the
        // walk advances one row per step.
        if((dy < 0 ? -dy : dy) > (dx < 0 ? -dx : dx)) {
            multiColumn = true;
            int swap = y1;
            y1 = x1;
            x1 = swap;
            swap = y2;
            y2 = x2;
            x2 = swap;
        }
        else {
            multiColumn = false;
        }

        // after the swaps the walk runs along the major axis from (x2, y2) up to (x1, y1)
        if(x1 <= x2) {
            int swap = x2;
            x2 = x1;
            x1 = swap;
            swap = y2;
            y2 = y1;
            y1 = swap;
        }

        double intercept = 0.0;
        double slope;
        // slope and intercept give the minor coordinate as a function of the major one; vertical
        // marks a line with no extent along the major axis.
        if(!multiColumn) {
            if(x1 != x2) {
                slope = (double) (y1 - y2) / (x1 - x2);
                intercept = (double) y2 - x2 * slope;
            }
            else {
                slope = 0.0;
                vertical = true;
            }
        }
        else if(y1 != y2) {
            slope = (double) (x1 - x2) / (y1 - y2);
            intercept = (double) x2 - y2 * slope;
        }
        else {
            slope = 0.0;
            vertical = true;
        }

        int step = this.lineSpacing;
        // Index offsets of the two neighbours; firstDy = 1 and secondDy = −1 give +stride and
        // −stride, the pixels below and above.
        int rowOffset = this.stride * firstDy + firstDx;
        int neighborOffset = this.stride * secondDy + secondDx;
        int maxRow = this.height - 1;
        int maxColumn = this.width - 1;
        // These shifted endpoints are stored for later use; the sampling below derives the shifted
        // positions from the walk itself.
        this.upperLine.startX = this.centerLine.startX + step;
        this.upperLine.startY = this.centerLine.startY + step;
        this.upperLine.endX = this.centerLine.endX + step;
        this.upperLine.endY = this.centerLine.endY + step;
        this.lowerLine.startX = this.centerLine.startX - step;
        this.lowerLine.startY = this.centerLine.startY - step;
        this.lowerLine.endX = this.centerLine.endX - step;
        this.lowerLine.endY = this.centerLine.endY - step;
        int minorStep = -1;
        if(multiColumn) {
            int startMinor;
            if(x2 <= 0) {
                if(!vertical) {
                    startMinor = (int) ((1 - intercept) / slope);
                }
                else {
                    startMinor = y2;
                }

                x2 = 1;
            }
            else {
                startMinor = y2;
            }

            // The end of the walk is clamped to the frame height so rows past the frame are not
            // visited.
            if(x1 > this.height) {
                x1 = this.height;
                if(!vertical) {
                    y1 = (int) ((x1 - intercept) / slope);
                }
            }

            int majorLength = x1 - x2;
            int minorLength = y1 - startMinor;
            if(y1 < startMinor) {
                minorLength = startMinor - y1;
            }
            else {
                minorStep = 1;
            }

            // Bresenham error term: it starts at half the major span and loses minorLength per
            // step; when it goes negative the minor coordinate moves one pixel and span is added
            // back. A span of 10 with minorLength 3 moves it after the 2nd, 6th and 9th samples.
            float span = majorLength;
            float error = span / 2.0F;
            for(; x2 <= x1; x2++) {
                // Samples on the last row and on the outer columns are skipped, keeping the
                // neighbour reads one pixel away within the frame.
                if(x2 < maxRow && y2 > 0 && y2 < maxColumn) {
                    int index = this.stride * x2 + y2;
                    int value = ((pixels[index] & 255) + (pixels[index + rowOffset] & 255) + (pixels[index + neighborOffset] & 255)) / 3;
                    this.centerLine.runWidths[this.centerLine.runCount] = value;
                    ++this.centerLine.runCount;
                    int upperMajor = x2 + step;
                    int upperMinor = y2 + step;
                    if(upperMajor < maxRow && upperMinor < maxColumn) {
                        int upperIndex = this.stride * upperMajor + upperMinor;
                        int upperValue = ((pixels[upperIndex] & 255) + (pixels[upperIndex + rowOffset] & 255) + (pixels[upperIndex + neighborOffset] & 255)) / 3;
                        this.upperLine.runWidths[this.upperLine.runCount] = upperValue;
                        ++this.upperLine.runCount;
                    }

                    int lowerMajor = x2 - step;
                    int lowerMinor = y2 - step;
                    if(lowerMajor > 0 && lowerMinor > 0) {
                        int lowerIndex = this.stride * lowerMajor + lowerMinor;
                        int lowerValue = ((pixels[lowerIndex] & 255) + (pixels[lowerIndex + rowOffset] & 255) + (pixels[lowerIndex + neighborOffset] & 255)) / 3;
                        this.lowerLine.runWidths[this.lowerLine.runCount] = lowerValue;
                        ++this.lowerLine.runCount;
                    }
                }

                error -= (float) minorLength;
                if(error < 0.0F) {
                    y2 += minorStep;
                    error += span;
                }
            }
        }
        else {
            // Same walk with x as the major axis; the index becomes stride·y + x instead of
            // stride·x + y.
            int startMinor;
            if(x2 <= 0) {
                if(!vertical) {
                    startMinor = (int) (slope + intercept);
                }
                else {
                    startMinor = y2;
                }

                x2 = 1;
            }
            else {
                startMinor = y2;
            }

            // The end of the walk is clamped to the frame width, with y1 recomputed from the line.
            if(x1 > this.width) {
                x1 = this.width;
                if(!vertical) {
                    y1 = (int) (slope * x1 + intercept);
                }
            }

            int majorLength = x1 - x2;
            int minorLength = y1 - startMinor;
            if(y1 < startMinor) {
                minorLength = startMinor - y1;
            }
            else {
                minorStep = 1;
            }

            float span = majorLength;
            float error = span / 2.0F;
            for(; x2 <= x1; x2++) {
                if(x2 < maxColumn && y2 > 0 && y2 < maxRow) {
                    int index = this.stride * y2 + x2;
                    int value = ((pixels[index] & 255) + (pixels[index + rowOffset] & 255) + (pixels[index + neighborOffset] & 255)) / 3;
                    this.centerLine.runWidths[this.centerLine.runCount] = value;
                    ++this.centerLine.runCount;
                    int upperMajor = x2 + step;
                    int upperMinor = y2 + step;
                    if(upperMajor < maxColumn && upperMinor < maxRow) {
                        int upperIndex = this.stride * upperMinor + upperMajor;
                        int upperValue = ((pixels[upperIndex] & 255) + (pixels[upperIndex + rowOffset] & 255) + (pixels[upperIndex + neighborOffset] & 255)) / 3;
                        this.upperLine.runWidths[this.upperLine.runCount] = upperValue;
                        ++this.upperLine.runCount;
                    }

                    int lowerMajor = x2 - step;
                    int lowerMinor = y2 - step;
                    if(lowerMajor > 0 && lowerMinor > 0) {
                        int lowerIndex = this.stride * lowerMinor + lowerMajor;
                        int lowerValue = ((pixels[lowerIndex] & 255) + (pixels[lowerIndex + rowOffset] & 255) + (pixels[lowerIndex + neighborOffset] & 255)) / 3;
                        this.lowerLine.runWidths[this.lowerLine.runCount] = lowerValue;
                        ++this.lowerLine.runCount;
                    }
                }

                error -= (float) minorLength;
                if(error < 0.0F) {
                    y2 += minorStep;
                    error += span;
                }
            }
        }
    }

    /**
     * Column counterpart of scanRow: walks column columnIndex from row 0 to height − 1, stepping
     * the index by stride, and feeds the same sticky rise/drop type to addRun with the vertical
     * flag set.
     */
    protected void scanColumn(int columnIndex, ScanRunTracker line) {
        line.startX = columnIndex;
        line.startY = 0;
        line.endX = columnIndex;
        line.endY = this.height;
        line.reset();
        int runType = 0;
        int dropThreshold = -edgeThreshold;
        int pixelOffset = columnIndex;
        int prevPixel = 0;
        int trend = 0;
        while(prevPixel < height) {
            int pixel = pixels[pixelOffset] & 255;
            int delta = pixel - trend;
            if(delta < dropThreshold) {
                runType = 2;
            }
            else if(delta > edgeThreshold) {
                runType = 1;
            }

            line.addRun(runType, this, columnIndex, prevPixel, maxLineSegment, true);
            pixelOffset += stride;
            ++prevPixel;
            trend = pixel;
        }

        line.finishCandidate();
    }

    /**
     * Turning QR mode on creates and sizes a new QR frame pool and creates a detector if none
     * exists; turning it off clears the pool and drops both pool and detector. Repeating the
     * current setting does nothing.
     */
    protected void setQrMode(boolean enabled) {
        if(enabled == qrModeEnabled) {
            return;
        }

        qrModeEnabled = enabled;
        QrFinderDetector decoder = null;
        if(qrModeEnabled) {
            qrFramePool = new FrameRingBuffer();
            int len = width * height;
            qrFramePool.init(len);
            // An existing detector is kept; returning here skips the assignment below.
            if(qrDecoder != null) {
                return;
            }

            decoder = new QrFinderDetector();
        }
        else {
            if(qrFramePool != null) {
                qrFramePool.clear();
            }

            qrFramePool = null;
        }

        qrDecoder = decoder;
    }

    /**
     * Column counterpart of isBarPatternRow: the same edge and drift test, comparing rows 0, 2, 4,
     * … of one column.
     */
    protected boolean hasBarPatternColumn(int columnIndex) {
        boolean dropping=false;
        boolean rising=false;

        int index;
        int bestRun=0;
        int currentRun=0;

        int threshold = (int)(8 * 1.4f);
        int negThreshold = -threshold;
        index = columnIndex;
        int prevPixel = pixels[index] & 255;
        int rowStride = stride * 2;
        int row = 2;
        int deltaAccum = 0;
        int runLength = 0;

        while(row < height) {
            index += rowStride;
            int pixel = pixels[index] & 255;
            int delta = pixel - prevPixel;
            if(delta <= 8 && delta >= -8) {
                if(dropping || rising) {
                    deltaAccum += delta;
                    ++runLength;
                    if(deltaAccum > threshold || (deltaAccum < negThreshold) || (runLength > maxLineSegment)) {
                        if(currentRun > bestRun) {
                            if(currentRun > 4) {
                                return true;
                            }

                            bestRun = currentRun;
                            currentRun = 0;
                        }

                        dropping = false;
                        rising = false;
                    }
                }
            }
            else {
                if(delta > 0) {
                    if(rising && currentRun > bestRun) {
                        if(currentRun > 4) {
                            return true;
                        }

                        bestRun = currentRun;
                        currentRun = 0;
                    }

                    if(dropping) {
                        ++currentRun;
                    }

                    dropping = false;
                    rising = true;
                }
                else {
                    if(dropping && currentRun > bestRun) {
                        if(currentRun > 4) {
                            return true;
                        }

                        bestRun = currentRun;
                        currentRun = 0;
                    }

                    dropping = true;
                    rising = false;
                }

                deltaAccum = 0;
                runLength = 0;
            }

            row += 2;
            prevPixel = pixel;
        }

        if(bestRun > 4) {
            return true;
        }

        return false;
    }

    /**
     * Row counterpart of scanVerticalLine; its fallback row lies spacing/10 rows further down.
     */
    protected boolean scanHorizontalLine(int lineIndex, int rowIndex, int spacing) {
        ScanRunTracker v1 = rowScanLines[lineIndex];
        if(!isBarPatternRow(rowIndex)) {
            return false;
        }

        if(lineIndex % 3 == framePhase) {
            v1.minScore = 5;
        }
        else {
            v1.minScore = 6;
        }

        this.scanRow(rowIndex, v1);
        if(v1.candidateCount > 0) {
            if(this.decodeCandidates(v1)) {
                return true;
            }
        }
        else {
            if(v1.bestScore <= 3) {
                return false;
            }

            int v2 = rowIndex + spacing / 10;
            if(v2 >= height) {
                return false;
            }

            this.scanRow(v2, v1);
            if(v1.candidateCount > 0 && this.decodeCandidates(v1)) {
                return true;
            }

        }

        return false;
    }

    public String getFormatName(int type) {
        return this.lineDecoder.formatName(type);
    }

    /**
     * Decodes one loaded frame with up to two passes over a grid of rows and then columns, and
     * reports the outcome. Each direction scans two coarse lines, two outer lines further down or
     * right, then a band of finer lines around the middle, stopping at its first decode. The
     * published text is then filtered and sent to the listener together with decodeSucceeded.
     */
    protected void decodeFrame() {
        if(this.fastMode == true) {
            this.decodeCrossScan();
            return;
        }

        this.decodeSucceeded = false;
        this.hasScanLine = false;
        // Width is taken as the stride; stride 640 with dataLength 307200 gives height 480.
        this.width = this.stride;
        this.height = this.dataLength / this.stride;
        this.framePhase += 1;
        if(this.framePhase >= 3) {
            this.framePhase = 0;
        }

        // The short side gets 10 scan lines and the long side 17, matching the 17 ScanRunTracker buffers
        // per direction.
        int shortSide = this.width;
        int rowLines = 17;
        int columnLines = 10;
        if(shortSide > this.height) {
            shortSide = this.height;
            rowLines = 10;
            columnLines = 17;
        }

        // For a 480-pixel short side lineSpacing is 4 and maxLineSegment 16.
        this.lineSpacing = shortSide / 100;
        this.maxLineSegment = shortSide / 30;
        int halfHeight = this.height / 2;
        int halfWidth = this.width / 2;
        this.resultText = null;
        this.lineRetry = false;

        int pass = 0;
        boolean columnRetry = false;
        while(pass < 2) {
            // Coarse spacing is a fifth of half the height, and fine spacing splits half the
            // height over rowLines − 4 lines. For height 480 and rowLines 10: rowSpacing 48,
            // fineRowSpacing 40, and the first row 24 + horizontalPhase, pulled back by 48 once if
            // it reaches 48.
            int rowSpacing = halfHeight / 5;
            int fineRowSpacing = halfHeight / (rowLines - 4);
            int row = rowSpacing / 2 + this.horizontalPhase;
            if(row >= rowSpacing) {
                row -= rowSpacing;
            }

            if(pass > 0 || !this.skipFirstPass) {
                boolean found = false;
                // Tracker indices 0 and 1 take the two coarse rows.
                for(int line = 0; line < 2; line++) {
                    if(this.scanHorizontalLine(line, row, rowSpacing)) {
                        found = true;
                        break;
                    }

                    row += rowSpacing;
                    if(row >= this.height) {
                        break;
                    }
                }

                if(!found) {
                    // The last two tracker indices continue from the last coarse row half a frame
                    // lower; with a first row of 24 the coarse rows are 24 and 72 and the outer
                    // rows 360 and 408.
                    int firstOuterLine = rowLines - 2;
                    int outerRow = row + halfHeight;
                    for(int line = firstOuterLine; line < rowLines; line++) {
                        if(this.scanHorizontalLine(line, outerRow, rowSpacing)) {
                            found = true;
                            break;
                        }

                        outerRow += rowSpacing;
                        if(outerRow >= this.height) {
                            break;
                        }
                    }

                    if(!found) {
                        // Indices 2 to rowLines − 3 scan the fine band starting a quarter of the
                        // height down; for height 480, rowLines 10 and phase 0 these are rows 140,
                        // 180, … 340.
                        int finePhase = fineRowSpacing / 2 + this.verticalPhase;
                        if(finePhase >= fineRowSpacing) {
                            finePhase -= fineRowSpacing;
                        }

                        int fineRow = finePhase + halfHeight / 2;
                        for(int line = 2; line < firstOuterLine && !this.scanHorizontalLine(line, fineRow, fineRowSpacing); line++) {
                            fineRow += fineRowSpacing;
                            if(fineRow >= this.height) {
                                break;
                            }
                        }
                    }
                }
            }

            // Without progress the phases jump a sixth of their spacing, 8 for a spacing of 48;
            // after progress they creep by one pixel. The second pass of this frame uses the new
            // values.
            boolean rowRetry = this.lineRetry;
            if(!rowRetry) {
                this.horizontalPhase += rowSpacing / 6;
                if(this.horizontalPhase >= rowSpacing) {
                    this.horizontalPhase -= rowSpacing;
                }

                this.verticalPhase += fineRowSpacing / 6;
                if(this.verticalPhase >= fineRowSpacing) {
                    this.verticalPhase -= fineRowSpacing;
                }
            }
            else {
                this.horizontalPhase += 1;
                if(this.horizontalPhase >= rowSpacing) {
                    this.horizontalPhase -= rowSpacing;
                }

                this.verticalPhase += 1;
                if(this.verticalPhase >= fineRowSpacing) {
                    this.verticalPhase -= fineRowSpacing;
                }
            }

            this.lineRetry = false;
            // Columns are scanned only when the rows published nothing, using the same layout over
            // half the width.
            if(this.resultText == null) {
                int columnSpacing = halfWidth / 5;
                int fineColumnSpacing = halfWidth / (columnLines - 4);
                int column = columnSpacing / 2 + this.altHorizontalPhase;
                if(column >= columnSpacing) {
                    column -= columnSpacing;
                }

                boolean found = false;
                for(int line = 0; line < 2; line++) {
                    if(this.scanVerticalLine(line, column, columnSpacing)) {
                        found = true;
                        break;
                    }

                    column += columnSpacing;
                    if(column >= this.width) {
                        break;
                    }
                }

                if(!found) {
                    int firstOuterLine = columnLines - 2;
                    int outerColumn = column + halfWidth;
                    for(int line = firstOuterLine; line < columnLines; line++) {
                        if(this.scanVerticalLine(line, outerColumn, columnSpacing)) {
                            found = true;
                            break;
                        }

                        outerColumn += columnSpacing;
                        if(outerColumn >= this.width) {
                            break;
                        }
                    }

                    if(!found) {
                        int finePhase = fineColumnSpacing / 2 + this.altVerticalPhase;
                        if(finePhase >= fineColumnSpacing) {
                            finePhase -= fineColumnSpacing;
                        }

                        int fineColumn = finePhase + halfWidth / 2;
                        for(int line = 2; line < firstOuterLine && !this.scanVerticalLine(line, fineColumn, fineColumnSpacing); line++) {
                            fineColumn += fineColumnSpacing;
                            if(fineColumn >= this.width) {
                                break;
                            }
                        }
                    }
                }

                columnRetry = this.lineRetry;
                if(!columnRetry) {
                    this.altHorizontalPhase += columnSpacing / 6;
                    if(this.altHorizontalPhase >= columnSpacing) {
                        this.altHorizontalPhase -= columnSpacing;
                    }

                    this.altVerticalPhase += fineColumnSpacing / 6;
                    if(this.altVerticalPhase >= fineColumnSpacing) {
                        this.altVerticalPhase -= fineColumnSpacing;
                    }
                }
                else {
                    this.altHorizontalPhase += 1;
                    if(this.altHorizontalPhase >= columnSpacing) {
                        this.altHorizontalPhase -= columnSpacing;
                    }

                    this.altVerticalPhase += 1;
                    if(this.altVerticalPhase >= fineColumnSpacing) {
                        this.altVerticalPhase -= fineColumnSpacing;
                    }
                }

                rowLines = columnLines;
            }

            // trackingActive reflects whether either direction reported progress in this pass.
            if(!columnRetry && !rowRetry) {
                this.trackingActive = false;
            }
            else {
                this.trackingActive = true;
            }

            ++pass;
            // A second pass runs only when the first read nothing at all; it includes the row scan
            // even with skipFirstPass.
            if(this.resultText != null || this.decodeSucceeded) {
                break;
            }
        }

        if(resultText == null) {
            hasScanLine = false;
            // Frames with no published result go to the QR thread; submitQrFrame copies the bytes,
            // so the barcode slot can still be released afterwards.
            if((qrModeEnabled) == true) {
                submitQrFrame(pixels, lensFocus);
            }
        }
        else {
            // A published text still has to pass resultFilter. add is called even when the text
            // was cleared to null.
            if(resultFilter.isUnseen(resultText) == false) {
                resultText = null;
            }

            resultFilter.add(resultText);
        }

        if(hasScanLine) {
            lastLine.startX =  centerLine.startX;
            lastLine.startY =  centerLine.startY;
            lastLine.endX =  centerLine.endX;
            lastLine.endY =  centerLine.endY;
        }

        // The listener is called for every frame, with null text when nothing is published.
        if(resultCallback != null) {
            resultCallback.onScanResult(resultText, resultType, lensFocus, decodeSucceeded);
        }
    }

    /**
     * Walks from (x1, y1) to (x2, y2) with Bresenham steps and returns false at the first sample
     * brighter than the one before by more than edgeThreshold; drops do not count. Only the end
     * point is checked against the frame, so the start must already lie inside. With threshold 8,
     * samples 100, 95, 102 pass and 100, 109 fail.
     */
    protected boolean checkLineContrast(int x1, int y1, int x2, int y2) {
        if(x2 < 0) {
            return false;
        }

        if(y2 < 0) {
            return false;
        }

        if(x2 >= this.width) {
            return false;
        }

        if(y2 >= this.height) {
            return false;
        }

        int majorDelta = x2 - x1;
        int minorDelta = y2 - y1;
        int startMajor;
        int startMinor;
        int endMajor;
        int endMinor;
        boolean steep;
        if((minorDelta < 0 ? -minorDelta : minorDelta) > (majorDelta < 0 ? -majorDelta : majorDelta)) {
            int swap = majorDelta;
            majorDelta = minorDelta;
            minorDelta = swap;
            startMajor = y1;
            startMinor = x1;
            endMajor = y2;
            endMinor = x2;
            steep = true;
        }
        else {
            startMajor = x1;
            startMinor = y1;
            endMajor = x2;
            endMinor = y2;
            steep = false;
        }

        int fromMajor;
        int fromMinor;
        int toMajor;
        int toMinor;
        // The walk runs toward the larger major coordinate, so the endpoints are exchanged when
        // needed.
        if(startMajor > endMajor) {
            majorDelta = startMajor - endMajor;
            minorDelta = startMinor - endMinor;
            fromMajor = endMajor;
            fromMinor = endMinor;
            toMajor = startMajor;
            toMinor = startMinor;
        }
        else {
            fromMajor = startMajor;
            fromMinor = startMinor;
            toMajor = endMajor;
            toMinor = endMinor;
        }

        int minorStep;
        if(toMinor < fromMinor) {
            minorDelta = fromMinor - toMinor;
            minorStep = -1;
        }
        else {
            minorStep = 1;
        }

        float span = majorDelta;
        float error = span / 2.0F;
        // steep means y is the major axis, so the index is stride·major + minor.
        if(steep) {
            this.pixelSample.valueOne = this.pixels[this.stride * fromMajor + fromMinor] & 255;
            int previous = this.pixelSample.valueOne;
            float minorLength = minorDelta;
            // The minor coordinate takes one Bresenham step before the loop, since the first
            // sample already used one.
            error -= minorLength;
            if(error < 0.0F) {
                fromMinor += minorStep;
                error += span;
            }

            int major = fromMajor + 1;
            // A one-sample segment has nothing to compare and passes.
            if(major > toMajor) {
                return true;
            }

            for(; major <= toMajor; major++) {
                this.pixelSample.valueOne = this.pixels[this.stride * major + fromMinor] & 255;
                if(this.pixelSample.valueOne - previous > edgeThreshold) {
                    return false;
                }

                previous = this.pixelSample.valueOne;
                error -= minorLength;
                if(error < 0.0F) {
                    fromMinor += minorStep;
                    error += span;
                }
            }

            return true;
        }

        this.pixelSample.valueOne = this.pixels[this.stride * fromMinor + fromMajor] & 255;
        int previous = this.pixelSample.valueOne;
        float minorLength = minorDelta;
        error -= minorLength;
        if(error < 0.0F) {
            fromMinor += minorStep;
            error += span;
        }

        int major = fromMajor + 1;
        if(major > toMajor) {
            return true;
        }

        for(; major <= toMajor; major++) {
            this.pixelSample.valueOne = this.pixels[this.stride * fromMinor + major] & 255;
            if(this.pixelSample.valueOne - previous > edgeThreshold) {
                return false;
            }

            previous = this.pixelSample.valueOne;
            error -= minorLength;
            if(error < 0.0F) {
                fromMinor += minorStep;
                error += span;
            }
        }

        return true;
    }

    /**
     * The corner and center getters return −1 unless resultTracker.failed is set, and otherwise
     * pass through the tracker's stored coordinates.
     */
    public int getX1() {
        if(!this.resultTracker.failed) {
            return -1;
        }

        return this.resultTracker.x1;
    }

    /**
     * Counts samples from (x1, y1) toward (x2, y2), stopping before the first sample brighter than
     * its predecessor by more than edgeThreshold, and returns 0 when the end point lies outside
     * the frame. The walk starts at the endpoint with the smaller major coordinate, so probes
     * pointing up or left are counted from their far end. With threshold 8, brightness 50, 52, 51,
     * 90 gives 3.
     */
    protected int measureRun(int x1, int y1, int x2, int y2) {
        int length = 0;
        if(x2 < 0) {
            return 0;
        }

        if(y2 < 0) {
            return 0;
        }

        if(x2 >= this.width) {
            return 0;
        }

        if(y2 >= this.height) {
            return 0;
        }

        int majorDelta = x2 - x1;
        int minorDelta = y2 - y1;
        int minorStep = 1;
        int startMajor;
        int startMinor;
        int endMajor;
        int endMinor;
        boolean steep;
        if((minorDelta < 0 ? -minorDelta : minorDelta) > (majorDelta < 0 ? -majorDelta : majorDelta)) {
            int swap = minorDelta;
            minorDelta = majorDelta;
            majorDelta = swap;
            steep = true;
            startMajor = y1;
            startMinor = x1;
            endMajor = y2;
            endMinor = x2;
        }
        else {
            steep = false;
            startMajor = x1;
            startMinor = y1;
            endMajor = x2;
            endMinor = y2;
        }

        int fromMajor;
        int toMajor;
        int minor;
        int targetMinor;
        if(startMajor > endMajor) {
            majorDelta = startMajor - endMajor;
            minorDelta = startMinor - endMinor;
            fromMajor = endMajor;
            toMajor = startMajor;
            minor = endMinor;
            targetMinor = startMinor;
        }
        else {
            fromMajor = startMajor;
            toMajor = endMajor;
            minor = startMinor;
            targetMinor = endMinor;
        }

        // previous stays −1 until the first sample, so the first sample is never treated as an
        // edge.
        int previous = -1;
        if(targetMinor < minor) {
            minorDelta = minor - targetMinor;
            minorStep = -1;
        }

        float span = majorDelta;
        float error = span / 2.0F;
        if(steep) {
            for(; fromMajor <= toMajor; fromMajor++) {
                this.pixelSample.valueOne = this.pixels[this.stride * fromMajor + minor] & 255;
                if(previous >= 0 && this.pixelSample.valueOne - previous > edgeThreshold) {
                    return length;
                }

                previous = this.pixelSample.valueOne;
                length++;
                error -= (float) minorDelta;
                if(error < 0.0F) {
                    minor += minorStep;
                    error += span;
                }
            }
        }
        else {
            for(; fromMajor <= toMajor; fromMajor++) {
                this.pixelSample.valueOne = this.pixels[this.stride * minor + fromMajor] & 255;
                if(previous >= 0 && this.pixelSample.valueOne - previous > edgeThreshold) {
                    return length;
                }

                previous = this.pixelSample.valueOne;
                length++;
                error -= (float) minorDelta;
                if(error < 0.0F) {
                    minor += minorStep;
                    error += span;
                }
            }
        }

        return length;
    }

    public int getY1() {
        if(!this.resultTracker.failed) {
            return -1;
        }

        return this.resultTracker.y1;
    }

    public int getX2() {
        if(!this.resultTracker.failed) {
            return -1;
        }

        return this.resultTracker.x2;
    }

    public int getY2() {
        if(!this.resultTracker.failed) {
            return -1;
        }

        return this.resultTracker.y2;
    }

    public int getX3() {
        if(!this.resultTracker.failed) {
            return -1;
        }

        return this.resultTracker.x3;
    }

    public int getY3() {
        if(!this.resultTracker.failed) {
            return -1;
        }

        return this.resultTracker.y3;
    }

    public int getX4() {
        if(!this.resultTracker.failed) {
            return -1;
        }

        return this.resultTracker.x4;
    }

    public int getY4() {
        if(!this.resultTracker.failed) {
            return -1;
        }

        return this.resultTracker.y4;
    }

    public int getCenterX() {
        if(!this.resultTracker.failed) {
            return -1;
        }

        return this.resultTracker.anchorX;
    }

    public int getCenterY() {
        if(!this.resultTracker.failed) {
            return -1;
        }

        return this.resultTracker.anchorY;
    }

    public int getModuleX() {
        if(!this.resultTracker.failed) {
            return -1;
        }

        return this.resultTracker.targetX;
    }

    public int getModuleY() {
        if(!this.resultTracker.failed) {
            return -1;
        }

        return this.resultTracker.targetY;
    }

    /**
     * Returns the same flag that gates the coordinate getters.
     */
    public boolean isFound() {
        return this.resultTracker.failed;
    }

    public int getOutlineColor() {
        return this.resultTracker.color;
    }

    public String getDecodedText() {
        return this.resultTracker.label;
    }

    /**
     * Advances the tracker by one tick while its flag is set, and asks for a repaint once the flag
     * has dropped.
     */
    public void clearResult() {
        if(!this.resultTracker.failed) {
            return;
        }

        this.resultTracker.tick();
        if(!this.resultTracker.failed && this.resultCallback != null) {
            this.resultCallback.postInvalidate();
        }
    }

    /**
     * Fast path for fastMode: decodes whole rows and columns through the middle, stopping at the
     * first decodeSegment that returns true. For a 640×480 frame the order is row 240, column 320,
     * row 243, row 237, column 323, column 317. Filtering and reporting follow decodeFrame, but no
     * frame is passed to the QR thread.
     */
    protected void decodeCrossScan() {
        this.decodeSucceeded = false;
        this.hasScanLine = false;
        this.width = this.stride;
        this.height = this.dataLength / this.stride;
        int v5 = this.height / 2;
        int v3 = this.width / 2;
        this.resultText = null;
        if(!this.decodeSegment(0, v5, this.width, v5) && !this.decodeSegment(v3, 0, v3, this.height)) {
            int v1_1 = v5 + 3;
            if(!this.decodeSegment(0, v1_1, this.width, v1_1)) {
                v5 -= 3;
                if(!this.decodeSegment(0, v5, this.width, v5)) {
                    v1_1 = v3 + 3;
                    if(!this.decodeSegment(v1_1, 0, v1_1, this.height)) {
                        v3 -= 3;
                        this.decodeSegment(v3, 0, v3, this.height);
                    }
                }
            }
        }

        if(this.resultText == null) {
            this.hasScanLine = false;
        }
        else {
            if(this.resultFilter.isUnseen(this.resultText) == false) {
                this.resultText = null;
            }

            this.resultFilter.add(this.resultText);
        }

        if(this.hasScanLine) {
            this.lastLine.startX = this.centerLine.startX;
            this.lastLine.startY = this.centerLine.startY;
            this.lastLine.endX = this.centerLine.endX;
            this.lastLine.endY = this.centerLine.endY;
        }

        if(this.resultCallback != null) {
            this.resultCallback.onScanResult(this.resultText, this.resultType, this.lensFocus, this.decodeSucceeded);
        }
    }

    /**
     * Body of the QR thread: while qrRunning is set it takes each filled QR slot, points the
     * detector at its bytes and runs detect, releasing the slot right after. The detector's
     * geometry is read from the engine fields that the barcode thread sets, at the moment each
     * frame is processed.
     */
    protected void qrScanLoop() {
        synchronized(this.qrLoopLock) {
            try {
                Process.setThreadPriority(-10);
                while(this.qrRunning == true) {
                    Frame slot = this.qrFramePool.nextFilled();
                    if(slot == null) {
                        this.qrFramePool.pause();
                        continue;
                    }

                    this.qrDecoder.pixels = slot.data;
                    this.qrDecoder.size = slot.length;
                    this.qrDecoder.scanSpan = this.width;
                    this.qrDecoder.height = this.height;
                    this.qrDecoder.width = this.stride;
                    // moduleEstimate is loaded with the frame angle and handed back to onScanResult as
                    // the angle.
                    this.qrDecoder.moduleEstimate = slot.focus;
                    this.qrDecoder.detect();
                    this.qrFramePool.releaseRead();
                    if(this.qrDecoder.found == false) {
                        continue;
                    }

                    // A QR hit reports the fixed text "QR" with type 7. They are kept apart from
                    // resultText and resultType, which the barcode thread writes.
                    String qrText = "QR";
                    int qrType = 7;
                    if(this.resultCallback == null) {
                        continue;
                    }

                    this.resultCallback.onScanResult(qrText, qrType, this.qrDecoder.moduleEstimate, true);
                }
            }
            catch(Throwable v1) {
                v1.printStackTrace();
                System.out.println("QR exception");
            }

            // Wakes any thread waiting on qrLoopLock once the QR loop has ended.
            this.qrLoopLock.notifyAll();
        }
    }

    /**
     * Thread whose body runs qrScanLoop on the enclosing engine through QrRunnable.
     */
    protected class QrThread extends Thread {
        public QrThread() {
            super(new QrRunnable());
        }
    }

    protected class QrRunnable implements Runnable {
        @Override
        public void run() {
            ScanEngine.this.qrScanLoop();
        }
    }

    /**
     * Thread whose body runs scanLoop on the enclosing engine through ScanRunnable.
     */
    protected class ScanThread extends Thread {
        public ScanThread() {
            super(new ScanRunnable());
        }
    }

    protected class ScanRunnable implements Runnable {
        @Override
        public void run() {
            ScanEngine.this.scanLoop();
        }
    }
}
