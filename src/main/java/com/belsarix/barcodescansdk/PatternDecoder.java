/*
 * Decodes a symbol in which each digit is set by five run widths, exactly two of them wide, read
 * from the alternating kind-2 and kind-1 segments of a ScanRunTracker. decode first walks forward.
 * checkStartPattern finds four near-equal runs after a wide kind-1 run and fixes the reference
 * widths. readForwardPairs then turns each group of ten runs into two digits, with kind-2 widths
 * giving the first digit and kind-1 widths the second, and appends them to pairs. checkForwardTail
 * accepts the end. If the forward walk runs out of segments, the same steps repeat from the last
 * segment using the backward methods; the reference widths, pairs and scratch patterns are shared
 * instance state that a successful start check must set before any pair read.
 */
package com.belsarix.barcodescansdk;

class PatternDecoder extends DefaultScanOptions
{

/**
 * Number of width flags per digit; the Pattern constructors write indices 0 to 4 explicitly, so
 * this must stay at least 5.
 */
protected static int patternSize = 5;

/**
 * Digit value followed by five flags, 1 meaning wide; every row has exactly two wide flags and no
 * two rows share a flag vector, so lookupPattern finds at most one match.
 */
protected Pattern[] patterns = new Pattern[]
	{
	new Pattern(0,0,0,1,1,0),
	new Pattern(1,1,0,0,0,1),
	new Pattern(2,0,1,0,0,1),
	new Pattern(3,1,1,0,0,0),
	new Pattern(4,0,0,1,0,1),
	new Pattern(5,1,0,1,0,0),
	new Pattern(6,0,1,1,0,0),
	new Pattern(7,0,0,0,1,1),
	new Pattern(8,1,0,0,1,0),
	new Pattern(9,0,1,0,1,0),
	};

/**
 * Scratch patterns overwritten by every pair read: kind-2 widths fill oddPattern, kind-1 widths
 * fill evenPattern.
 */
protected Pattern oddPattern = new Pattern();
protected Pattern evenPattern = new Pattern();

/**
 * Decoded digits in read order, odd digit then even digit; slots must be allocated before copyFrom
 * writes into them, and a pair is refused once pairCount + 1 reaches 40, so at most 40 digits are
 * stored.
 */
protected Pattern[] pairs = new Pattern[40];

protected int pairCount = 0;

/**
 * Reference widths averaged from the start pattern; each span is twice the width and serves as the
 * nominal wide size.
 */
float barWidth = 0;
float spaceWidth = 0;

float barSpan = 0;
float spaceSpan = 0;

private String result = null;
private boolean valid = false;
private boolean started = false;
private boolean finished = false;

public boolean reversed = false;
protected boolean mirrored = false;

/**
 * Segment indices of the start run and the tail run; after a backward scan startIndex is above
 * endIndex, which the getters reorder.
 */
public int startIndex = -1;
public int endIndex = -1;

public PatternDecoder()
	{
	enabled = true;
	// Must run before decode, since reads copy into existing Pattern objects rather than creating
	// them.
	this.allocatePairs();
	}

private boolean checkStartPattern(int index, ScanRunTracker rlt)
	{
	int ns = rlt.segmentCount;

	// Needs the run at index - 1 as the quiet zone and at least 16 runs from index onward, room
	// for the start plus one pair and the tail.
	if (index <= 0)
		return false;

	if (index + 15 >= ns)
		return false;

	Transition t = rlt.runSegments[index];
	if (t.kind != 2)
		return false;

	float a1 = t.width;

	t = rlt.runSegments[index + 1];
	if (t.kind != 1)
		return false;

	float ws1 = t.width;

	t = rlt.runSegments[index + 2];
	if (t.kind != 2)
		return false;

	float a2 = t.width;

	// Coarse factor-of-two checks reject obvious mismatches before the finer ratio tests below.
	if (a1 >= a2 + a2)
		return false;

	t = rlt.runSegments[index + 3];
	if (t.kind != 1)
		return false;

	float ws2 = t.width;

	if (ws2 >= ws1 + ws1)
		return false;

	if (ws1 >= ws2 + ws2)
		return false;

	t = rlt.runSegments[index - 1];
	if (t.kind != 1)
		return false;

	float w = t.width;

	// The preceding kind-1 run must be at least 1.7 times the four start runs together; e.g. runs
	// 4, 4, 5, 5 sum to 18 and need a gap of at least 30.6.
	if (w < (a1 + ws1 + a2 + ws2) * (((double) 1.7)))
		return false;

	float ratio = (float) 0.6;

	// Narrow runs under 6 get a looser tolerance: ratio 0.5 allows a factor of 2 either way, while
	// 0.6 allows about 1.67.
	if (a1 < 6.0)
		ratio = (float) 0.5;

	float r = 1.0f / ratio;

	if (a1 > a2 * r)
		return false;

	if (a1 < a2 * ratio)
		return false;

	if (ws1 > ws2 * r)
		return false;

	if (ws1 < ws2 * ratio)
		return false;

	if (a1 < ws1 * ratio)
		return false;

	if (ws1 < a2 * ratio)
		return false;

	if (a2 < ws2 * ratio)
		return false;

	// Averages become the reference for every later read in this symbol, and pairCount restarts so
	// digits from an abandoned attempt are discarded.
	barWidth = (a1 + a2) / 2.0f;
	spaceWidth = (ws1 + ws2) / 2.0f;

	barSpan = barWidth + barWidth;
	spaceSpan = spaceWidth + spaceWidth;

	pairCount = 0;

	return true;
	}

/**
 * Linear search by flags only; on a match the table value is copied into tp, while on failure
 * tp.value keeps whatever it held before.
 */
private boolean lookupPattern(Pattern tp)
	{

	int n = patterns.length;

	for (int i = 0; i < n; i++)
		{
		if (patterns[i].matches(tp))
			{
			tp.value = patterns[i].value;
			return true;
			}
		}

	return false;
	}

private boolean readForwardPairs(int index, ScanRunTracker rlt)
	{
	int ns = rlt.segmentCount;

	// Ten runs starting at index must exist: five kind-2 and five kind-1, strictly alternating.
	if (index + 10 >= ns)
		return false;

	Transition t = rlt.runSegments[index];
	if (t.kind != 2)
		return false;

	float ratio = (float) 0.59;

	if (barWidth < 6.0)
		ratio = (float) 0.5;

	float r = 1.0f / ratio;

	// Every kind-2 run must lie between ratio × barWidth and barSpan / ratio, and every kind-1 run
	// in the matching space range, before any flag is assigned.
	float maxa = barSpan * r;
	float mina = barWidth * ratio;

	float a1 = t.width;

	if (a1 > maxa)
		return false;

	if (a1 < mina)
		return false;


	t = rlt.runSegments[index + 1];
	if (t.kind != 1)
		return false;

	float ws1 = t.width;

	float maxs = spaceSpan * r;
	float mins = spaceWidth * ratio;

	if (ws1 > maxs)
		return false;

	if (ws1 < mins)
		return false;

	t = rlt.runSegments[index + 2];
	if (t.kind != 2)
		return false;

	float a2 = t.width;

	if (a2 > maxa)
		return false;

	if (a2 < mina)
		return false;

	t = rlt.runSegments[index + 3];
	if (t.kind != 1)
		return false;

	float ws2 = t.width;

	if (ws2 > maxs)
		return false;

	if (ws2 < mins)
		return false;

	t = rlt.runSegments[index + 4];
	
	if (t.kind != 2)
		return false;

	float a3 = t.width;

	if (a3 > maxa)
		return false;

	if (a3 < mina)
		return false;
	
	t = rlt.runSegments[index + 5];
	
	if (t.kind != 1)
		return false;

	float ws3 = t.width;

	if (ws3 > maxs)
		return false;

	if (ws3 < mins)
		return false;
	
	t = rlt.runSegments[index + 6];
	
	if (t.kind != 2)
		return false;

	float a4 = t.width;

	if (a4 > maxa)
		return false;

	if (a4 < mina)
		return false;

	t = rlt.runSegments[index + 7];
	
	if (t.kind != 1)
		return false;

	float ws4 = t.width;

	if (ws4 > maxs)
		return false;

	if (ws4 < mins)
		return false;

	t = rlt.runSegments[index + 8];
	
	if (t.kind != 2)
		return false;

	float a5 = t.width;

	if (a5 > maxa)
		return false;

	if (a5 < mina)
		return false;

	t = rlt.runSegments[index + 9];
	
	if (t.kind != 1)
		return false;

	float ws5 = t.width;

	if (ws5 > maxs)
		return false;

	if (ws5 < mins)
		return false;
	
	// A run is wide only when it is nearer the span than the single width, i.e. above 1.5 × the
	// width; with barWidth 4 and barSpan 8, a run of 6 ties and counts as narrow, while 6.1 counts
	// as wide.
	if (a1 - barWidth <= barSpan - a1)
		oddPattern.bits[0] = 0;
	else
		oddPattern.bits[0] = 1;

	if (a2 - barWidth <= barSpan - a2)
		oddPattern.bits[1] = 0;
	else
		oddPattern.bits[1] = 1;

	if (a3 - barWidth <= barSpan - a3)
		oddPattern.bits[2] = 0;
	else
		oddPattern.bits[2] = 1;

	if (a4 - barWidth <= barSpan - a4)
		oddPattern.bits[3] = 0;
	else
		oddPattern.bits[3] = 1;

	if (a5 - barWidth <= barSpan - a5)
		oddPattern.bits[4] = 0;
	else
		oddPattern.bits[4] = 1;

	// The odd digit must be valid before the even flags are worked out; a failure here leaves
	// oddPattern partly updated but pairs untouched.
	if (!lookupPattern(oddPattern))
		return false;
	
	if (ws1 - spaceWidth <= spaceSpan - ws1)
		evenPattern.bits[0] = 0;
	else
		evenPattern.bits[0] = 1;

	if (ws2 - spaceWidth <= spaceSpan - ws2)
		evenPattern.bits[1] = 0;
	else
		evenPattern.bits[1] = 1;

	if (ws3 - spaceWidth <= spaceSpan - ws3)
		evenPattern.bits[2] = 0;
	else
		evenPattern.bits[2] = 1;

	if (ws4 - spaceWidth <= spaceSpan - ws4)
		evenPattern.bits[3] = 0;
	else
		evenPattern.bits[3] = 1;

	if (ws5 - spaceWidth <= spaceSpan - ws5)
		evenPattern.bits[4] = 0;
	else
		evenPattern.bits[4] = 1;

	if (!lookupPattern(evenPattern))
		return false;

	// pairCount is always even here, so this refuses the pair once pairs 0 to 39 are full.
	if (pairCount + 1 >= pairs.length)
		return false;

	pairs[pairCount].copyFrom(oddPattern);
	pairs[pairCount + 1].copyFrom(evenPattern);

	pairCount = pairCount + 2;

	return true;
	}

/**
 * Accepts four runs at index that classify as wide kind-2, narrow kind-1 and narrow kind-2, each
 * within ratio-based bounds of the reference widths.
 */
private boolean checkForwardTail(int index, ScanRunTracker rlt)
	{
	int ns = rlt.segmentCount;

	if (index + 3 >= ns)
		return false;

	Transition t = rlt.runSegments[index];
	if (t.kind != 2)
		return false;

	t = rlt.runSegments[index + 1];
	if (t.kind != 1)
		return false;

	t = rlt.runSegments[index + 2];
	if (t.kind != 2)
		return false;

	t = rlt.runSegments[index + 3];
	if (t.kind != 1)
		return false;

	float b1 = rlt.runSegments[index].width;
	float b2 = rlt.runSegments[index + 2].width;

	float s1 = rlt.runSegments[index + 1].width;
	float s2 = rlt.runSegments[index + 3].width;

	float ratio = (float) 0.59;

	if (barWidth < 6.0)
		ratio = (float) 0.5;

	float r = 1.0f / ratio;

	// a short trailing gap followed by a narrow bar means this is not the end pattern

	if (s2 < spaceWidth * 9.0f)
		{
		int tailIndex = index + 4;

		if (tailIndex < ns)
			{
			t = rlt.runSegments[tailIndex];

			if (t.kind == 2)
				{
				if (t.width < spaceWidth * 8.0f)
					{
					return false;
					}
				}
			}
		}

	// Each run must be within tolerance of its expected size: s1 near spaceWidth, b1 near barSpan
	// and b2 near barWidth.
	if (s1 > spaceWidth * r)
		return false;

	if (s1 < spaceWidth * ratio)
		return false;

	if (b1 > barSpan * r)
		return false;

	if (b2 > barWidth * r)
		return false;

	if (b1 < barSpan * ratio)
		return false;

	if (b2 < barWidth * ratio)
		return false;

	if (b1 - barWidth <= barSpan - b1)
		return false;

	if (b2 - barWidth <= barSpan - b2)
		oddPattern.bits[1] = 0;
	else
		return false;

	if (s1 - spaceWidth > spaceSpan - s1)
		return false;

	return true;
	}

/**
 * Mirror of checkStartPattern that reads leftward from index, with the quiet zone at index + 1; it
 * needs index above 15.
 */
private boolean checkBackwardStart(int index, ScanRunTracker rlt)
	{

	int ns = rlt.segmentCount;

	if (index - 15 <= 0)
		return false;

	if (index + 1 >= ns)
		return false;

	Transition t = rlt.runSegments[index];
	if (t.kind != 2)
		return false;

	float a1 = t.width;

	t = rlt.runSegments[index - 1];
	if (t.kind != 1)
		return false;

	float ws1 = t.width;

	t = rlt.runSegments[index - 2];
	if (t.kind != 2)
		return false;

	float a2 = t.width;

	if (a1 >= a2 + a2)
		return false;

	t = rlt.runSegments[index - 3];
	if (t.kind != 1)
		return false;

	float ws2 = t.width;

	if (ws2 >= ws1 + ws1)
		return false;

	if (ws1 >= ws2 + ws2)
		return false;

	t = rlt.runSegments[index + 1];
	if (t.kind != 1)
		return false;

	float w = t.width;

	// Unlike the forward check, a short quiet zone only rejects when the next run is kind 2 and
	// narrower than twice a1 + a2; it passes when index + 2 is out of range.
	if (w < (a1 + ws1 + a2 + ws2) * (((double) 1.7)))
		{
		// a short quiet zone followed by a narrow bar means this is not the start pattern
		
		int tailIndex = index + 2;

		if (tailIndex < ns)
			{
			t = rlt.runSegments[tailIndex];

			if (t.kind == 2)
				{
				if (t.width < (a1 + a2) * 2.0f)
					{
					return false;
					}
				}
			}
		}

	float ratio = (float) 0.59;

	if (a1 < 6.0)
		ratio = (float) 0.5;

	float r = 1.0f / ratio;

	if (a1 > a2 * r)
		return false;

	if (a1 < a2 * ratio)
		return false;

	if (ws1 > ws2 * r)
		return false;

	if (ws1 < ws2 * ratio)
		return false;

	if (a1 < ws1 * ratio)
		return false;

	if (ws1 < a2 * ratio)
		return false;

	if (a2 < ws2 * ratio)
		return false;

	barWidth = (a1 + a2) / 2.0f;
	spaceWidth = (ws1 + ws2) / 2.0f;

	barSpan = barWidth + barWidth;
	spaceSpan = spaceWidth + spaceWidth;

	pairCount = 0;

	return true;
	}

/**
 * Mirror of readForwardPairs reading runs index, index - 1 down to index - 9, so flag 0 of each
 * digit comes from the highest segment index; only the lower bound is checked, as the caller scans
 * downward from valid indices.
 */
private boolean readBackwardPairs(int index, ScanRunTracker rlt)
	{
	if (index - 10 < 0)
		return false;

	Transition t = rlt.runSegments[index];
	if (t.kind != 2)
		return false;

	float ratio = (float) 0.6;

	if (barWidth < 6.0)
		ratio = (float) 0.5;

	float r = 1.0f / ratio;

	float maxa = barSpan * r;
	float mina = barWidth * ratio;

	float a1 = t.width;

	if (a1 > maxa)
		return false;

	if (a1 < mina)
		return false;

	t = rlt.runSegments[index - 1];
	if (t.kind != 1)
		return false;

	float maxs = spaceSpan * r;
	float mins = spaceWidth * ratio;

	float ws1 = t.width;

	if (ws1 > maxs)
		return false;

	if (ws1 < mins)
		return false;

	t = rlt.runSegments[index - 2];
	if (t.kind != 2)
		return false;

	float a2 = t.width;

	if (a2 > maxa)
		return false;

	if (a2 < mina)
		return false;

	t = rlt.runSegments[index - 3];
	if (t.kind != 1)
		return false;

	float ws2 = t.width;

	if (ws2 > maxs)
		return false;

	if (ws2 < mins)
		return false;

	t = rlt.runSegments[index - 4];
	
	if (t.kind != 2)
		return false;

	float a3 = t.width;

	if (a3 > maxa)
		return false;

	if (a3 < mina)
		return false;
	
	t = rlt.runSegments[index - 5];
	
	if (t.kind != 1)
		return false;

	float ws3 = t.width;

	if (ws3 > maxs)
		return false;

	if (ws3 < mins)
		return false;
	
	t = rlt.runSegments[index - 6];
	
	if (t.kind != 2)
		return false;

	float a4 = t.width;

	if (a4 > maxa)
		return false;

	if (a4 < mina)
		return false;

	t = rlt.runSegments[index - 7];
	
	if (t.kind != 1)
		return false;

	float ws4 = t.width;

	if (ws4 > maxs)
		return false;

	if (ws4 < mins)
		return false;

	t = rlt.runSegments[index - 8];
	
	if (t.kind != 2)
		return false;

	float a5 = t.width;

	if (a5 > maxa)
		return false;

	if (a5 < mina)
		return false;

	t = rlt.runSegments[index - 9];
	
	if (t.kind != 1)
		return false;

	float ws5 = t.width;
	if (ws5 > maxs)
		return false;

	if (ws5 < mins)
		return false;
	
	if (a1 - barWidth <= barSpan - a1)
		oddPattern.bits[0] = 0;
	else
		oddPattern.bits[0] = 1;

	if (a2 - barWidth <= barSpan - a2)
		oddPattern.bits[1] = 0;
	else
		oddPattern.bits[1] = 1;

	if (a3 - barWidth <= barSpan - a3)
		oddPattern.bits[2] = 0;
	else
		oddPattern.bits[2] = 1;

	if (a4 - barWidth <= barSpan - a4)
		oddPattern.bits[3] = 0;
	else
		oddPattern.bits[3] = 1;

	if (a5 - barWidth <= barSpan - a5)
		oddPattern.bits[4] = 0;
	else
		oddPattern.bits[4] = 1;

	if (!lookupPattern(oddPattern))
		return false;
	
	if (ws1 - spaceWidth <= spaceSpan - ws1)
		evenPattern.bits[0] = 0;
	else
		evenPattern.bits[0] = 1;

	if (ws2 - spaceWidth <= spaceSpan - ws2)
		evenPattern.bits[1] = 0;
	else
		evenPattern.bits[1] = 1;

	if (ws3 - spaceWidth <= spaceSpan - ws3)
		evenPattern.bits[2] = 0;
	else
		evenPattern.bits[2] = 1;

	if (ws4 - spaceWidth <= spaceSpan - ws4)
		evenPattern.bits[3] = 0;
	else
		evenPattern.bits[3] = 1;

	if (ws5 - spaceWidth <= spaceSpan - ws5)
		evenPattern.bits[4] = 0;
	else
		evenPattern.bits[4] = 1;

	if (!lookupPattern(evenPattern))
		return false;

	if (pairCount + 1 >= pairs.length)
		return false;

	pairs[pairCount].copyFrom(oddPattern);
	pairs[pairCount + 1].copyFrom(evenPattern);

	pairCount = pairCount + 2;

	return true;
	}

/**
 * Mirror of checkForwardTail, reading the four runs at index down to index - 3, with the
 * following-bar check at index - 4.
 */
private boolean checkBackwardTail(int index, ScanRunTracker rlt)
	{

	int ns = rlt.segmentCount;

	if (index - 3 < 0)
		return false;

	Transition t = rlt.runSegments[index];
	if (t.kind != 2)
		return false;

	t = rlt.runSegments[index - 1];
	if (t.kind != 1)
		return false;

	t = rlt.runSegments[index - 2];
	if (t.kind != 2)
		return false;

	t = rlt.runSegments[index - 3];
	if (t.kind != 1)
		return false;

	float b1 = rlt.runSegments[index].width;
	float b2 = rlt.runSegments[index - 2].width;

	float s1 = rlt.runSegments[index - 1].width;
	float s2 = rlt.runSegments[index - 3].width;

	float ratio = (float) 0.60;

	if (barWidth < 6.0)
		ratio = (float) 0.5;

	float r = 1.0f / ratio;

	// a short trailing gap followed by a narrow bar means this is not the end pattern

	if (s2 < spaceWidth * 9.0f)
		{
		int tailIndex = index - 4;

		if (tailIndex >= 0)
			{
			t = rlt.runSegments[tailIndex];

			if (t.kind == 2)
				{
				if (t.width < spaceWidth * 8.0f)
					{
					return false;
					}
				}
			}
		}

	if (s1 > spaceWidth * r)
		return false;

	if (s1 < spaceWidth * ratio)
		return false;

	if (b1 > barSpan * r)
		return false;

	if (b2 > barWidth * r)
		return false;

	if (b1 < barSpan * ratio)
		return false;

	if (b2 < barWidth * ratio)
		return false;

	if (b1 - barWidth <= barSpan - b1)
		return false;

	if (b2 - barWidth <= barSpan - b2)
		oddPattern.bits[1] = 0;
	else
		return false;

	if (s1 - spaceWidth > spaceSpan - s1)
		return false;

	return true;
	}

private void allocatePairs()
	{
	int n = pairs.length;

	for (int i = 0; i < n; i++)
		pairs[i] = new Pattern();

	}

static class Pattern
	{
	protected int value = 0;
	protected int[] bits = new int[patternSize];

	protected Pattern()
		{
		value = 0;
		bits[0] = 0;
		bits[1] = 0;
		bits[2] = 0;
		bits[3] = 0;
		bits[4] = 0;
		}

	protected Pattern(int pvalue, int b1, int b2, int b3, int b4, int b5)
		{
		value = pvalue;
		bits[0] = b1;
		bits[1] = b2;
		bits[2] = b3;
		bits[3] = b4;
		bits[4] = b5;
		}

	/**
	 * Compares flags only and ignores value, which lets a freshly read pattern match a table row.
	 */
	protected boolean matches(Pattern tp)
		{
		int bsize = patternSize;

		for (int i = 0; i < bsize; i++)
			{
			if (bits[i] != tp.bits[i])
				return false;
			}

		return true;
		}

	/**
	 * Copies both flags and value; a null source leaves this pattern unchanged.
	 */
	protected void copyFrom(Pattern tp)
		{
		if (tp == null)
			return;

		int bsize = patternSize;

		for (int i = 0; i < bsize; i++)
			{
			bits[i] = tp.bits[i];
			}

		value = tp.value;
		}
	}

@Override
public String decode(ScanRunTracker rlt, boolean strict)
	{
	started = false;
	valid = false;
	finished = false;
	result = null;
	mirrored = false;

	if (rlt == null)
		return null;

	int ns = rlt.segmentCount;
	// The forward scan gives up once index reaches three runs before the end.
	int timeout = ns - 3;

	int state = 0;

	int index = 0;

	int patternLimit = pairs.length;

	while (true)
		{
		int n = 1;

		// State 0 searches for a start. It steps 1 past a kind-1 run, steps 2 after a failed
		// kind-2 test so index stays on kind-2 runs, and steps 4 past a found start to reach the
		// first digit pair.
		if (state == 0)
			{
			if (index + 15 >= ns)
				{
				n = 1;
				}
			else
				{
				Transition t = rlt.runSegments[index];

				if (t.kind != 2)
					{
					n = 1;
					}
				else
					{
					if (checkStartPattern(index, rlt))
						{
						startIndex = index;
						pairCount = 0;
						state = 1;
						n = 4;
						}
					else
						{
						n = 2;
						}
					}
				}
			}
		else
			{
			// State 1 reads ten-run pairs; when a read fails after at least one pair, the same
			// index is tested as the tail. For example, a start at 5 reads pairs at 9 and 19 and
			// tests the tail at 29, giving four digits.
			if (pairCount > 0)
				{
				if (!readForwardPairs(index, rlt))
					{
					if (checkForwardTail(index, rlt))
						{
						endIndex = index;
						break;
						}
					else
						{
						state = 0;
						}
					n = 1;
					}
				else
					{
					state = 1;
					n = 10;
					}
				}
			else
				{
				if (!readForwardPairs(index, rlt))
					{
					state = 0;
					n = 1;
					}
				else
					{
					started = true;
					valid = true;
					state = 1;
					n = 10;
					}
				}
			}

		index = index + n;

		// Forward scan exhausted: the status is cleared and the same state machine runs downward
		// from the last segment using the backward checks.
		if (index >= timeout)
			{
			started = false;
			valid = false;
			finished = false;
			result = null;

			state = 0;
			index = ns - 1;

			while (true)
				{
				n = 1;

				if (state == 0)
					{
					if (index - 15 < 0)
						{
						n = 1;
						}
					else
						{
						Transition t = rlt.runSegments[index];
						if (t.kind != 2)
							{
							n = 1;
							}
						else
							{
							if (checkBackwardStart(index, rlt))
								{
								startIndex = index;
								pairCount = 0;
								state = 1;
								n = 4;
								}
							else
								{
								n = 2;
								}
							}
						}
					}
				else
					{
					if (pairCount > 0)
						{
						if (!readBackwardPairs(index, rlt))
							{
							if (checkBackwardTail(index, rlt))
								{
								endIndex = index;
								break;
								}
							n = 1;
							state = 0;
							}
						else
							{
							state = 1;
							n = 10;
							}
						}
					else
						{
						if (!readBackwardPairs(index, rlt))
							{
							n = 1;
							state = 0;
							}
						else
							{
							started = true;
							valid = true;
							state = 1;
							n = 10;
							}
						}
					}

				index = index - n;

				// The backward scan ends with null without building a result; finished stays
				// false.
				if (index <= 2)
					return null;
				}
			// Reached only after the backward loop found a tail, so this leaves the outer loop as
			// well.
			break;
			}
		}

	buildResult();

	finished = true;

	return result;
	}

@Override
public boolean hasCandidate()
	{
	// True once at least one digit pair has been read in the current scan direction.
	return valid;
	}

@Override
public boolean handlesFormat(int code)
	{
	return code == 5 ? true : false;
	}

@Override
public boolean isStartFound()
	{
	return started;
	}

@Override
public boolean isComplete()
	{
	// finished is set only when decode reaches buildResult, so both a located tail and at least
	// one pair are required.
	if (!finished)
		return false;

	if (!valid)
		return false;

	return true;
	}

@Override
public int getStartIndex()
	{
	// Returns the lower of the two indices; for example, a backward scan with startIndex 80 and
	// endIndex 40 gives 40 here and 80 from getEndIndex.
	if (endIndex < startIndex)
		return endIndex;

	return startIndex;
	}

@Override
public int getEndIndex()
	{
	if (endIndex < startIndex)
		return startIndex;

	return endIndex;
	}

@Override
public int getFormat()
	{
	return 5;
	}

@Override
public boolean endsGroup()
	{
	return true;
	}

/**
 * Concatenates the digit values in pairs order, e.g. values 1, 2, 3, 4 give "1234"; a pairCount of
 * 0, or of 40 or more, leaves result null.
 */
protected void buildResult()
	{
	int n = 0;
	result = null;

	n = pairCount;

	if (n <= 0)
		return;

	if (n >= pairs.length)
		return;

	StringBuilder sb = new StringBuilder();

	for (int i = 0; i < n; i++)
		{
		sb.append("" + pairs[i].value);
		}

	result = sb.toString();
	}

}
