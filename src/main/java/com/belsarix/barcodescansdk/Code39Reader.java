/*
 * Decodes a Code 39 symbol from a ScanRunTracker's list of runs (kind 2 is a bar, 1 a space) and
 * returns its text. decode first scans forward, then, only if that finds nothing, backward; each
 * scan is a two-state loop that searches for a '*' start with matchStartForward or
 * matchStartBackward and then reads characters with decodeForward or decodeBackward until a '*'
 * stop. The start matchers set the shared fields barMinWidth, spaceMinWidth, barThreshold and
 * spaceThreshold, which the character decoders then use to sort each element into narrow or wide,
 * so a start must always be matched before characters are read. Characters whose 0/1 pattern is
 * found in patternTable are copied into decodedChars, and buildResult joins them into text. The
 * flags, indices and text that the accessor methods report are left as the last decode call set
 * them.
 */
package com.belsarix.barcodescansdk;

//Code 39 consists of characters of 5 bars and 4 spaces, each followed by a gap. The first element is always the bar.
//The longer width is referred to as a 'one' and the shorter is referred to as a 'zero'.

public class Code39Reader extends DefaultScanOptions
{
	/**
	 * initDecodedChars must run here because a Java object array starts out full of nulls, and
	 * decodeForward and decodeBackward call copyFrom on the slots without creating them.
	 */
	public Code39Reader ()
	{
		super();
		enabled = true;
		initDecodedChars();
	}
	
	/**
	 * Returns the decoded text, or null when neither pass reaches a stop character or tracker is
	 * null. The flags are reset first so the accessors describe only this call.
	 */
	@Override
	public String decode (ScanRunTracker tracker, boolean strict)
	{		
		this.matched = false;
		this.complete = false;
		this.finished = false;
		this.text = null;
		this.errorFlag = false;
		this.stopFound = false;
		
		if (tracker == null)
		{
			return null;
		}
		
		int index;
		int notDone = 0;
		int segmentCount = tracker.segmentCount;
		// This is the last index where a 9-run character can begin. Example: with 40 runs it is
		// 31, so the forward loop stops once index passes 31.
		int lastStartIndex = segmentCount - 9;
		
		int indexIncrement = 1;
		
		index = 0;
		notDone = CODE39_FIND_START_STATE;
		
		//Scanning forward.
		do
		{
			switch (notDone)
			{
			case CODE39_FIND_START_STATE:
				// The start is only tried when at least 30 runs remain from index (index + 29 <
				// segmentCount), and only on a bar.
				if (index + 29 < segmentCount && tracker.runSegments[index].kind == 2 && this.matchStartForward(index, tracker))
				{
					this.stopFound = false;
					this.startIndex = index;
					this.charCount = 0;
					// A step of 10 skips the 9 elements of the character plus the gap after it, so
					// index lands on the next character's first bar.
					indexIncrement = 10;
					notDone = CODE39_FIND_STOP_STATE;
				}
				else
				{
					indexIncrement = 1;
				}
				break;
			case CODE39_FIND_STOP_STATE:
				// Failure sends control back to the start search at the failed character's
				// position + 1, not at startIndex + 1. charCount is not cleared here; the next
				// successful start match clears it.
				if (this.decodeForward(index, tracker))
				{
					this.matched = true;
					this.complete = true;
					
					if (this.stopFound)
					{
						// The stop character covers index through index + 8, so endIndex is its
						// last bar.
						this.endIndex = index + 8;
						this.buildResult();
						finished = true;
						return this.text;
					}
					
					indexIncrement = 10;
				}
				else
				{
					indexIncrement = 1;
					notDone = CODE39_FIND_START_STATE;//reset.
				}
				break;
			}
			
			index += indexIncrement;
			
		}while (index <= lastStartIndex);
		
		//Scanning backward.
		this.matched = false;
		// The backward pass starts from scratch, so after a null return hasCandidate and
		// isStartFound describe only that pass.
		this.complete = false;
		this.finished = false;
		this.text = null;
		
		// In this pass, element k of a character is read at index - k, so the index falls as the
		// reading moves on.
		index = segmentCount - 1;
		notDone = CODE39_FIND_START_STATE;
		
		do
		{
			switch (notDone)
			{
			case CODE39_FIND_START_STATE:
				if (index - 29 >= 0 && tracker.runSegments[index].kind == 2 && this.matchStartBackward(index, tracker))
				{
					this.stopFound = false;
					this.startIndex = index;
					this.charCount = 0;
					indexIncrement = 10;
					notDone = CODE39_FIND_STOP_STATE;
				}
				else
				{
					indexIncrement = 1;
				}
				break;
			case CODE39_FIND_STOP_STATE:
				if (this.decodeBackward(index, tracker))
				{
					this.matched = true;
					this.complete = true;
					
					if (this.stopFound)
					{
						// Here endIndex is below startIndex; getStartIndex and getEndIndex swap
						// them so callers always get the lower index first.
						this.endIndex = index - 8;
						this.buildResult();
						finished = true;
						return this.text;
					}
					
					indexIncrement = 10;
				}
				else 
				{
					indexIncrement = 1;
					notDone = CODE39_FIND_START_STATE;//reset.
				}
				break;
			}
			
			index -= indexIncrement;
			
		}while (index >= 8);

		return null;	
	}
	
	/**
	 * Stores one character as 9 flags in the order b1 s1 b2 s2 b3 s3 b4 s4 b5, with 0 for narrow
	 * and 1 for wide, together with its text and its position in patternTable.
	 */
	static class CharPattern
	{
		protected int index = 0;
		protected String character = "";//Always a single character.
		protected int[] widths = new int[CODE39_BITS_COUNT];
		
		protected CharPattern ()
		{
			character = "";
			this.widths[CODE39_BAR1] = 0;
			this.widths[CODE39_SPACE1] = 0;
			this.widths[CODE39_BAR2] = 0;
			this.widths[CODE39_SPACE2] = 0;
			this.widths[CODE39_BAR3] = 0;
			this.widths[CODE39_SPACE3] = 0;
			this.widths[CODE39_BAR4] = 0;
			this.widths[CODE39_SPACE4] = 0;
			this.widths[CODE39_BAR5] = 0;
		}
		
		protected CharPattern (String character, int b1, int s1, int b2, int s2, int b3, int s3, int b4, int s4, int b5)
		{
			this.character = character;
			this.widths[CODE39_BAR1] = b1;
			this.widths[CODE39_SPACE1] = s1;
			this.widths[CODE39_BAR2] = b2;
			this.widths[CODE39_SPACE2] = s2;
			this.widths[CODE39_BAR3] = b3;
			this.widths[CODE39_SPACE3] = s3;
			this.widths[CODE39_BAR4] = b4;
			this.widths[CODE39_SPACE4] = s4;
			this.widths[CODE39_BAR5] = b5;
			
		}
		
		/**
		 * Compares flags only, position by position, and ignores character and index. other must
		 * have at least as many widths as this.
		 */
		protected boolean matches (CharPattern other)
		{
			int length = this.widths.length;
			for (int i = 0; i <length; i++)
			{
				if (this.widths[i] != other.widths[i])
				{
					return false;
				}
			}
			
			return true;
		}
		
		/**
		 * Copies the flags and the character but not index. A null source leaves this pattern
		 * unchanged.
		 */
		protected void copyFrom (CharPattern other)
		{
			if (other == null)
			{
				return;
			}
			
			int length = this.widths.length;
			for (int i = 0; i < length; i++)
			{
				this.widths[i] = other.widths[i];
				
			}
			
			this.character = other.character;
		}		
	};
	
	/**
	 * The position of each entry is the index that lookupCharacter records, and decode treats
	 * index 43 as '*', so entries must not be reordered. Example: '*' is 0,1,0,0,1,0,1,0,0, which
	 * means s1, b3 and b4 are wide; these are the same elements the start matchers expect to be
	 * wide.
	 */
	protected CharPattern [] patternTable =
	{
		new CharPattern ("0", 0, 0, 0, 1, 1, 0, 1, 0, 0),
		new CharPattern ("1", 1, 0, 0, 1, 0, 0, 0, 0, 1),
		new CharPattern ("2", 0, 0, 1, 1, 0, 0, 0, 0, 1),
		new CharPattern ("3", 1, 0, 1, 1, 0, 0, 0, 0, 0),
		new CharPattern ("4", 0, 0, 0, 1, 1, 0, 0, 0, 1),
		
		new CharPattern ("5", 1, 0, 0, 1, 1, 0, 0, 0, 0),
		new CharPattern ("6", 0, 0, 1, 1, 1, 0, 0, 0, 0),
		new CharPattern ("7", 0, 0, 0, 1, 0, 0, 1, 0, 1),
		new CharPattern ("8", 1, 0, 0, 1, 0, 0, 1, 0, 0),
		new CharPattern ("9", 0, 0, 1, 1, 0, 0, 1, 0, 0),
		
		new CharPattern ("A", 1, 0, 0, 0, 0, 1, 0, 0, 1),
		new CharPattern ("B", 0, 0, 1, 0, 0, 1, 0, 0, 1),
		new CharPattern ("C", 1, 0, 1, 0, 0, 1, 0, 0, 0),
		new CharPattern ("D", 0, 0, 0, 0, 1, 1, 0, 0, 1),
		new CharPattern ("E", 1, 0, 0, 0, 1, 1, 0, 0, 0),
		
		new CharPattern ("F", 0, 0, 1, 0, 1, 1, 0, 0, 0),
		new CharPattern ("G", 0, 0, 0, 0, 0, 1, 1, 0, 1),
		new CharPattern ("H", 1, 0, 0, 0, 0, 1, 1, 0, 0),
		new CharPattern ("I", 0, 0, 1, 0, 0, 1, 1, 0, 0),
		new CharPattern ("J", 0, 0, 0, 0, 1, 1, 1, 0, 0),
		
		new CharPattern ("K", 1, 0, 0, 0, 0, 0, 0, 1, 1),
		new CharPattern ("L", 0, 0, 1, 0, 0, 0, 0, 1, 1),
		new CharPattern ("M", 1, 0, 1, 0, 0, 0, 0, 1, 0),
		new CharPattern ("N", 0, 0, 0, 0, 1, 0, 0, 1, 1),
		new CharPattern ("O", 1, 0, 0, 0, 1, 0, 0, 1, 0),
		
		new CharPattern ("P", 0, 0, 1, 0, 1, 0, 0, 1, 0),
		new CharPattern ("Q", 0, 0, 0, 0, 0, 0, 1, 1, 1),
		new CharPattern ("R", 1, 0, 0, 0, 0, 0, 1, 1, 0),
		new CharPattern ("S", 0, 0, 1, 0, 0, 0, 1, 1, 0),
		new CharPattern ("T", 0, 0, 0, 0, 1, 0, 1, 1, 0),
		
		new CharPattern ("U", 1, 1, 0, 0, 0, 0, 0, 0, 1),
		new CharPattern ("V", 0, 1, 1, 0, 0, 0, 0, 0, 1),
		new CharPattern ("W", 1, 1, 1, 0, 0, 0, 0, 0, 0),
		new CharPattern ("X", 0, 1, 0, 0, 1, 0, 0, 0, 1),
		new CharPattern ("Y", 1, 1, 0, 0, 1, 0, 0, 0, 0),
		
		new CharPattern ("Z", 0, 1, 1, 0, 1, 0, 0, 0, 0),
		new CharPattern ("-", 0, 1, 0, 0, 0, 0, 1, 0, 1),
		new CharPattern (".", 1, 1, 0, 0, 0, 0, 1, 0, 0),
		new CharPattern (" ", 0, 1, 1, 0, 0, 0, 1, 0, 0),
		new CharPattern ("$", 0, 1, 0, 1, 0, 1, 0, 0, 0),
		
		new CharPattern ("/", 0, 1, 0, 1, 0, 0, 0, 1, 0),
		new CharPattern ("+", 0, 1, 0, 0, 0, 1, 0, 1, 0),
		new CharPattern ("%", 0, 0, 0, 1, 0, 1, 0, 1, 0),
		new CharPattern ("*", 0, 1, 0, 0, 1, 0, 1, 0, 0),
	
	};
	
	/**
	 * Scratch pattern that every decoded character overwrites. Accepted characters are copied out
	 * of it so that the next character does not change them.
	 */
	protected CharPattern candidate = new CharPattern ();
	/**
	 * The decoders refuse a character once charCount + 1 reaches 40, so at most 39 data characters
	 * are stored.
	 */
	protected CharPattern[] decodedChars = new CharPattern [CODE39_MAX_CHARSTRING_LENGTH];
	
	protected int charCount = 0;
	
	/**
	 * Positions in CharPattern.widths, following the order of the bars and spaces.
	 */
	private static final int CODE39_BAR1 = 0;
	private static final int CODE39_SPACE1 = 1;
	private static final int CODE39_BAR2 = 2;
	private static final int CODE39_SPACE2 = 3;
	private static final int CODE39_BAR3 = 4;
	private static final int CODE39_SPACE3 = 5;
	private static final int CODE39_BAR4 = 6;
	private static final int CODE39_SPACE4 = 7;
	private static final int CODE39_BAR5 = 8;

	private static final int CODE39_BITS_COUNT = 9;
	private static final int CODE39_MAX_CHARSTRING_LENGTH = 40;
	
	private static final int CODE39_FIND_START_STATE = 0;
	private static final int CODE39_FIND_STOP_STATE = 1;
	
	
	/**
	 * Set only when a decoder reads '*' after at least one data character; decode then finishes
	 * the pass.
	 */
	protected boolean stopFound = false;
	
	/**
	 * Measured from the start character and kept until the next start match: barMinWidth is the
	 * narrowest of bars 1, 2 and 5, spaceMinWidth the narrowest of spaces 2 to 4, barThreshold the
	 * mean of the two wide bars and spaceThreshold the wide space s1.
	 */
	float barMinWidth = 0f;
	float spaceMinWidth = 0f;
	float barThreshold = 0f;
	float spaceThreshold = 0f;

	
	/**
	 * Tests whether runs index to index + 9 look like a '*' with its trailing gap. The test has
	 * three parts: the kinds must alternate from a bar; the relative order of the widths must hold
	 * (s1 wider than the other spaces, bars 3 and 4 wider than bars 1, 2 and 5); and elements
	 * meant to be equal must be within a width ratio of each other. If all pass, the shared
	 * thresholds are taken from this character.
	 */
	private boolean matchStartForward (int index, ScanRunTracker tracker)
	{
		int count = tracker.segmentCount;
		
		// Index 0 is always rejected, so a start is never matched on the very first run.
		if (index <= 0)
		{
			return false;
		}

		//The start character and the characters after it must fit.
		if (index + 29 >= count)
		{
			return false;
		}
		 
		Transition transScanItem;

		float bar1, bar2, bar3, bar4, bar5;
		float s1, s2, s3, s4;
		float gap;
				
		//Start at the first item.
		transScanItem = tracker.runSegments[index];//0
		
		if (transScanItem.kind != 2)
		{
			return false;
		}
		
		bar1 = transScanItem.width;
			
		transScanItem = tracker.runSegments[index+1];//1
		
		if (transScanItem.kind != 1)
		{
			return false;
		}

		s1 = transScanItem.width;
		
		// s1 is the wide space, so no narrow bar may be wider than it.
		if (bar1 > s1)
		{
			return false;
		}
		
		transScanItem = tracker.runSegments[index+2];//2
				
		if (transScanItem.kind != 2)
		{
			return false;
		}
		
		bar2 = transScanItem.width;
			
		if (bar2 > s1)
		{
			return false;				
		}			
			
		transScanItem = tracker.runSegments[index+3];//3
		
		if (transScanItem.kind != 1)
		{
			return false;
		}
		
		s2 = transScanItem.width;
			
		// The narrow spaces s2, s3 and s4 must each be strictly narrower than s1.
		if (s1 <= s2)
		{
			return false;				
		}
			
		transScanItem = tracker.runSegments[index+4];//4
		
		if (transScanItem.kind != 2)
		{
			return false;
		}
		
		bar3 = transScanItem.width;			

		if (bar3 <= bar1)
		{
			return false;
		}
		
		if (bar3 <= bar2)
		{
			return false;
		}
			
		if (s2 > bar3)
		{
			return false;
		}
			
		transScanItem = tracker.runSegments[index+5];//5
		
		if (transScanItem.kind != 1)
		{
			return false;
		}
		
		s3 = transScanItem.width;
			
		if (s1 <= s3)
		{
			return false;				
		}
			
		if (s3 > bar3)
		{
			return false;	
		}
			
		transScanItem = tracker.runSegments[index+6];//6
		
		if (transScanItem.kind != 2)
		{
			return false;
		}
		
		bar4 = transScanItem.width;
			
		if (s2 > bar4)
		{
			return false;
		}
			
		if (s3 > bar4)
		{
			return false;
		}
			
		if (bar4 <= bar1)
		{
			return false;
		}
			
		if (bar4 <= bar2)
		{
			return false;
		}
			
		transScanItem = tracker.runSegments[index+7];//7
		
		if (transScanItem.kind != 1)
		{
			return false;
		}
		
		s4 = transScanItem.width;
			
		if (s1 <= s4)
		{
			return false;				
		}
			
		if (s4 > bar3)
		{
			return false;
		}
			
		if (s4 > bar4)
		{
			return false;
		}
			
		transScanItem = tracker.runSegments[index+8];//8
		
		if (transScanItem.kind != 2)
		{
			return false;
		}
		
		bar5 = transScanItem.width;
			
		if (bar5 > s1)
		{
			return false;
		}
			
		if (bar3 <= bar5)
		{
			return false;
		}
			
		if (bar4 <= bar5)
		{
			return false;
		}
			
		transScanItem = tracker.runSegments[index+9];//9
		
		if (transScanItem.kind != 1)
		{
			return false;
		}
		
		gap = transScanItem.width;
			
		if (gap > s1)
		{
			return false;
		}			
			
		//Narrow elements may differ by this ratio; small scans get more tolerance.
		float minDiff = 0.53f;
		// With 0.53, maxDiff is about 1.89. With 0.5, maxDiff is 2. Example: bar1 = 4 gives 0.5,
		// so bar2 must lie between 2 and 8 to pass the next two checks.
		if (bar1 < 6f)
		{
			minDiff = 0.5f;
		}
		float maxDiff = 1.0f / minDiff;
			
		if (bar1 > bar2 * maxDiff)
		{
			return false;
		}
			
		if (bar1 < bar2 * minDiff)
		{
			return false;
		}
			
		if (bar1 > bar5 * maxDiff)
		{
			return false;
		}
			
		if (bar1 < bar5 * minDiff)
		{
			return false;
		}
			
		if (bar2 > bar5 * maxDiff)
		{
			return false;
		}
			
		if (bar2 < bar5 * minDiff)
		{
			return false;
		}
			
		if (gap > s1)
		{
			return false;
		}
			
		if (bar3 > bar4 * maxDiff)
		{
			return false;
		}
			
		if (bar3 < bar4 * minDiff)
		{
			return false;
		}
		
		// The wide space must be at least 0.55 of the sum of two narrow spaces. Example: s2 = s3 =
		// 3 means s1 must be at least 3.3.
		if (s1 < (s2+s3)*0.55)
		{
			return false;
		}		
			
		if (s2 > s3 * maxDiff)
		{
			return false;
		}
			
		if (s2 < s3 * minDiff)
		{
			return false;
		}
			
		if (s2 > s4 * maxDiff)
		{
			return false;
		}
			
		if (s2 < s4 * minDiff)
		{
			return false;
		}
			
		if (s3 > s4 * maxDiff)
		{
			return false;
		}
			
		if (s3 < s4 * minDiff)
		{
			return false;
		}

		// These values come only from this start character and apply to every following character
		// until the next match. Example: bars 3, 3, 8, 8, 3 give barMinWidth 3 and barThreshold 8.
		barMinWidth = bar1;
			
		if (bar2 < barMinWidth)
		{
			barMinWidth = bar2;
		}
			
		if (bar5 < barMinWidth)
		{
			barMinWidth = bar5;
		}

		spaceMinWidth = s2;
			
		if (s3 < spaceMinWidth)
		{
			spaceMinWidth = s3;
		}

		if (s4 < spaceMinWidth)
		{
			spaceMinWidth = s4;
		}

		barThreshold = (bar3 + bar4)/2f;
		spaceThreshold = s1;
			
		this.charCount = 0;
				
		return true;

	}

	
	/**
	 * Scans the table in order and takes the first entry whose flags match. On a match it writes
	 * that entry's character and index into cp. On a miss cp keeps its old character and index,
	 * and the method returns false.
	 */
	private boolean lookupCharacter (CharPattern cp)
	{
		if (cp == null)
		{
			return false;
		}
		
		int length = this.patternTable.length;		
		for (int i = 0; i < length; i++)
		{
			if (this.patternTable[i].matches(cp))
			{
				cp.character = this.patternTable[i].character;
				cp.index = i;
				
				return true;
			}

		}
		
		return false;
		
	}
	
	/**
	 * Reads one character at index using the thresholds from the last start match. It returns
	 * false when a run kind is wrong, a width is out of range, the pattern is unknown,
	 * decodedChars is full, or the gap after the character is too wide. On success it either
	 * stores the character or sets stopFound. Index + 9 must be in range because the gap run is
	 * read for data characters.
	 */
	private boolean decodeForward (int index, ScanRunTracker tracker)
	{
		//b1 s1 b2 s2 b3 s3 b4 s4 b5
		int count = tracker.segmentCount;
				
		if (index + 9 >= count)
		{
			return false;
		}
		 
		Transition transScanItem;
		 
		float bar1, bar2, bar3, bar4, bar5;
		float space1, space2, space3, space4;
		
		transScanItem = tracker.runSegments[index];//0
		
		if (transScanItem.kind != 2)
		{
			return false;
		}
		
		transScanItem = tracker.runSegments[index+1];//1
		
		if (transScanItem.kind != 1)
		{
			return false;
		}
		 
		transScanItem = tracker.runSegments[index+2];//2
		
		if (transScanItem.kind != 2)
		{
			return false;
		}

		transScanItem = tracker.runSegments[index+3];//3
		
		if (transScanItem.kind != 1)
		{
			return false;
		}
		
		transScanItem = tracker.runSegments[index+4];//4
		
		if (transScanItem.kind != 2)
		{
			return false;
		}

		transScanItem = tracker.runSegments[index+5];//5
		
		if (transScanItem.kind != 1)
		{
			return false;
		}
		
		transScanItem = tracker.runSegments[index+6];//6
		
		if (transScanItem.kind != 2)
		{
			return false;
		}
		
		transScanItem = tracker.runSegments[index+7];//7
		
		if (transScanItem.kind != 1)
		{
			return false;
		}
				
		transScanItem = tracker.runSegments[index+8];//8
		
		if (transScanItem.kind != 2)
		{
			return false;
		}
		
			bar1 = tracker.runSegments[index+0].width;
			bar2 = tracker.runSegments[index+2].width;
			bar3 = tracker.runSegments[index+4].width;
			bar4 = tracker.runSegments[index+6].width;
			bar5 = tracker.runSegments[index+8].width;
			
			space1 = tracker.runSegments[index+1].width;
			space2 = tracker.runSegments[index+3].width;
			space3 = tracker.runSegments[index+5].width;
			space4 = tracker.runSegments[index+7].width;
			
			float maxDiff;
			float minDiff;
			
			// Unlike the start matchers, which decide on bar1, the decoders base this tolerance on
			// barMinWidth.
			if (this.barMinWidth < 6f)
			{
				//More tolerance for small scans.
				minDiff = 0.5f;
			}
			else
			{
				minDiff = 0.53f;
			}
			
			maxDiff = 1f / minDiff;
			
			// Every bar must lie between barMinWidth * minDiff and barThreshold * maxDiff.
			// Example: barMinWidth 3, barThreshold 8 and minDiff 0.53 allow roughly 1.59 to 15.09.
			if (bar1 > barThreshold * maxDiff)
			{
				return false;
			}
			
			if (bar2 > barThreshold * maxDiff)
			{	
				return false;				
			}
			
			if (bar3 > barThreshold * maxDiff)
			{	
				return false;				
			}
			
			if (bar4 > barThreshold * maxDiff)
			{	
				return false;			
			}
			
			if (bar5 > barThreshold * maxDiff)
			{	
					return false;
			}
			
			if (bar1 < barMinWidth * minDiff)
			{
				return false;
			}
			
			if (bar2 < barMinWidth * minDiff)
			{	
				return false;				
			}
			
			if (bar3 < barMinWidth * minDiff)
			{	
				return false;				
			}
			
			if (bar4 < barMinWidth * minDiff)
			{
				return false;
			}
			
			if (bar5 < barMinWidth * minDiff)
			{

					return false;
			}
			
			///Spaces ==========
			
			if (space1 > spaceThreshold * maxDiff)
			{
				return false;
			}
			
			if (space2 > spaceThreshold * maxDiff)
			{	
				return false;				
			}
			
			if (space3 > spaceThreshold * maxDiff)
			{	
				return false;				
			}

			if (space4 > spaceThreshold * maxDiff)
			{	
					return false;
			}
			
			if (space1 < spaceMinWidth * minDiff)
			{
				return false;
			}
			
			if (space2 < spaceMinWidth * minDiff)
			{	
				return false;				
			}
			
			if (space3 < spaceMinWidth * minDiff)
			{	
				return false;				
			}
			
			if (space4 < spaceMinWidth * minDiff)
			{
				return false;
			}
			//=======
			
			//b1
			if (bar1 - barMinWidth <= barThreshold - bar1)
			{
				candidate.widths[CODE39_BAR1] = 0;
			}
			else
			{
				candidate.widths[CODE39_BAR1] = 1;
			}	
			
			//b2
			if (bar2 - barMinWidth <= barThreshold - bar2)
			{
				candidate.widths[CODE39_BAR2] = 0;
			}
			else
			{
				candidate.widths[CODE39_BAR2] = 1;
			}	
			//b3
			if (bar3 - barMinWidth <= barThreshold - bar3)
			{
				candidate.widths[CODE39_BAR3] = 0;
			}
			else
			{
				candidate.widths[CODE39_BAR3] = 1;
			}
			//b4
			if (bar4 - barMinWidth <= barThreshold - bar4)
			{
				candidate.widths[CODE39_BAR4] = 0;
			}
			else
			{
				candidate.widths[CODE39_BAR4] = 1;
			}

			//b5
			if (bar5 - barMinWidth <= barThreshold - bar5)
			{
				candidate.widths[CODE39_BAR5] = 0;
			}
			else
			{
				candidate.widths[CODE39_BAR5] = 1;
			}

			
			//s1
			if (space1 - spaceMinWidth <= spaceThreshold - space1)
			{
				candidate.widths[CODE39_SPACE1] = 0;
			}
			else
			{
				candidate.widths[CODE39_SPACE1] = 1;
			}	
			
			//s2
			if (space2 - spaceMinWidth <= spaceThreshold - space2)
			{
				candidate.widths[CODE39_SPACE2] = 0;
			}
			else
			{
				candidate.widths[CODE39_SPACE2] = 1;
			}	
			//s3
			if (space3 - spaceMinWidth <= spaceThreshold - space3)
			{
				candidate.widths[CODE39_SPACE3] = 0;
			}
			else
			{
				candidate.widths[CODE39_SPACE3] = 1;
			}
			//s4
			if (space4 - spaceMinWidth <= spaceThreshold - space4)
			{
				candidate.widths[CODE39_SPACE4] = 0;
			}
			else
			{
				candidate.widths[CODE39_SPACE4] = 1;
			}

			
			// Widths that give no valid pattern end the character run, and decode goes back to
			// searching for a start.
			if (this.lookupCharacter (candidate) == false)
			{
				return false;
			}
			
			if (charCount + 1 >= this.decodedChars.length)
			{
				return false;	
			}

			//43 is the '*' start/stop character.
			if ((43 == candidate.index))
			{
				// A '*' with no data before it is not a stop. Failing here sends decode back
				// to the start search.
				if (charCount <= 0)
				{
					// A '*' with no data before it is not a stop, so the '*' is never stored and
					// never appears in the text.
					return false;
				}
				
				this.stopFound = true; 

			}
			else
			{
				// Data characters must be followed by a space no wider than spaceThreshold; a
				// wider run ends the read.
				transScanItem = tracker.runSegments[index+9];//9
				
				if (transScanItem.kind != 1)
				{
					return false;
				}
				
				if  (transScanItem.width > spaceThreshold)
				{
					return false;
				}
				
				// The copy keeps the stored character separate from candidate, which the next call
				// overwrites.
				this.decodedChars[this.charCount].copyFrom (candidate);
				
				this.charCount++;
			}
								
			return true;		
	}

	
	/**
	 * Applies the same kind, order and ratio checks as matchStartForward to the runs index, index
	 * - 1, down to index - 9, so element k is at index - k, and sets the same shared thresholds.
	 */
	private boolean matchStartBackward (int index, ScanRunTracker tracker)
	{
		if (index <= 0)
		{	
			return false;
		}

		//The start character and the characters before it must fit.
		if (index - 29 < 0)
		{
			return false;
		}
		 
		Transition transScanItem;

		float bar1, bar2, bar3, bar4, bar5;
		float s1, s2, s3, s4;
		float gap;
				
		//Start at the first item.
		transScanItem = tracker.runSegments[index];//0
		
		if (transScanItem.kind != 2)
		{
			return false;
		}
		
		bar1 = transScanItem.width;
			
		transScanItem = tracker.runSegments[index-1];//1
		
		if (transScanItem.kind != 1)
		{
			return false;
		}

		s1 = transScanItem.width;
		
		if (bar1 > s1)
		{
			return false;
		}
		
		transScanItem = tracker.runSegments[index-2];//2
				
		if (transScanItem.kind != 2)
		{
			return false;
		}
		
		bar2 = transScanItem.width;
			
		if (bar2 > s1)
		{
			return false;				
		}			
			
		transScanItem = tracker.runSegments[index-3];//3
		
		if (transScanItem.kind != 1)
		{
			return false;
		}
		
		s2 = transScanItem.width;
			
		if (s1 <= s2)
		{
			return false;				
		}
			
		transScanItem = tracker.runSegments[index-4];//4
		
		if (transScanItem.kind != 2)
		{
			return false;
		}
		
		bar3 = transScanItem.width;			

		if (bar3 <= bar1)
		{
			return false;
		}
		
		if (bar3 <= bar2)
		{
			return false;
		}
			
		if (s2 > bar3)
		{
			return false;
		}
			
		transScanItem = tracker.runSegments[index-5];//5
		
		if (transScanItem.kind != 1)
		{
			return false;
		}
		
		s3 = transScanItem.width;
			
		if (s1 <= s3)
		{
			return false;				
		}
			
		if (s3 > bar3)
		{
			return false;	
		}
			
		transScanItem = tracker.runSegments[index-6];//6
		
		if (transScanItem.kind != 2)
		{
			return false;
		}
		
		bar4 = transScanItem.width;
			
		if (s2 > bar4)
		{
			return false;
		}
			
		if (s3 > bar4)
		{
			return false;
		}
			
		if (bar4 <= bar1)
		{
			return false;
		}
			
		if (bar4 <= bar2)
		{
			return false;
		}
			
		transScanItem = tracker.runSegments[index-7];//7
		
		if (transScanItem.kind != 1)
		{
			return false;
		}
		
		s4 = transScanItem.width;
			
		if (s1 <= s4)
		{
			return false;				
		}
			
		if (s4 > bar3)
		{
			return false;
		}
			
		if (s4 > bar4)
		{
			return false;
		}
			
		transScanItem = tracker.runSegments[index-8];//8
		
		if (transScanItem.kind != 2)
		{
			return false;
		}
		
		bar5 = transScanItem.width;
			
		if (bar5 > s1)
		{
			return false;
		}
			
		if (bar3 <= bar5)
		{
			return false;
		}
			
		if (bar4 <= bar5)
		{
			return false;
		}
			
		transScanItem = tracker.runSegments[index-9];//9
		
		if (transScanItem.kind != 1)
		{
			return false;
		}
		
		gap = transScanItem.width;
			
		if (gap > s1)
		{
			return false;
		}			
			
		//Narrow elements may differ by this ratio; small scans get more tolerance.
		float minDiff = 0.53f;
		if (bar1 < 6f)
		{
			minDiff = 0.5f;
		}
		float maxDiff = 1.0f / minDiff;
			
		if (bar1 > bar2 * maxDiff)
		{
			return false;
		}
			
		if (bar1 < bar2 * minDiff)
		{
			return false;
		}
			
		if (bar1 > bar5 * maxDiff)
		{
			return false;
		}
			
		if (bar1 < bar5 * minDiff)
		{
			return false;
		}
			
		if (bar2 > bar5 * maxDiff)
		{
			return false;
		}
			
		if (bar2 < bar5 * minDiff)
		{
			return false;
		}
			
		if (gap > s1)
		{
			return false;
		}
			
		if (bar3 > bar4 * maxDiff)
		{
			return false;
		}
			
		if (bar3 < bar4 * minDiff)
		{
			return false;
		}
		
		if (s1 < (s2+s3)*0.55)
		{
			return false;
		}		
			
		if (s2 > s3 * maxDiff)
		{
			return false;
		}
			
		if (s2 < s3 * minDiff)
		{
			return false;
		}
			
		if (s2 > s4 * maxDiff)
		{
			return false;
		}
			
		if (s2 < s4 * minDiff)
		{
			return false;
		}
			
		if (s3 > s4 * maxDiff)
		{
			return false;
		}
			
		if (s3 < s4 * minDiff)
		{
			return false;
		}

		barMinWidth = bar1;
			
		if (bar2 < barMinWidth)
		{
			barMinWidth = bar2;
		}
			
		if (bar5 < barMinWidth)
		{
			barMinWidth = bar5;
		}

		spaceMinWidth = s2;
			
		if (s3 < spaceMinWidth)
		{
			spaceMinWidth = s3;
		}

		if (s4 < spaceMinWidth)
		{
			spaceMinWidth = s4;
		}

		barThreshold = (bar3 + bar4)/2f;
		spaceThreshold = s1;
			
		this.charCount = 0;

		return true;
	}

	
	private boolean decodeBackward (int index, ScanRunTracker tracker)
	{
		//b1 s1 b2 s2 b3 s3 b4 s4 b5
		final int SHIFT_COUNT = 9;
		
		// Index - 9 must be valid because the gap after a data character is read there.
		if (index - (SHIFT_COUNT) < 0)
		{
			return false;
		}
		 
		Transition transScanItem;
		 
		float bar1, bar2, bar3, bar4, bar5;
		float space1, space2, space3, space4;

		transScanItem = tracker.runSegments[index];//0
		
		if (transScanItem.kind != 2)
		{
			return false;
		}
		
		transScanItem = tracker.runSegments[index-1];//1
		
		if (transScanItem.kind != 1)
		{
			return false;
		}
		 
		transScanItem = tracker.runSegments[index-2];//2
		
		if (transScanItem.kind != 2)
		{
			return false;
		}

		transScanItem = tracker.runSegments[index-3];//3
		
		if (transScanItem.kind != 1)
		{
			return false;
		}
		
		transScanItem = tracker.runSegments[index-4];//4
		
		if (transScanItem.kind != 2)
		{
			return false;
		}

		transScanItem = tracker.runSegments[index-5];//5
		
		if (transScanItem.kind != 1)
		{
			return false;
		}
		
		transScanItem = tracker.runSegments[index-6];//6
		
		if (transScanItem.kind != 2)
		{
			return false;
		}
		
		transScanItem = tracker.runSegments[index-7];//7
		
		if (transScanItem.kind != 1)
		{
			return false;
		}
				
		transScanItem = tracker.runSegments[index-8];//8
		
		if (transScanItem.kind != 2)
		{
			return false;
		}
		
			// These are the same width checks and narrow/wide sorting as in decodeForward, with
			// element k read at index - k.
			bar1 = tracker.runSegments[index-0].width;
			bar2 = tracker.runSegments[index-2].width;
			bar3 = tracker.runSegments[index-4].width;
			bar4 = tracker.runSegments[index-6].width;
			bar5 = tracker.runSegments[index-8].width;
			
			space1 = tracker.runSegments[index-1].width;
			space2 = tracker.runSegments[index-3].width;
			space3 = tracker.runSegments[index-5].width;
			space4 = tracker.runSegments[index-7].width;
			
			float maxDiff;
			float minDiff;
			
			if (this.barMinWidth < 6f)
			{
				//More tolerance for small scans.
				minDiff = 0.5f;
			}
			else
			{
				minDiff = 0.53f;
			}
			
			maxDiff = 1f / minDiff;
			
			if (bar1 > barThreshold * maxDiff)
			{
				return false;
			}
			
			if (bar2 > barThreshold * maxDiff)
			{	
				return false;				
			}
			
			if (bar3 > barThreshold * maxDiff)
			{	
				return false;				
			}
			
			if (bar4 > barThreshold * maxDiff)
			{	
				return false;			
			}
			
			if (bar5 > barThreshold * maxDiff)
			{	
					return false;
			}
			
			if (bar1 < barMinWidth * minDiff)
			{
				return false;
			}
			
			if (bar2 < barMinWidth * minDiff)
			{	
				return false;				
			}
			
			if (bar3 < barMinWidth * minDiff)
			{	
				return false;				
			}
			
			if (bar4 < barMinWidth * minDiff)
			{
				return false;
			}
			
			if (bar5 < barMinWidth * minDiff)
			{

					return false;
			}
			
			///Spaces ==========
			
			if (space1 > spaceThreshold * maxDiff)
			{
				return false;
			}
			
			if (space2 > spaceThreshold * maxDiff)
			{	
				return false;				
			}
			
			if (space3 > spaceThreshold * maxDiff)
			{	
				return false;				
			}
			
			if (space4 > spaceThreshold * maxDiff)
			{	
					return false;
			}
			
			if (space1 < spaceMinWidth * minDiff)
			{
				return false;
			}
			
			if (space2 < spaceMinWidth * minDiff)
			{	
				return false;				
			}
			
			if (space3 < spaceMinWidth * minDiff)
			{	
				return false;				
			}
			
			if (space4 < spaceMinWidth * minDiff)
			{
				return false;
			}
			//=======
			
			//b1
			if (bar1 - barMinWidth <= barThreshold - bar1)
			{
				candidate.widths[CODE39_BAR1] = 0;
			}
			else
			{
				candidate.widths[CODE39_BAR1] = 1;
			}	
			
			//b2
			if (bar2 - barMinWidth <= barThreshold - bar2)
			{
				candidate.widths[CODE39_BAR2] = 0;
			}
			else
			{
				candidate.widths[CODE39_BAR2] = 1;
			}	
			//b3
			if (bar3 - barMinWidth <= barThreshold - bar3)
			{
				candidate.widths[CODE39_BAR3] = 0;
			}
			else
			{
				candidate.widths[CODE39_BAR3] = 1;
			}
			//b4
			if (bar4 - barMinWidth <= barThreshold - bar4)
			{
				candidate.widths[CODE39_BAR4] = 0;
			}
			else
			{
				candidate.widths[CODE39_BAR4] = 1;
			}

			//b5
			if (bar5 - barMinWidth <= barThreshold - bar5)
			{
				candidate.widths[CODE39_BAR5] = 0;
			}
			else
			{
				candidate.widths[CODE39_BAR5] = 1;
			}

			
			//s1
			if (space1 - spaceMinWidth <= spaceThreshold - space1)
			{
				candidate.widths[CODE39_SPACE1] = 0;
			}
			else
			{
				candidate.widths[CODE39_SPACE1] = 1;
			}	
			
			//s2
			if (space2 - spaceMinWidth <= spaceThreshold - space2)
			{
				candidate.widths[CODE39_SPACE2] = 0;
			}
			else
			{
				candidate.widths[CODE39_SPACE2] = 1;
			}	
			//s3
			if (space3 - spaceMinWidth <= spaceThreshold - space3)
			{
				candidate.widths[CODE39_SPACE3] = 0;
			}
			else
			{
				candidate.widths[CODE39_SPACE3] = 1;
			}
			//s4
			if (space4 - spaceMinWidth <= spaceThreshold - space4)
			{
				candidate.widths[CODE39_SPACE4] = 0;
			}
			else
			{
				candidate.widths[CODE39_SPACE4] = 1;
			}

			
			if (this.lookupCharacter (candidate) == false)
			{
				return false;
			}
			
			if (charCount + 1 >= this.decodedChars.length)
			{
				return false;	
			}
			
			//43 is the '*' start/stop character.
			if ((43 == candidate.index))
			{
				if (charCount <= 0)
				{
					return false;
				}

				this.stopFound = true; 

			}
			else
			{
				// As in decodeForward, the run after bar5 must be a space no wider than the start
				// character's wide space.
				transScanItem = tracker.runSegments[index-9];//9
				
				if (transScanItem.kind != 1)
				{
					return false;
				}
				
				if (transScanItem.width > spaceThreshold)
				{
					return false;
				}
				
				this.decodedChars[this.charCount].copyFrom (candidate);
				
				this.charCount++;
			}
								
			return true;	
	}

	/**
	 * Gives every slot its own CharPattern so that copyFrom always has a target.
	 */
	private void initDecodedChars ()
	{
		int length = this.decodedChars.length;
		for (int i = 0; i < length; i++)
		{
			this.decodedChars[i] = new CharPattern ();
		}
	}
	
	/**
	 * text holds the last result, or null. complete and matched are set together whenever a
	 * character is read. finished is set only when a stop is reached.
	 */
	private String text = null;
	private boolean complete = false;
	private boolean matched = false;
	private boolean finished = false;
	
	public boolean ignoreChecksum = false;

	protected boolean errorFlag = false;		

	/**
	 * True once any character was read in the pass that ran last, even when no stop followed and
	 * decode returned null.
	 */
	@Override
	public boolean hasCandidate ()
	{
		return this.complete;
	}
	
	/**
	 * Accepts only the same code that getFormat returns.
	 */
	@Override
	public boolean handlesFormat (int code)
	{
		if (code == 6)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Set only after a character is read, not when the start match alone succeeds.
	 */
	@Override
	public boolean isStartFound ()
	{
		return this.matched;
	}
	
	@Override
	public int getFormat ()
	{
		return 6;
	}

	/**
	 * True only after a stop character was reached in the latest decode call.
	 */
	@Override
	public boolean isComplete ()
	{
		if (this.finished == false)
		{
			return false;
		}
		
		if (this.complete == false)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns the lower of startIndex and endIndex, whichever direction matched; getEndIndex
	 * returns the higher.
	 */
	@Override
	public int getStartIndex ()
	{
		// Example: a backward match with startIndex 50 and endIndex 42 returns 42 here and 50 from
		// getEndIndex.
		if (this.endIndex < this.startIndex)
		{
			return this.endIndex; 
		}
		
		return this.startIndex;
	}
	
	/**
	 * Both are -1 until a start is matched, and decode does not reset them. A start match that
	 * finds no stop still moves startIndex, and a call that returns null leaves the values from
	 * earlier calls.
	 */
	public int startIndex = -1;
	public int endIndex = -1;
	
	@Override
	public int getEndIndex ()
	{
		if (this.endIndex < this.startIndex)
		{
			return this.startIndex;
		}

		return this.endIndex;
	}

	/**
	 * Always false for this reader.
	 */
	@Override
	public boolean endsGroup ()
	{
		return false;
	}
	
	/**
	 * Joins the stored characters in the order they were read. Example: "A" and "1" give "A1".
	 * text stays null when there are no characters or when charCount has reached the size of
	 * decodedChars.
	 */
	protected void buildResult ()
	{
		this.text = null;
		if (charCount <= 0)
		{
			return;
		}
		
		if (charCount >= this.decodedChars.length)
		{
			return;
		}
		
		StringBuilder sb = new StringBuilder ();

		for (int i= 0; i < charCount; i++)
		{
			sb.append (this.decodedChars [i].character);
		}
		
		this.text = sb.toString (); 

	}
}
