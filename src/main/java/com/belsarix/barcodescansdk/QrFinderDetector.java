/*
 * Finds QR finder patterns in a row-major buffer with one intensity byte per pixel and, when three
 * of them form a near right triangle, completes the fourth corner. detect() scans every second row
 * and keeps the last five dark and light run lengths in a ring buffer. Each time a dark run ends,
 * isRunRatioValid checks the runs for a 1:1:3:1:1 band pattern, and verifyCrossVertical confirms
 * it down the columns of the core run, appending a centre and module size to the candidates array.
 * findCandidateGroups then fills the shared distances matrix and tests triples, which set found
 * and pointA to pointD. Callers must set pixels, size and a non-zero width before detect().
 */
package com.belsarix.barcodescansdk;

import android.os.SystemClock;

public class QrFinderDetector
{
    protected           int         tolerance           = 12;   // Intensity difference to detect an edge
    protected           byte []     pixels              = null; // Picture
    protected           int         size                = 0;    // Size of the pixels array
    protected           int         height              = 0;    // Image height
    protected           int         scanSpan            = 0;    // Horizontal width to scan
    public              int         width               = 0;    // Image width
    /**
     * Ring buffer of the five most recent run lengths along the current row; runIndex points at
     * the newest run, and older runs are reached by stepping back with wrap-around from index 0 to
     * 4.
     */
    private             int []      runLengths          = new int[5];
    private             int         runIndex            = 0;
    /**
     * True while the current run is one of darkening edges (intensity dropping by more than
     * tolerance), false while in a brightening run.
     */
    private             boolean     inRun               = false;
    /**
     * Preallocated and reused across frames; only the first candidateCount entries are live, each
     * holding the pattern centre in x and y and the estimated module size in z.
     */
    private             Vector3[]   candidates          = null;
    private             int         candidateCount      = 0;
    /**
     * Squared centre distances between candidate pairs, kept symmetric, with -1 marking a pair
     * that is unmeasured or out of range; only the candidateCount by candidateCount corner is
     * cleared and read.
     */
    private             float[][]   distances           = null;
    protected           float       moduleEstimate      = 0.f;
    /**
     * Reset at the start of detect() and set by evaluatePatternTriple once a triple passes.
     */
    protected           boolean     found               = false;
    /**
     * Corners of the most recently accepted triple: three finder centres plus the computed fourth
     * corner, all filled by evaluatePatternTriple.
     */
    private             Vector3     pointA              = new Vector3();
    private             Vector3     pointB              = new Vector3();
    private             Vector3     pointC              = new Vector3();
    private             Vector3     pointD              = new Vector3();

    private static final int        MAX_CANDIDATES      = 200;

    //---------------------------------------------------------------------------------------------
    // Constructor.
    //---------------------------------------------------------------------------------------------
    protected QrFinderDetector()
    {
        // Both arrays are sized to MAX_CANDIDATES once here, so detect() allocates nothing per
        // frame.
        initCandidates();
        initDistances();
    }

    //---------------------------------------------------------------------------------------------
    // Clear Distances.
    //---------------------------------------------------------------------------------------------
    private void clearDistances(int imax)
    {
        // Resets only the imax by imax corner; entries beyond it may keep stale values, but every
        // reader stays below candidateCount.
        for (int i=0; i<imax; ++i) {
            for (int j = 0; j < imax; ++j) {
                distances[i][j] = -1;
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // Measure the distance between the items.
    //---------------------------------------------------------------------------------------------
    private void measureDistance(Vector3 a, Vector3 b, float minDist2, float maxDist2, int ia, int ib)
    {
        // A squared distance avoids a square root, so the bounds passed in are squared too.
        float dist2 = (b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y);
        // Pairs outside the band keep the -1 from clearDistances, which later readers skip through
        // their > 0 tests.
        if(dist2 < minDist2) return;
        if(dist2 > maxDist2) return;
        distances[ia][ib] = dist2;
        distances[ib][ia] = dist2;
    }

    //---------------------------------------------------------------------------------------------
    // Verify a candidate cross, vertically with horizontal segment ok.
    //---------------------------------------------------------------------------------------------
    private boolean verifyCrossVertical(int posx, int posy)
    {
        //height condition, the segment to centre of QR that now becomes a length
        int centre = runIndex;
        // runIndex is the dark run that just ended, so it serves as the one-module unit; bhi walks
        // back through the ring buffer, first to the light run and then to the wide core run.
        float unitLength = runLengths[centre];
        int bhi = centre - 1;
        if(bhi < 0) bhi = runLengths.length-1;
        // Small units get a wider band: for a unit of 10 the runs must lie in 6 to 16.7 pixels,
        // for a unit of 4 in 2 to 8.
        float bandRatio = 0.6f;
        if(unitLength < 6) bandRatio = 0.5f;
        float minRun = bandRatio * unitLength;
        float maxRun = 1/bandRatio * unitLength;

        float lightLength = runLengths[bhi];
        --bhi; if(bhi < 0) bhi = runLengths.length-1;
        float coreLength = runLengths[bhi];
        float runSum = unitLength + lightLength + coreLength;
        // The unit, light and core runs together span five modules (1 + 1 + 3); for example, runs
        // of 4, 4 and 12 give 20 pixels and a module of 4.
        float moduleSize = runSum / 5.f;

        // find extents within the vertical segment
        int start = posx - (int)runSum;
        // The scanned columns are those of the core run, which starts runSum before posx and is
        // coreLength wide.
        int end   = (int)coreLength + start;
        // Skips a core whose midpoint lies in an existing candidate's box, so a pattern already
        // found on an earlier row is not added again.
        if(isInCandidate((start+end)/2, posy)) return false;

        // Rejects rows within five modules of the top or bottom edge, where the vertical runs
        // cannot fit.
        int vstart = (int)(moduleSize * 5);
        if(posy < vstart) return false;
        if(posy >= height-vstart) return false;
        int tol = tolerance;
        int ntol = -tol;
        // Start of the second-to-last row; downward scans stop there so that y + width stays
        // inside the buffer.
        int ny = (height - 2) * width;

        int centreCount = 0;
        float scentreY = 0.f;
        // Each column of the core run is traced up and down through the centre, light and outer
        // dark runs; only columns whose vertical runs fit the same bands contribute a centre.
        for (int stepX = start; stepX < end; ++stepX) {
            // Run counters, restarted for each column.
            float bCentre = 0.f;
            float bUpMid = 0.f;
            float bUpOut = 0.f;
            float bDownMid = 0.f;
            float bDownOut = 0.f;
            int y = width*posy;
            int pCentre = pixels[y + stepX]&0xff;
            int p0 = pCentre;
            // Go up through the centre run
            while (y > width) {
                y -= width;
                int p = pixels[y + stepX]&0xff;
                // A brightening edge ends the centre run; the first light pixel is already counted
                // by setting bUpMid to 1.
                if ((p0 - p) < ntol) { p0 = p; bUpMid = 1.f; break; }
                bCentre += 1;
                p0 = p;
            }
            // The centre may span up to three units; checking the upward part alone lets a column
            // be abandoned early.
            float centreMax = maxRun * 3;
            if (bCentre > centreMax) continue;

            // Continue up through the light run
            int p1;
            while (true) {
                if (y <= width) { p1 = p0; break; }
                y -= width;
                p1 = pixels[y + stepX]&0xff;
                if ((p0 - p1) > tol) { bUpOut = 1.f; break; }
                bUpMid += 1;
                p0 = p1;
            }
            if (bUpMid > maxRun || bUpMid < minRun) continue;

            // Continue up through the outer dark run
            while (y > width) {
                y -= width;
                int p = pixels[y + stepX]&0xff;
                if ((p1 - p) < ntol) break;
                bUpOut += 1;
                p1 = p;
            }
            if (bUpOut > maxRun || bUpOut < minRun) continue;

            float bottomY = posy;
            // Top edge of the pattern: the scanned row minus all pixels counted upward.
            float topY = bottomY - (bUpOut + bUpMid + bCentre);

            // Go down through the centre run, from the scanned row
            y = width*posy;
            int p2;
            while (true) {
                if (y >= ny) { p2 = pCentre; break; }
                y += width;
                p2 = pixels[y + stepX]&0xff;
                if ((pCentre - p2) < ntol) { bDownMid = 1.f; break; }
                bCentre += 1;
                bottomY += 1;
                pCentre = p2;
            }
            // bCentre now holds the full vertical centre height, upward plus downward, and must
            // match the same three-unit band as the horizontal core.
            if (bCentre > centreMax || bCentre < 3 * minRun) continue;

            // Continue down through the light run
            while (y < ny) {
                y += width;
                int p = pixels[y + stepX]&0xff;
                if ((p2 - p) > tol) { p2 = p; bDownOut = 1.f; break; }
                bDownMid += 1;
                p2 = p;
            }
            if (bDownMid > maxRun || bDownMid < minRun) continue;

            // Continue down through the outer dark run
            while (y < ny) {
                y += width;
                int p = pixels[y + stepX]&0xff;
                if ((p2 - p) < ntol) break;
                bDownOut += 1;
                p2 = p;
            }
            if (bDownOut > maxRun || bDownOut < minRun) continue;

            // candidate center Y
            scentreY += (topY + (bottomY + (bDownOut + bDownMid))) / 2.f;
            ++centreCount;
        }
        // At least a third of the core columns must agree; for example, a 12-pixel core needs 4
        // matching columns.
        if(centreCount < (int)(coreLength / 3.f)) return false;
        float centreY = scentreY / centreCount;

        // Stops at the array capacity, so any further patterns in the frame are dropped.
        if(candidateCount >= MAX_CANDIDATES) return false;
        Vector3 candidate = candidates[candidateCount];
        //X dimension
        --bhi; if(bhi < 0) bhi = runLengths.length-1;
        float cX = runLengths[bhi];
        --bhi; if(bhi < 0) bhi = runLengths.length-1;
        cX = runSum + cX + runLengths[bhi];
        // posx is just past the right dark run, so subtracting half the width gives the horizontal
        // centre.
        candidate.x = posx - cX/2; // The starting point
        candidate.y = centreY;
        // A finder pattern is seven modules wide, so this is the module size used by later
        // distance and overlap checks.
        candidate.z = (cX / 7);
        ++candidateCount;

        return true;
    }

    //---------------------------------------------------------------------------------------------
    // Verify three candidates can be integrated into a triplet QR pattern.
    //---------------------------------------------------------------------------------------------
    private boolean evaluatePatternTriple(int candidateA, int candidateB, int candidateC)
    {
        // 0.64 and 1.44 are 0.8 and 1.2 squared; the longest squared side must be within that
        // factor of the sum of the other two, which equals 1 for an exact right angle.
        final float lowRatio  = 0.64000005f;
        final float highRatio = 1.44f;

        Vector3 centreA = candidates[candidateA];
        Vector3 centreB = candidates[candidateB];
        Vector3 centreC = candidates[candidateC];

        float abx = centreB.x - centreA.x;
        float aby = centreB.y - centreA.y;
        float ab2 = aby*aby + (abx*abx);
        float acx = centreC.x - centreA.x;
        float acy = centreC.y - centreA.y;
        float ac2 = acx*acx + acy*acy;
        float bcx = centreC.x - centreB.x;
        float bcy = centreC.y - centreB.y;
        float bc2 = bcy*bcy + (bcx*bcx);
        // The longest side squared against the sum of the two others (right triangle).
        float others = ac2 + bc2;
        int longSide;
        float max2;
        // Ties keep AB as the longest side.
        if(ab2 < ac2) { others = ab2 + bc2; longSide = 2; max2 = ac2; }
        else { longSide = 1; max2 = ab2; }
        if(max2 < bc2) { others = ab2 + ac2; longSide = 3; max2 = bc2; }
        // For A(0,0), B(10,0) and C(0,10): ab2 = ac2 = 100 and bc2 = 200, so longSide is 3 and the
        // ratio is 200 / 200 = 1.
        float ratio = max2 / others;
        if(ratio < lowRatio) return false;
        if(ratio > highRatio) return false;

        // Complete the fourth corner from the three finder patterns.
        if (longSide == 1) {
            pointB.set(centreB);
            pointC.set(centreC);
            pointD.set(centreA);
            pointA.z = centreA.z;
            pointA.x = centreA.x + centreB.x - centreC.x;
            pointA.y = centreA.y + centreB.y - centreC.y;
        } else if (longSide == 2) {
            pointA.set(centreA);
            pointB.set(centreB);
            pointC.set(centreC);
            pointD.z = centreA.z;
            pointD.x = centreA.x + centreC.x - centreB.x;
            pointD.y = centreA.y + centreC.y - centreB.y;
        } else {
            pointA.set(centreA);
            pointB.set(centreB);
            pointD.set(centreC);
            pointC.z = centreA.z;
            pointC.x = centreB.x + centreC.x - centreA.x;
            pointC.y = centreB.y + centreC.y - centreA.y;
        }
        found = true;
        System.out.println("QR FOUND!!!!!!!!!!!!");
        return true;
    }

    //---------------------------------------------------------------------------------------------
    // Initialize the autocorrelation candidates list. For QR verification
    //---------------------------------------------------------------------------------------------
    private void initCandidates()
    {
        // The Vector3 objects are created once and overwritten in place by verifyCrossVertical.
        candidates = new Vector3[MAX_CANDIDATES];
        for(int i=0; i<MAX_CANDIDATES; ++i)
            candidates[i] = new Vector3();
        candidateCount = 0;
    }

    //---------------------------------------------------------------------------------------------
    // Check whether candidate ca forms a valid QR triangle with two other candidates.
    //---------------------------------------------------------------------------------------------
    private boolean hasCandidateTriangle(int ca)
    {
        // Relies on row ca of distances being complete: pairs with b > ca are measured just before
        // this call, and pairs with b < ca on earlier iterations.
        for(int cb=0; cb<candidateCount; ++cb) {
            final float d3  = distances[ca][cb];
            // Excludes the -1 markers, including the diagonal, which is never measured, so cb
            // never equals ca.
            if(!(d3 > 0)) continue;
            // 2.2222223 is 1/0.45, so the two squared distances from ca must be within a factor of
            // 0.45 to 2.22 of each other, about 0.67 to 1.5 in length.
            final float lowD2 = 0.45f*d3;
            final float highD2 = d3*2.2222223f;
            for(int cc=0; cc<candidateCount; ++cc) {
                final float d2  = distances[ca][cc];
                // Condition for all three.
                if(!(d2 > 0)) continue;
                if(!(d2 > lowD2)) continue;
                if(!(d2 < highD2)) continue;
                if(cc == cb) continue;
                // Returns at the first accepted triple, so later pairs for ca are not tried.
                if(evaluatePatternTriple(ca, cb, cc)) return true;
            }
        }
        return false;
    }

    //---------------------------------------------------------------------------------------------
    // Check if an item exists in the candidates list or not.
    //---------------------------------------------------------------------------------------------
    private boolean isInCandidate(int posx, int posy)
    {
        if(candidateCount <= 0) return false;
        // Check to see if we already have it at some height ?
        for(int i=0; i<candidateCount; ++i) {
            final Vector3 candidate = candidates[i];
            // 3.5 modules is half a seven-module pattern, so the test is a square box of that
            // half-size around the centre; for example, z = 4 covers x and y within 14 pixels.
            float range = candidate.z * 3.5f;
            if(!(posy < candidate.y - range || posy > candidate.y + range)) {
                if(candidate.x - range <= posx && candidate.x + range >= posx)
                    return true;
            }
        }
        return false;
    }

    //---------------------------------------------------------------------------------------------
    // Initialize the distances.
    //---------------------------------------------------------------------------------------------
    private void initDistances()
    {
        distances = new float[MAX_CANDIDATES][MAX_CANDIDATES];
        clearDistances(MAX_CANDIDATES);
    }

    //---------------------------------------------------------------------------------------------
    // Verify the pattern for QR is valid or not with increasing accuracy.
    //---------------------------------------------------------------------------------------------
    private boolean isRunRatioValid()
    {
        if(!inRun) return false;
        //check the ratio integrity horizontally
        int cenIndex = runIndex;
        float unitLength = runLengths[cenIndex];
        // lets assume a size about 2 pixels or more
        if(unitLength < 2) return false;
        int bhi = cenIndex - 1;
        if(bhi < 0) bhi = runLengths.length-1;

        float bandRatio = 0.6f;
        if(unitLength < 6) bandRatio = 0.5f;
        float minRun = bandRatio * unitLength;
        float maxRun = 1 / bandRatio * unitLength;
        float runLength = runLengths[bhi];
        if(runLength > maxRun) return false;
        if(runLength < minRun) return false;

        //============================================================
        --bhi;
        if(bhi < 0) bhi = runLengths.length-1;
        runLength = runLengths[bhi];
        // The core run must be about three units, for example 18 to 50 pixels for a unit of 10.
        if(runLength > maxRun * 3) return false;
        if(runLength < 3 * minRun) return false;

        //============================================================
        --bhi;
        if(bhi < 0) bhi = runLengths.length-1;
        runLength = runLengths[bhi];
        if(runLength < minRun) return false;
        if(runLength > maxRun ) return false;

        //============================================================
        --bhi;
        if(bhi < 0) bhi = runLengths.length-1;
        runLength = runLengths[bhi];
        if(runLength < minRun) return false;
        if(runLength > maxRun ) return false;

        return true;
    }

    //---------------------------------------------------------------------------------------------
    // Find geometry groupings from the list of candidates.
    // Check how many three candidates have valid QR triangle.
    //---------------------------------------------------------------------------------------------
    private boolean findCandidateGroups()
    {
        // Only the live corner is reset; measureDistance fills entries as pairs pass.
        clearDistances(candidateCount);
        // Relation between two items
        boolean ret = false;
        for(int a=0; a<candidateCount; ++a) {
            final Vector3 first = candidates[a];
            // 1.5384616 is 1/0.65, so the distance band and the module band are symmetric factors
            // of 0.65 around the scaled values; for z = 4, the centre distance must be 36.4 to
            // about 1040 pixels and the partner's module 2.6 to about 6.15.
            final float minDist = (first.z * 14.f) * 0.65f;
            final float maxDist = (first.z * 169.f) * 1.5384616f;
            final float minDist2 = minDist * minDist;
            final float maxDist2 = maxDist * maxDist;
            final float minM = first.z * 0.65f;
            final float maxM = first.z * 1.5384616f;
            // Only pairs with a similar module size are measured.
            for(int b=a+1; b<candidateCount; ++b) {
                final Vector3 second = candidates[b];
                if(second.z <= minM) continue;
                if(second.z >= maxM) continue;
                measureDistance(first, second, minDist2, maxDist2, a, b);
            }
            // Row a is complete here because every b < a was measured on an earlier pass; the loop
            // continues after a hit, so several triples may pass and pointA to pointD keep the
            // last one.
            if (hasCandidateTriangle(a)) ret = true;
        }
        return ret;
    }

    //---------------------------------------------------------------------------------------------
    // Find the QR finder patterns within the image given.
    //---------------------------------------------------------------------------------------------
    protected void detect()
    {
        if (pixels == null)
            return;

        // Per-frame state is reset here, and candidates accumulate across all rows of this frame.
        candidateCount = 0;
        found = false;
        long t0 = SystemClock.uptimeMillis();

        int posx, posy;
        int previous, diff, pixel;

        scanSpan = width;
        // The row count comes from the buffer size; width must be non-zero, and a size that is not
        // a multiple of width drops the partial row.
        height = size / width;
        int tol = tolerance;
        int ntol = -tol;
        final int runLen = runLengths.length;
        // Every second row is scanned, which halves the rows read while a pattern still spans many
        // of them.
        for (posy = 0; posy < height; posy += 2) {
            int yi = posy * width;
            // Run state restarts on each row; j becomes 1 once the ring buffer has wrapped,
            // meaning five runs exist to compare.
            previous = pixels[yi]&0xff;
            runIndex = 0;
            inRun = false;
            int endX = scanSpan + yi;
            int runY = 0;
            int j = 0;
            for (posx = yi; posx < endX; ++posx) {
                pixel = pixels[posx]&0xff;
                // A positive diff means the pixel is darker than its left neighbour.
                diff = previous - pixel;
                // If differences in intensity find
                if (diff > tol) {
                    // If in middle of high continue
                    if (inRun) {
                        // Run lengths grow only on pixels whose step exceeds tolerance in the
                        // run's direction; pixels within tolerance leave the count unchanged.
                        runY += 1;
                        runLengths[runIndex] = runY;
                    } else {
                        // A darkening edge after a brightening run opens a new dark run in the
                        // next ring slot.
                        ++runIndex;
                        if (runIndex >= runLen) {
                            runIndex = 0;
                            j = 1;
                        }
                        inRun = true;
                        runLengths[runIndex] = 1;
                        runY = 1;
                    }
                } else if (diff < ntol) {
                    // If was in middle of high
                    if (!inRun) {
                        runY += 1;
                        runLengths[runIndex] = runY;
                    } else {
                        // It is a new segment.
                        if (j != 0) {
                            // We have two segments, check integrity
                            if (isRunRatioValid())
                                verifyCrossVertical(posx - yi, posy);
                        }
                        // The flag is cleared only after the check above, because isRunRatioValid
                        // returns false unless inRun is set; the posx - yi passed there is the
                        // column of the first brighter pixel.
                        inRun = false;
                        ++runIndex;
                        if (runIndex >= runLen) {
                            runIndex = 0;
                            j = 1;
                        }
                        runLengths[runIndex] = 1;
                        runY = 1;
                    }
                }
                previous = pixel;
            }
        }

        // Three finder patterns are needed to form a triple.
        if (candidateCount >= 3) { // At least one candidate triplet.
            findCandidateGroups();
        }
        System.out.println("X zones found " + candidateCount);

        long t1 = SystemClock.uptimeMillis() - t0;
        System.out.println("QRFrame Time = " + t1);
    }
}
