/*
 * Walks one scanline as a sequence of run values, storing them in runWidths and tracking up to
 * three candidate regions in RotationState objects. In addRun, value 1 extends blackRun and value
 * 2 extends whiteRun. More than three value-1 runs in a row lock a candidate, later runs probe
 * ScanEngine.scanAngles to grow or turn it, and long gaps or other values close it.
 * finishCandidate closes a candidate still open at the end of the line, and classifyRuns splits
 * runWidths into rising and falling segments. allocate has to run first; reset clears the counters
 * between lines but keeps the arrays.
 */
package com.belsarix.barcodescansdk;

/**
 * Holds pooled scanline state (run widths, segments, rotation candidates).
 */
class ScanRunTracker
{
    public int startX = 0;
    public int startY = 0;
    public int endX = 0;
    public int endY = 0;
    public int orientation = 0;
    public int octantOffset = 0;
    public int[] runWidths = null;
    public int runCount = 0;
    public int blackRun = 0;
    public int whiteRun = 0;
    public Transition[] runSegments = null;
    public int segmentCount = 0;
    public RotationState[] candidates = { new RotationState(), new RotationState(), new RotationState() };
    public int candidateCount = 0;
    /**
     * A candidate counts as found only with step at least minScore (6) and at least 100 runs
     * between startRun and endRun.
     */
    public int minScore = 6;
    /**
     * Highest step seen when a candidate closes in the value-1 or value-2 branches; reset sets it
     * back to zero.
     */
    public int bestScore = 0;

    public ScanRunTracker()
    {
    }

    public void reset()
    {
        // runWidths and segmentCount are left as they are; with runCount at zero, the old widths
        // are no longer read.
        blackRun = 0;
        whiteRun = 0;
        candidateCount = 0;
        runCount = 0;
        bestScore = 0;
        for (RotationState state : candidates)
            state.reset();
    }

    /**
     * Groups the runs by the sign of change. A fall of more than threshold opens or extends a kind
     * 2 segment, a rise of more opens a kind 1 segment, and anything else extends the current one.
     * width counts the runs in a segment.
     */
    public void classifyRuns(int threshold)
    {
        segmentCount = 0;
        if (runCount < 10)
            return;
        int lowerBound = -threshold;
        int current = runWidths[0];
        // The first run is compared with 0. For example, threshold 2 and width 5 give a change of
        // -5, below -2, so kind 1.
        int firstKind = 0 - current > threshold ? 2 : (0 + current > threshold ? 1 : 0);
        runSegments[0].kind = firstKind;
        runSegments[0].width = 1;
        // Starts as runSegments[0], which was just set up above.
        Transition segment = runSegments[segmentCount];
        for (int i = 1; i < runCount; i++)
        {
            int previous = current;
            current = runWidths[i];
            int diff = previous - current;
            if (diff > threshold)
            {
                if (2 == segment.kind)
                    segment.width++;
                else
                {
                    segmentCount++;
                    segment = runSegments[segmentCount];
                    segment.kind = 2;
                    segment.width = 1;
                }
            }
            else if (diff < lowerBound && 1 != segment.kind)
            {
                segmentCount++;
                segment = runSegments[segmentCount];
                segment.kind = 1;
                segment.width = 1;
            }
            else
                segment.width++;
        }
        // Turns the last used index into a count, so segments 0 to 3 give 4.
        segmentCount++;
    }

    public void addRun(int runValue, ScanEngine engine, int baseX, int baseY, int gapHint, boolean vertical)
    {
        // Every run is stored, even after all three candidates are found, so maxRuns in allocate
        // has to cover the longest line.
        runWidths[runCount] = runValue;
        runCount++;
        // Once three candidates are found, only run widths are recorded.
        if (candidateCount >= candidates.length)
            return;
        RotationState candidate = candidates[candidateCount];
        if (runValue == 1)
        {
            blackRun++;
            // blackRun counts consecutive value-1 runs. From the fourth in a row on, it either
            // locks an idle candidate or, once it exceeds gapHint, closes a locked one.
            if (blackRun > 3)
            {
                if (!candidate.locked)
                {
                    // Fields are reset here because a candidate that failed is unlocked and reused
                    // for the next attempt.
                    candidate.step = 0;
                    candidate.endRun = 0;
                    candidate.found = false;
                    candidate.angleDegrees = 0;
                    candidate.direction = 0;
                    candidate.bestStart = -1;
                    candidate.bestEnd = -1;
                    candidate.locked = true;
                    // Example: runCount 10 with blackRun 4 gives startRun 6.
                    candidate.startRun = runCount - blackRun;
                }
                else if (blackRun > gapHint)
                {
                    candidate.endRun = runCount;
                    candidate.found = true;
                    // A failed close unlocks the candidate so the same slot is retried; a success
                    // advances candidateCount and freezes it.
                    if (candidate.step < minScore || candidate.endRun - candidate.startRun < 100)
                        candidate.found = false;
                    if (!candidate.found)
                    {
                        candidate.locked = false;
                        if (candidate.step > bestScore)
                            bestScore = candidate.step;
                    }
                    else
                        candidateCount++;
                }
            }
            else if (whiteRun > 1 && candidate.locked)
            {
                // After more than one white run, the probe point moves one pixel back along the
                // scan direction: x-1 for horizontal, y-1 for vertical.
                int x = vertical ? baseX : baseX - 1;
                int y = vertical ? baseY - 1 : baseY;
                // A scanAngles success keeps the candidate open. A failure with step above 2
                // allows up to three direction changes before the candidate closes.
                if (engine.scanAngles(x, y, candidate))
                {
                    // Keeps the shortest matching white gap once step exceeds 2, and where it
                    // started. For example, runCount 50 and whiteRun 3 give bestStart 46.
                    if ((candidate.bestEnd < 0 || whiteRun < candidate.bestEnd) && candidate.step > 2)
                    {
                        candidate.bestEnd = whiteRun;
                        candidate.bestStart = runCount - whiteRun - 1;
                    }
                }
                else if (candidate.step > 2 && candidate.direction < 3)
                    candidate.direction++;
                else
                {
                    // Closes just before the white gap; runCount 50 and whiteRun 3 give endRun 46.
                    candidate.endRun = runCount - whiteRun - 1;
                    candidate.found = true;
                    if (candidate.step < minScore || candidate.endRun - candidate.startRun < 100)
                        candidate.found = false;
                    if (candidate.step > bestScore)
                        bestScore = candidate.step;
                    if (!candidate.found)
                        candidate.locked = false;
                    else
                        candidateCount++;
                }
            }
        }
        else if (runValue == 2)
        {
            // A value-2 run breaks the black streak; whiteRun grows only while a candidate is
            // locked.
            blackRun = 0;
            if (candidate.locked)
            {
                if (whiteRun == 0)
                {
                    // On the first white run after black, record where the pattern begins and
                    // probe at the current point; each success adds one step.
                    if (candidate.bestStart < 0)
                        candidate.bestStart = runCount;
                    if (engine.scanAngles(baseX, baseY, candidate))
                        candidate.step++;
                    else if (candidate.step > 2 && candidate.direction < 3)
                        candidate.direction++;
                    else
                    {
                        candidate.endRun = runCount - 1;
                        candidate.found = true;
                        if (candidate.step < minScore || candidate.endRun - candidate.startRun < 100)
                            candidate.found = false;
                        if (candidate.step > bestScore)
                            bestScore = candidate.step;
                        if (!candidate.found)
                            candidate.locked = false;
                        else
                            candidateCount++;
                    }
                }
                else if (whiteRun >= gapHint)
                {
                    // A white gap of gapHint or more ends the candidate where the gap began, and
                    // lowers step by one before the usual found test.
                    candidate.endRun = runCount - whiteRun;
                    candidate.step--;
                    candidate.found = true;
                    if (candidate.step < minScore || candidate.endRun - candidate.startRun < 100)
                        candidate.found = false;
                    if (candidate.step > bestScore)
                        bestScore = candidate.step;
                    if (!candidate.found)
                        candidate.locked = false;
                    else
                        candidateCount++;
                }
                whiteRun++;
            }
            // the white run keeps growing across consecutive type-2 runs
            return;
        }
        else
        {
            if (candidate.locked)
            {
                // For any other run value, a locked candidate stays found only after three or more
                // black runs; otherwise it is dropped. This path does not update bestScore.
                if (blackRun >= 3)
                {
                    candidate.endRun = runCount;
                    candidate.found = true;
                    if (candidate.step < minScore || candidate.endRun - candidate.startRun < 100)
                        candidate.found = false;
                    if (candidate.found)
                        candidateCount++;
                    else
                        candidate.locked = false;
                }
                else
                    candidate.locked = false;
            }
            blackRun = 0;
        }
        // Reached only for values other than 2, so any such run ends the white streak.
        whiteRun = 0;
    }

    /**
     * Called after the last run of a line. A still-locked candidate ends at runCount and counts
     * only if it passes the found test.
     */
    public void finishCandidate()
    {
        if (candidateCount >= candidates.length)
            return;
        RotationState candidate = candidates[candidateCount];
        if (!candidate.locked)
            return;
        candidate.endRun = runCount;
        candidate.found = true;
        if (candidate.step < minScore || candidate.endRun - candidate.startRun < 100)
            candidate.found = false;
        if (candidate.found)
            candidateCount++;
    }

    public void allocate(int maxRuns)
    {
        // Every Transition is preallocated, so classifyRuns only overwrites fields. segmentCount
        // can reach runCount, so maxRuns bounds both arrays.
        runWidths = new int[maxRuns];
        runSegments = new Transition[maxRuns];
        for (int i = 0; i < maxRuns; i++)
            runSegments[i] = new Transition();
    }
}
