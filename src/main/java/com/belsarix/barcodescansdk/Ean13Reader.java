/*
 * Decodes an eight-digit linear barcode from a row of alternating bar and space runs held in a
 * ScanRunTracker. decode first finds a start guard. It then finds an end guard about a fixed
 * number of modules further on and checks the pair with isValidGuard. decodeFull reads four left
 * digits, a five-run middle guard and four right digits by tracking module-width estimates, then
 * verifyChecksum and buildResult produce the text. Scratch digits, progress flags and guard
 * indices are instance fields overwritten by each decode, so an instance only describes its latest
 * call. describePrefix separately maps a three-digit prefix to a region label.
 */
package com.belsarix.barcodescansdk;

public class Ean13Reader extends DefaultScanOptions {

	/**
	 * Seven-module digit patterns, where 1 is a bar module and 0 a space module, matching what
	 * decodeFull writes. The l and g rows begin with a space and end with a bar, as the left-side
	 * checks require; the r and mirror rows begin with a bar and end with a space, as the
	 * right-side checks require.
	 */
	private static final int[] lCode0 = { 0, 0, 0, 1, 1, 0, 1 };
	private static final int[] lCode1 = { 0, 0, 1, 1, 0, 0, 1 };
	private static final int[] lCode2 = { 0, 0, 1, 0, 0, 1, 1 };
	private static final int[] lCode3 = { 0, 1, 1, 1, 1, 0, 1 };
	private static final int[] lCode4 = { 0, 1, 0, 0, 0, 1, 1 };
	private static final int[] lCode5 = { 0, 1, 1, 0, 0, 0, 1 };
	private static final int[] lCode6 = { 0, 1, 0, 1, 1, 1, 1 };
	private static final int[] lCode7 = { 0, 1, 1, 1, 0, 1, 1 };
	private static final int[] lCode8 = { 0, 1, 1, 0, 1, 1, 1 };
	private static final int[] lCode9 = { 0, 0, 0, 1, 0, 1, 1 };
	private static final int[] gCode0 = { 0, 1, 0, 0, 1, 1, 1 };
	private static final int[] gCode1 = { 0, 1, 1, 0, 0, 1, 1 };
	private static final int[] gCode2 = { 0, 0, 1, 1, 0, 1, 1 };
	private static final int[] gCode3 = { 0, 1, 0, 0, 0, 0, 1 };
	private static final int[] gCode4 = { 0, 0, 1, 1, 1, 0, 1 };
	private static final int[] gCode5 = { 0, 1, 1, 1, 0, 0, 1 };
	private static final int[] gCode6 = { 0, 0, 0, 0, 1, 0, 1 };
	private static final int[] gCode7 = { 0, 0, 1, 0, 0, 0, 1 };
	private static final int[] gCode8 = { 0, 0, 0, 1, 0, 0, 1 };
	private static final int[] gCode9 = { 0, 0, 1, 0, 1, 1, 1 };
	private static final int[] rCode0 = { 1, 1, 1, 0, 0, 1, 0 };
	private static final int[] rCode1 = { 1, 1, 0, 0, 1, 1, 0 };
	private static final int[] rCode2 = { 1, 1, 0, 1, 1, 0, 0 };
	private static final int[] rCode3 = { 1, 0, 0, 0, 0, 1, 0 };
	private static final int[] rCode4 = { 1, 0, 1, 1, 1, 0, 0 };
	private static final int[] rCode5 = { 1, 0, 0, 1, 1, 1, 0 };
	private static final int[] rCode6 = { 1, 0, 1, 0, 0, 0, 0 };
	private static final int[] rCode7 = { 1, 0, 0, 0, 1, 0, 0 };
	private static final int[] rCode8 = { 1, 0, 0, 1, 0, 0, 0 };
	private static final int[] rCode9 = { 1, 1, 1, 0, 1, 0, 0 };
	private static final int[] mirrorCode0 = { 1, 0, 1, 1, 0, 0, 0 };
	private static final int[] mirrorCode1 = { 1, 0, 0, 1, 1, 0, 0 };
	private static final int[] mirrorCode2 = { 1, 1, 0, 0, 1, 0, 0 };
	private static final int[] mirrorCode3 = { 1, 0, 1, 1, 1, 1, 0 };
	private static final int[] mirrorCode4 = { 1, 1, 0, 0, 0, 1, 0 };
	private static final int[] mirrorCode5 = { 1, 0, 0, 0, 1, 1, 0 };
	private static final int[] mirrorCode6 = { 1, 1, 1, 1, 0, 1, 0 };
	private static final int[] mirrorCode7 = { 1, 1, 0, 1, 1, 1, 0 };
	private static final int[] mirrorCode8 = { 1, 1, 1, 0, 1, 1, 0 };
	private static final int[] mirrorCode9 = { 1, 1, 0, 1, 0, 0, 0 };

	/**
	 * Left-side lookup: ten odd-parity entries followed by ten even-parity ones. matchLeftDigit
	 * takes the first entry whose pattern equals the measured one.
	 */
	private EanDigit leftEntries[] = { new EanDigit(0, lCode0, true),
			new EanDigit(1, lCode1, true), new EanDigit(2, lCode2, true),
			new EanDigit(3, lCode3, true), new EanDigit(4, lCode4, true),
			new EanDigit(5, lCode5, true), new EanDigit(6, lCode6, true),
			new EanDigit(7, lCode7, true), new EanDigit(8, lCode8, true),
			new EanDigit(9, lCode9, true), new EanDigit(0, gCode0, false),
			new EanDigit(1, gCode1, false), new EanDigit(2, gCode2, false),
			new EanDigit(3, gCode3, false), new EanDigit(4, gCode4, false),
			new EanDigit(5, gCode5, false), new EanDigit(6, gCode6, false),
			new EanDigit(7, gCode7, false), new EanDigit(8, gCode8, false),
			new EanDigit(9, gCode9, false) };
	/**
	 * Right-side lookup: r patterns are flagged even parity and mirror patterns odd parity.
	 * verifyChecksum reads this flag after digits may have moved from the right side to the left.
	 */
	private EanDigit rightEntries[] = { new EanDigit(0, rCode0, false),
			new EanDigit(1, rCode1, false), new EanDigit(2, rCode2, false),
			new EanDigit(3, rCode3, false), new EanDigit(4, rCode4, false),
			new EanDigit(5, rCode5, false), new EanDigit(6, rCode6, false),
			new EanDigit(7, rCode7, false), new EanDigit(8, rCode8, false),
			new EanDigit(9, rCode9, false), new EanDigit(0, mirrorCode0, true),
			new EanDigit(1, mirrorCode1, true),
			new EanDigit(2, mirrorCode2, true),
			new EanDigit(3, mirrorCode3, true),
			new EanDigit(4, mirrorCode4, true),
			new EanDigit(5, mirrorCode5, true),
			new EanDigit(6, mirrorCode6, true),
			new EanDigit(7, mirrorCode7, true),
			new EanDigit(8, mirrorCode8, true),
			new EanDigit(9, mirrorCode9, true) };
	/**
	 * Four reusable scratch digits per side, created by initTables. decodeFull overwrites them,
	 * and verifyChecksum may swap entries between the two arrays.
	 */
	private EanDigit leftDigits[] = null;
	private EanDigit rightDigits[] = null;

	/**
	 * Text of the last successful decode, built by buildResult and returned by decode.
	 */
	private String resultText = null;

	/**
	 * Set once decodeFull has processed at least one left digit, even one that failed to match, so
	 * hasCandidate and isComplete can report partial progress.
	 */
	private boolean digitsDecoded = false;
	private boolean startFound = false;
	private boolean middleFound = false;
	/**
	 * Expected module span from the first run after the start guard up to the end guard.
	 * findMiddleGuard multiplies it by the guard module width.
	 */
	private int moduleScale = 1;

	/**
	 * Minimum segment distance between the search start and an end-guard candidate; isValidGuard
	 * later demands the exact count in middleLength.
	 */
	private int minGapModules = 35;
	/**
	 * Exact segment count between the guards: 16 for four left digits, 5 for the middle guard and
	 * 16 for four right digits, all consumed by decodeFull.
	 */
	private int middleLength = 37;
	/**
	 * Set by decodeFull whenever a module estimate is under 5, which switches width checks to the
	 * scaled bounds.
	 */
	public boolean smallModule = false;
	/**
	 * Segment indices of the start and end guards recorded by decodeFull; -1 until it gets that
	 * far.
	 */
	public int startIndex = -1;
	public int endIndex = -1;

	/**
	 * Tables must exist before any decode, because decodeFull indexes leftDigits and rightDigits
	 * directly.
	 */
	public Ean13Reader() {
		super();
		initTables();
		moduleScale = getModuleScale();
	}

	/**
	 * Tolerance used for guard run comparisons, where a smaller value allows more spread. Up to 15
	 * it equals 0.45 + (value - 1) * 0.02: a value of 1 gives 0.45 and 6 gives 0.55. Above 15 it
	 * drops to 0.25, so a second bar may then be between a quarter and four times the first.
	 */
	protected float scaleFor(float value) {
		if (value > 15.0f)
			return 0.25f;
		return 1.0f - (0.55f - ((value - 1.0f) * 0.3f / 15.0f));
	}

	/**
	 * Mean of the three runs starting at index, taken as the module width of a bar-space-bar
	 * guard. The caller must keep index + 2 within runSegments.
	 */
	protected float averageWidth(ScanRunTracker data, int index) {
		return ((float) data.runSegments[index].width
				+ data.runSegments[index + 1].width + data.runSegments[index + 2].width) / 3.0f;
	}

	// Segment kinds: 2 is a bar, 1 is a space
	protected int findMiddleGuard(int start, int end, ScanRunTracker data,
			float unit, boolean strict) {
		// Returns the first index after end that starts a bar-space-bar guard, or -1. The summed
		// width from start must lie in [0.75, 1.43) times moduleScale * unit, and the candidate
		// must be at least minGapModules segments past start. The guard must be followed by a wide
		// space and preceded by a space at most seven bars wide. Example: unit 3 gives totalUnits
		// 183, so the width must be 137.25 up to 261.69.
		int maxIndex = data.segmentCount;
		float totalUnits = (float) moduleScale * unit;
		float minTotal = totalUnits * 0.75f;
		float maxTotal = totalUnits * 1.43f; // 5*2/7

		float gapFactor = strict ? 5.5f : 1.5f;
		Transition info;
		float scale, total = 0;
		Transition b0, b1, b2;
		float e0, e1, e2, e3, e4;
		// total grows in the loop update, so at each i it holds the widths of start..i-1. b0 must
		// be assigned before any continue because the update reads it.
		for (int i = start; i + 3 < maxIndex; total += b0.width, ++i) {
			b0 = data.runSegments[i];
			b1 = data.runSegments[i + 1];
			b2 = data.runSegments[i + 2];

			e0 = b0.width;

			// Skipped indices still add to total, so a search resumed past a rejected candidate
			// still measures from start.
			if (i <= end)
				continue;

			if (total < minTotal || total >= maxTotal)
				continue;

			if (i - start < minGapModules)
				continue;

			scale = scaleFor(e0);

			if (b0.kind != 2)
				continue;

			if (b1.kind != 1)
				continue;
			e1 = b1.width;
			if (e1 < e0 * (0.6f * scale) || e1 > e0 * (1.0f / (0.6f * scale)))
				continue;

			if (b2.kind != 2)
				continue;
			e2 = b2.width;
			if (e2 < e0 * scale || e2 > e0 * (1.0f / scale))
				continue;

			if (i <= 0)
				continue;

			info = data.runSegments[i + 3];
			if (info.kind != 1)
				continue;

			e4 = info.width;
			// The space after the guard must be at least 5.5 (strict) or 1.5 times the first bar,
			// a quiet zone ending the symbol.
			if (e4 < e0 * gapFactor)
				continue;
			info = data.runSegments[i - 1];
			if (info.kind != 1)
				continue;
			e3 = info.width;
			// The space before the guard belongs to the last digit, so it is capped at seven bar
			// widths.
			if (e3 > 7 * e0)
				continue;

			return i;
		}
		return -1;
	}

	/**
	 * Returns the first index at or after start that begins a bar-space-bar guard, or -1. The
	 * space must lie within e0*0.6*scale to e0/(0.6*scale), and the second bar within e0*scale to
	 * e0/scale. The guard must be preceded by a space at least gapFactor times the first bar and
	 * followed by one at most 7 bars wide. Example: e0 = 6 gives scale 0.55, so the space may be
	 * 1.98 to about 18.2 and the second bar 3.3 to about 10.9.
	 */
	protected int findStartGuard(int start, ScanRunTracker data, boolean strict) {
		int maxIndex = data.segmentCount;
		float gapFactor = strict ? 5.5f : 1.5f;
		Transition info;
		float scale;
		Transition b0, b1, b2;
		float e0, e1, e2, e3, e4;
		for (int i = start; i + 3 < maxIndex; ++i) {
			b0 = data.runSegments[i];
			b1 = data.runSegments[i + 1];
			b2 = data.runSegments[i + 2];

			e0 = b0.width;

			scale = scaleFor(e0);

			if (b0.kind != 2)
				continue;

			if (b1.kind != 1)
				continue;
			e1 = b1.width;
			if (e1 < e0 * (0.6f * scale) || e1 > e0 * (1.0f / (0.6f * scale)))
				continue;

			if (b2.kind != 2)
				continue;
			e2 = b2.width;
			if (e2 < e0 * scale || e2 > e0 * (1.0f / scale))
				continue;
			// i must be positive because the leading space is read at i - 1.
			if (i <= 0)
				continue;
			info = data.runSegments[i - 1];
			if (info.kind != 1)
				continue;
			e3 = info.width;
			if (e3 < e0 * gapFactor)
				continue;
			info = data.runSegments[i + 3];
			if (info.kind != 1)
				continue;
			e4 = info.width;
			if (e4 > 7 * e0)
				continue;
			return i;
		}
		return -1;
	}

	@Override
	public String decode(ScanRunTracker data, boolean strict) {
		// Flags are cleared first so isStartFound, hasCandidate and isComplete describe this call
		// even when it returns early.
		middleFound = false;
		startFound = false;
		digitsDecoded = false;
		if (data == null)
			return null;

		int start = 0;

		start = findStartGuard(start, data, strict);
		if (start < 0)
			return null;

		startFound = true;

		// Module width of the start guard, which scales the window in which the end guard is
		// sought.
		float unit = averageWidth(data, start);

		int startSearch = start + 3;
		// end equals startSearch, so the first candidate must start after the first run following
		// the start guard.
		int middle2 = findMiddleGuard(startSearch, startSearch, data,
				unit, strict);
		if (middle2 < 0)
			return null;

		boolean dataValid = false;
		// Tries every end guard for the current start guard. When those run out, it searches for
		// the next start guard and repeats, returning null once no start or end guard remains.
		do {
			if (isValidGuard(data, start, middle2)) {
				dataValid = decodeFull(data, start, middle2);
				if (dataValid)
					return resultText;
				middle2 = findMiddleGuard(startSearch, middle2 + 1, data, unit,
						strict);
			} else {
				middle2 = findMiddleGuard(startSearch, middle2 + 1, data, unit,
						strict);
			}
			if (middle2 < 0) {
				// Stepping past the three guard runs keeps findStartGuard from returning the same
				// index again, so the outer search always advances.
				start = start + 3;
				start = findStartGuard(start, data, strict);
				if (start < 0)
					return null;
				unit = averageWidth(data, start);
				startSearch = start + 3;
				middle2 = findMiddleGuard(startSearch, startSearch, data, unit,
						strict);
				if (middle2 < 0)
					return null;
			}
		} while (!dataValid && start >= 0);

		return null;
	}

	@Override
	public String describePrefix(String info, int type) {
		if (info == null)
			return null;
		if (type != 1)
			return null;
		try {
			int s = Integer.parseInt(info.substring(0, 3));
			if (s < 140)
				return "USA";
			if (s < 200)
				return null;
			if (s < 300)
				return "internal use";
			if (s < 380)
				return "France";
			if (s == 380)
				return "Bulgaria";
			if (s == 383)
				return "Slovenia";
			if (s == 385)
				return "Croatia";
			if (s == 387)
				return "Bosnia-Herzegowina";
			// Any value from 381 to 399 not matched above returns null here, so later checks never
			// see that band.
			if (s < 400)
				return null;
			if (s >= 400 && s < 450)
				return "Germany";
			if (s >= 450 && s < 460)
				return "Japan";
			if (s >= 460 && s < 470)
				return "Russia";
			if (s == 471)
				return "Taiwan";
			if (s == 474)
				return "Estonia";
			if (s == 475)
				return "Latvia";
			if (s == 476)
				return "Aserbeidjan";
			if (s == 477)
				return "Lithuania";
			if (s == 478)
				return "Usbekistan";
			if (s == 479)
				return "Sri Lanka";
			if (s == 480)
				return "Philippines";
			if (s == 481)
				return "Belorussia";
			if (s == 482)
				return "Ukraine";
			if (s == 484)
				return "Moldawien";
			if (s == 485)
				return "Armenien";
			if (s == 486)
				return "Georgien";
			if (s == 487)
				return "Kazakhstan";
			if (s == 489)
				return "Hong Kong";
			if (s >= 500 && s < 510)
				return "Great Britain";
			if (s >= 490 && s < 500)
				return "Japan";
			if (s == 520)
				return "Greece";
			if (s == 528)
				return "Lebanons";
			if (s == 529)
				return "Cyprus";
			if (s == 531)
				return "Macedonia";
			if (s == 535)
				return "Malta";
			if (s == 539)
				return "Ireland";
			if (s >= 540 && s < 550)
				return "Belgium";
			if (s == 560)
				return "Portugal";
			if (s == 569)
				return "Iceland";
			if (s >= 570 && s < 580)
				return "Denmark";
			if (s == 590)
				return "Poland";
			if (s == 594)
				return "Rumania";
			if (s == 599)
				return "Hungary";
			if (s == 600 || s == 601)
				return "South Africa";
			if (s == 608)
				return "Bahrein";
			if (s == 609)
				return "Mauritius";
			if (s == 611)
				return "Morocco";
			if (s == 613)
				return "Algeria";
			if (s == 616)
				return "Kenya";
			if (s == 619)
				return "Tunisia";
			if (s == 621)
				return "Syria";
			if (s == 622)
				return "Egypt";
			if (s == 624)
				return "Lybien";
			if (s == 625)
				return "Jordan";
			if (s == 626)
				return "Irans";
			if (s == 627)
				return "Kuwait";
			if (s == 628)
				return "Saudi-Arabien";
			if (s == 629)
				return "United Arab Emirates";
			if (s == 729)
				return "Israel";
			if (s >= 640 && s < 650)
				return "Finland";
			if (s == 746)
				return "Dominican Republic";
			if (s >= 690 && s < 696)
				return "China";
			if (s >= 700 && s < 710)
				return "Norway";
			if (s >= 730 && s < 740)
				return "Sweden";
			if (s >= 740 && s < 746)
				return "Central America";
			if (s == 750)
				return "Mexico";
			if (s >= 760 && s < 770)
				return "Switzerland";
			if (s == 759)
				return "Venezuela";
			if (s == 770)
				return "Colombia";
			if (s == 773)
				return "Uruguay";
			if (s == 775)
				return "Peru";
			if (s == 777)
				return "Bolivia";
			if (s == 779)
				return "Argentina";
			if (s == 780)
				return "Chile";
			if (s == 784)
				return "Paraguay";
			if (s == 786)
				return "Ecuador";
			if (s == 789 || s == 790)
				return "Brazil";
			if (s >= 800 && s < 840)
				return "Italy";
			if (s >= 840 && s < 850)
				return "Spain";
			if (s == 850)
				return "Cuba";
			if (s == 858)
				return "Slovakia";
			if (s == 859)
				return "Czech Republic";
			if (s == 860)
				return "Yugoslavia";
			if (s == 867)
				return "Nord-Korea";
			if (s == 869)
				return "Turkey";
			if (s >= 870 && s < 880)
				return "Netherlands";
			if (s == 880)
				return "South Korea";
			if (s == 885)
				return "Thailand";
			if (s == 888)
				return "Singapore";
			if (s == 890)
				return "India";
			if (s == 893)
				return "Vietnam";
			if (s == 899)
				return "Indonesia";
			if (s >= 900 && s < 920)
				return "Austria";
			if (s >= 930 && s < 940)
				return "Australia";
			if (s >= 940 && s < 950)
				return "New Zealand";
			if (s == 955)
				return "Malaysia";
			if (s == 958)
				return "Makao";
			if (s >= 980 && s < 1000)
				return "voucher";
			if (s == 977)
				return "Magazine";
			if (s >= 978 && s < 980)
				return "book";
			// Codes in gaps between listed ranges, such as 510, end here with no label.
			return null;
		} catch (Throwable t) {
		}
		return null;
	}

	/**
	 * A digit value, its seven-module pattern and a parity flag. The same type serves both the
	 * lookup tables and the measured candidates; the no-argument form starts with digit -1 and an
	 * all-zero pattern.
	 */
	static class EanDigit {
		public int digit = -1;
		public int[] pattern = new int[7];
		public boolean oddParity = true;

		public EanDigit() {
		}

		/**
		 * The seven entries are copied into this instance's own array, so later writes to the
		 * instance never alter the static tables.
		 */
		public EanDigit(int digit, int[] pattern, boolean odd) {
			super();
			this.digit = digit;
			this.oddParity = odd;
			for (int i = 0; i < 7; ++i) {
				this.pattern[i] = pattern[i];
			}
		}

		/**
		 * All seven modules must agree exactly; one module off means no match.
		 */
		public boolean matches(EanDigit target) {
			for (int i = 0; i < 7; ++i) {
				if (pattern[i] != target.pattern[i])
					return false;
			}
			return true;
		}
	};

	@Override
	public boolean hasCandidate() {
		// True once decodeFull processed a left digit during the last decode, even without a full
		// result.
		return digitsDecoded;
	}

	@Override
	public boolean handlesFormat(int type) {
		// Format code 1 is the only one accepted, matching getFormat and describePrefix.
		return (type == 1);
	}

	/**
	 * Accepts a start/end guard pair only if three tests pass. The guard module widths must differ
	 * by a ratio within 0.33 to 2.5. The runs between must total 0.7 times 61 smaller units up to
	 * 1.4 times 61 larger units. There must be exactly middleLength runs. Example: uLeft 3 and
	 * uRight 3.3 give ratio 1.1, lenMin 183 and lenMax 201.3, so the runs must total 128.1 to
	 * 281.82.
	 */
	protected boolean isValidGuard(ScanRunTracker data, int bStart, int bEnd) {
		// Test the similarity between left and right centers
		float uLeft = averageWidth(data, bStart);
		float uRight = averageWidth(data, bEnd);

		double similarity = uRight / uLeft;

		if (similarity > 2.5)
			return false;
		if (similarity < 0.33)
			return false;

		// Test the length between the guards
		float totalLen = 0.0f;
		float uMax, uMin;

		int cutOff = bStart + 3;
		totalLen = sumWidths(data, cutOff, bEnd);

		if (uRight < uLeft) {
			uMax = uLeft;
			uMin = uRight;
		} else {
			uMax = uRight;
			uMin = uLeft;
		}

		float lenMax = uMax * 28.0f * 2 + uMax * 5;
		float lenMin = uMin * 28.0f * 2 + uMin * 5;

		if (totalLen < lenMin * 0.70f)
			return false;
		if (totalLen > lenMax * 1.40f)
			return false;

		// Test the number of segments between the guards
		int guardLen = bEnd - bStart - 3;
		if (guardLen != middleLength)
			return false;

		// middleFound is raised only when all three tests pass.
		middleFound = true;
		return true;
	}

	/**
	 * Scans all twenty left entries, copying digit and parity from the first equal pattern into
	 * the candidate. With no match the candidate keeps its old digit and parity and false is
	 * returned.
	 */
	protected boolean matchLeftDigit(EanDigit digit) {
		int n = leftEntries.length;
		for (int i = 0; i < n; ++i) {
			if (digit.matches(leftEntries[i])) {
				digit.digit = leftEntries[i].digit;
				digit.oddParity = leftEntries[i].oddParity;
				return true;
			}
		}
		return false;
	}

	/**
	 * Sum of widths over the half-open range [bStart, bEnd); 0 when bStart is not below bEnd.
	 */
	protected float sumWidths(ScanRunTracker data, int bStart, int bEnd) {
		float totalLen = 0;
		int imax = bEnd;
		for (int i = bStart; i < imax; ++i) {
			totalLen += data.runSegments[i].width;
		}
		return totalLen;
	}

	
	@Override
	public boolean isStartFound() {
		// True once findStartGuard succeeded during the last decode.
		return startFound;
	}
	
	/**
	 * Same first-match scan as matchLeftDigit, over the twenty right entries.
	 */
	protected boolean matchRightDigit(EanDigit digit) {
		int n = rightEntries.length;
		for (int i = 0; i < n; ++i) {
			if (digit.matches(rightEntries[i])) {
				digit.digit = rightEntries[i].digit;
				digit.oddParity = rightEntries[i].oddParity;
				return true;
			}
		}
		return false;
	}

	@Override
	public int getFormat() {
		return 1;
	}

	/**
	 * Reads the symbol between the guards at bStart and bEnd. It returns true only after eight
	 * digits match and the checksum passes, with resultText set. Failure still leaves smallModule,
	 * digitsDecoded and the scratch patterns changed.
	 */
	protected boolean decodeFull(ScanRunTracker data, int bStart, int bEnd) {
		smallModule = false;
		// First run after the start guard, which opens the first left digit.
		int segmentStart = bStart + 3;

		float centerLeft = averageWidth(data, bStart);
		float centerRight = averageWidth(data, bEnd);
		float centerGuards = sumWidths(data, segmentStart, bEnd);

		float unitLeftOdd, unitLeftEven, unitRightOdd, unitRightEven, unit, totalWidth;

		float unitLeftStop = 0;

		Transition b0, b1, b2;
		// Module-width estimates are seeded from the start guard's three runs.
		b0 = data.runSegments[bStart];
		b1 = data.runSegments[bStart + 1];
		b2 = data.runSegments[bStart + 2];

		unitLeftOdd = b0.width;
		unitRightOdd = b2.width;
		unitRightEven = b1.width;
		// Example: guard widths 4, 3, 5 give a mean of 4, then a space estimate (4 + 3) / 2 = 3.5
		// and a bar estimate (4 + 5) / 2 = 4.5. On the left side unitLeftEven measures spaces and
		// unitLeftOdd measures bars.
		unitLeftEven = (unitLeftOdd + unitRightEven + unitRightOdd) / 3.0f;

		unitLeftEven = (unitLeftEven + unitRightEven) / 2.0f;
		unitLeftOdd = (unitLeftOdd + unitRightOdd) / 2.0f;

		// Lowest ratio at which a run may gain a module in the fill loops. It is relaxed to 0.53
		// when the guard's first bar or space is under 5.
		float minDensity = 0.56f;

		if (b1.width < 5.0f || b0.width < 5.0f)
			minDensity = 0.53f;

		int count1, count2, count3, count4; // module counts of one digit
		Transition info = null;
		EanDigit dstDigit;
		double gr = 0.0d;
		float max;
		float w1, w2, w3, w4;
		float ratio1, ratio2, ratio3, ratio4, score1, score2, score3, score4;
		// Left side

		float previousTotal = 0.0f;
		// Each left digit is four runs, space, bar, space, bar, totalling seven modules.
		for (int digitIndex = 0; digitIndex < 4; ++digitIndex) {
			dstDigit = leftDigits[digitIndex];
			// All four runs must lie before the end guard.
			if ((segmentStart + 3) >= bEnd)
				return false;
			b0 = data.runSegments[segmentStart];
			b1 = data.runSegments[segmentStart + 1];
			b2 = data.runSegments[segmentStart + 2];

			info = data.runSegments[segmentStart + 3];

			if (b0.kind != 1)
				return false;
			if (info.kind != 2)
				return false;

			w1 = b0.width;
			w2 = b1.width;
			w3 = b2.width;
			w4 = info.width;

			totalWidth = w1 + w2 + w3 + w4;

			unit = (unitLeftEven + unitLeftOdd) / 2.0f;
			max = unit * 7;

			// The first digit may be up to 2.75 times maxWidth wide, later digits 2.3 times.
			float maxWidthFactor = (digitIndex == 0) ? 2.75f : 2.3f;
			float minWidth, maxWidth;
			// Narrow modules get scaled bounds. Example: unit 4 gives f 0.16 and max 28, so
			// minWidth is 16.128, maxWidth 32.48 and the upper limit at factor 2.3 is about 74.7.
			if (unit < 5.0f) {
				smallModule = true;
				float f = 0.04f * unit;
				minWidth = (0.8f + f) * max * 0.6f;
				maxWidth = (1 + f) * max;
			} else {
				minWidth = 0.6f * max;
				maxWidth = max;
			}

			if (totalWidth < minWidth || totalWidth > maxWidth * maxWidthFactor)
				return false;
			// From the second digit on, each digit must be within 0.7 to 1.4 times the previous
			// digit's width.
			if (previousTotal > 1.0f) {
				if (totalWidth > 1.4f * previousTotal
						|| totalWidth < previousTotal * 0.7)
					return false;
			}
			previousTotal = totalWidth;

			// unitRightEven is reused here as this digit's own module width, totalWidth / 7.
			unitRightEven = totalWidth / 7.0f;

			// Initial counts truncate each run's width against the space or bar estimate.
			count1 = (int) (w1 / unitLeftEven);
			count2 = (int) (w2 / unitLeftOdd);
			count3 = (int) (w3 / unitLeftEven);
			count4 = (int) (w4 / unitLeftOdd);

			// Every run covers at least one module.
			if (count1 == 0)
				count1 = 1;
			if (count2 == 0)
				count2 = 1;
			if (count3 == 0)
				count3 = 1;
			if (count4 == 0)
				count4 = 1;

			// Four runs summing to seven allow a 4 only beside three 1s, so a 4 next to any wider
			// run becomes 3. A 5 can never fit and becomes 4.
			if (count1 == 4 && (count2 > 1 || count3 > 1 || count4 > 1))
				count1 = 3;
			if (count2 == 4 && (count1 > 1 || count3 > 1 || count4 > 1))
				count2 = 3;
			if (count3 == 4 && (count1 > 1 || count2 > 1 || count4 > 1))
				count3 = 3;
			if (count4 == 4 && (count1 > 1 || count2 > 1 || count3 > 1))
				count4 = 3;
			if (count1 == 5)
				count1 = 4;
			if (count2 == 5)
				count2 = 4;
			if (count3 == 5)
				count3 = 4;
			if (count4 == 5)
				count4 = 4;

			int total = count1 + count2 + count3 + count4;
			// More than seven modules means the running estimates are too small. All runs are
			// recounted against this digit's own module width; the digit fails if the total is
			// still over seven, and otherwise both estimates adopt that width.
			if (total > 7) {
				count1 = (int) (w1 / unitRightEven);
				count2 = (int) (w2 / unitRightEven);
				count3 = (int) (w3 / unitRightEven);
				count4 = (int) (w4 / unitRightEven);

				if (count1 == 0)
					count1 = 1;
				if (count2 == 0)
					count2 = 1;
				if (count3 == 0)
					count3 = 1;
				if (count4 == 0)
					count4 = 1;
				if (count1 == 4 && (count2 > 1 || count3 > 1 || count4 > 1))
					count1 = 3;
				if (count2 == 4 && (count1 > 1 || count3 > 1 || count4 > 1))
					count2 = 3;
				if (count3 == 4 && (count1 > 1 || count2 > 1 || count4 > 1))
					count3 = 3;
				if (count4 == 4 && (count1 > 1 || count2 > 1 || count3 > 1))
					count4 = 3;
				if (count1 == 5)
					count1 = 4;
				if (count2 == 5)
					count2 = 4;
				if (count3 == 5)
					count3 = 4;
				if (count4 == 5)
					count4 = 4;
				total = count1 + count2 + count3 + count4;
				if (total > 7)
					return false;
				unitLeftOdd = unitLeftEven = unitRightEven;
			}

			// Adds one module at a time until seven. Each run's ratio is its width over the width
			// it would have with one more module; squaring it for count 2 and cubing it above that
			// lowers the score of already-wide runs when the ratio is under 1. The highest score
			// wins, ties go to the earlier run, and a winning ratio below minDensity rejects the
			// digit. Example: estimates 3.5 and widths 9, 3.4, 3.2, 8 give counts 2, 1, 1, 2 and
			// scores 0.734, 0.486, 0.457, 0.581, so run one becomes 3.
			while (total != 7) {
				ratio1 = w1 / ((count1 + 1) * unitLeftEven);
				ratio2 = w2 / ((count2 + 1) * unitLeftOdd);
				ratio3 = w3 / ((count3 + 1) * unitLeftEven);
				ratio4 = w4 / ((count4 + 1) * unitLeftOdd);
				if (count1 == 2)
					score1 = ratio1 * ratio1;
				else if (count1 > 2)
					score1 = ratio1 * ratio1 * ratio1;
				else
					score1 = ratio1;
				if (count2 == 2)
					score2 = ratio2 * ratio2;
				else if (count2 > 2)
					score2 = ratio2 * ratio2 * ratio2;
				else
					score2 = ratio2;
				if (count3 == 2)
					score3 = ratio3 * ratio3;
				else if (count3 > 2)
					score3 = ratio3 * ratio3 * ratio3;
				else
					score3 = ratio3;
				if (count4 == 2)
					score4 = ratio4 * ratio4;
				else if (count4 > 2)
					score4 = ratio4 * ratio4 * ratio4;
				else
					score4 = ratio4;

				if (score1 >= score2 && score1 >= score3 && score1 >= score4) {
					++total;
					++count1;
					gr = ratio1;
					if (gr < minDensity)
						return false;
				} else if (score2 >= score1 && score2 >= score3 && score2 >= score4) {
					++total;
					++count2;
					gr = ratio2;
					if (gr < minDensity)
						return false;
				} else if (score3 >= score1 && score3 >= score2 && score3 >= score4) {
					++total;
					++count3;
					gr = ratio3;
					if (gr < minDensity)
						return false;
				} else if (score4 >= score1 && score4 >= score2 && score4 >= score3) {
					++total;
					++count4;
					gr = ratio4;
					if (gr < minDensity)
						return false;
				} else {
					return false;
				}
			}
			// Estimates are refined from the decoded counts and blended two to one with the digit
			// module. In the example, spaces give 12.2 / 4 = 3.05 and bars 11.4 / 3 = 3.8, the
			// digit module is 23.6 / 7 ≈ 3.371, and the results are about 3.157 and 3.657.
			unitLeftEven = (w1 + w3) / (count1 + count3);
			unitLeftOdd = (w2 + w4) / (count2 + count4);

			unitRightEven = totalWidth / 7.0f;

			unitLeftEven = (unitLeftEven + unitLeftEven + unitRightEven) / 3.0f;
			unitLeftOdd = (unitLeftOdd + unitLeftOdd + unitRightEven) / 3.0f;

			// Each space run writes 0 and each bar run writes 1 for each of its modules. The
			// counts sum to seven, so the pattern is filled exactly.
			int mode;

			mode = 1;
			if (b0.kind == 1)
				mode = 0;
			for (int i = 0; i < count1; ++i)
				dstDigit.pattern[i] = mode;
			mode = 1;
			if (b1.kind == 1)
				mode = 0;
			for (int i = 0; i < count2; ++i)
				dstDigit.pattern[count1 + i] = mode;
			mode = 1;
			if (b2.kind == 1)
				mode = 0;
			for (int i = 0; i < count3; ++i)
				dstDigit.pattern[count1 + count2 + i] = mode;
			mode = 1;
			if (info.kind == 1)
				mode = 0;
			for (int i = 0; i < count4; ++i)
				dstDigit.pattern[count1 + count2 + count3 + i] = mode;

			// digitsDecoded is set even on a mismatch, so callers see that digits were attempted.
			if (!matchLeftDigit(dstDigit)) {
				digitsDecoded = true;
				return false;
			}
			digitsDecoded = true;
			segmentStart += 4;
			// Reaching the end guard means too few runs for four digits, so the partial-progress
			// flag is cleared.
			if (segmentStart >= bEnd) {
				digitsDecoded = false;
				return false;
			}
		}

		digitsDecoded = true;

		// Test the middle guard
		if (segmentStart + 4 >= bEnd)
			return false;

		// The middle guard is five runs, with spaces first and last and bars second and fourth.
		Transition b3, b4;
		b0 = data.runSegments[segmentStart];
		b1 = data.runSegments[segmentStart + 1];
		b2 = data.runSegments[segmentStart + 2];
		b3 = data.runSegments[segmentStart + 3];
		b4 = data.runSegments[segmentStart + 4];

		if (b0.kind != 1)
			return false;
		if (b1.kind != 2)
			return false;
		if (b3.kind != 2)
			return false;
		if (b4.kind != 1)
			return false;

		float uMidEven, uMidOdd;
		{
			float e0, e1, e2, e3, e4;
			e0 = b0.width;
			e1 = b1.width;
			e2 = b2.width;
			e3 = b3.width;
			e4 = b4.width;
			totalWidth = e0 + e1 + e2 + e3 + e4;
			// Same width test as a digit but over five modules, with f = 0.06 * unit, a 0.7 base
			// for the lower bound and 2.1 times the upper bound.
			unit = (unitLeftEven + unitLeftOdd) / 2.0f;
			max = unit * 5;

			float minWidth, maxWidth;
			if (unit < 5.0f) {
				smallModule = true;
				float f = 0.06f * unit;
				minWidth = (0.7f + f) * max * 0.6f;
				maxWidth = (1 + f) * max;
			} else {
				minWidth = 0.6f * max;
				maxWidth = max;
			}

			if (totalWidth < minWidth || totalWidth > maxWidth * 2.1f)
				return false;
			// The two guard bars must be within a factor of two of each other.
			if (e3 > e1 * 2.0f)
				return false;
			if (e1 > e3 * 2.0f)
				return false;

			// New estimates for the right side: the spaces' mean and the bars' mean, each blended
			// two to one with the guard's total / 5.
			float uTotal = totalWidth / 5.0f;

			uMidEven = (e0 + e2 + e4) / 3.0f;
			uMidOdd = (e1 + e3) / 2.0f;

			uMidEven = (uMidEven + uMidEven + uTotal) / 3.0f;
			uMidOdd = (uMidOdd + uMidOdd + uTotal) / 3.0f;
		}

		// The run after the middle guard opens the first right digit.
		segmentStart += 5;
		if (segmentStart >= bEnd)
			return false;

		//Right digits

		unitRightEven = uMidEven;
		// On the right side unitRightOdd measures bars and unitRightEven measures spaces;
		// previousTotal restarts so the first right digit skips the neighbour check.
		unitRightOdd = uMidOdd;
		previousTotal = 0.0f;

		// Each right digit is four runs, bar, space, bar, space, totalling seven modules.
		for (int digitIndex = 0; digitIndex < 4; ++digitIndex) {
			dstDigit = rightDigits[digitIndex];
			if ((segmentStart + 3) >= bEnd)
				return false;

			b0 = data.runSegments[segmentStart];
			b1 = data.runSegments[segmentStart + 1];
			b2 = data.runSegments[segmentStart + 2];

			info = data.runSegments[segmentStart + 3];

			if (b0.kind != 2)
				return false;
			if (info.kind != 1)
				return false;

			w1 = (float) b0.width;
			w2 = (float) b1.width;
			w3 = (float) b2.width;
			w4 = (float) info.width;
			totalWidth = w1 + w2 + w3 + w4;

			unit = (unitRightEven + unitRightOdd) / 2.0f;
			max = unit * 7;

			float psu, maxWidthFactor;
			// Only the upper factor differs between the first right digit and the rest.
			if (digitIndex == 0) {
				psu = 0.8f;
				maxWidthFactor = 2.75f;
			} else {
				psu = 0.8f;
				maxWidthFactor = 2.25f;
			}

			float minWidth, maxWidth;
			if (unit < 5.0f) {
				smallModule = true;
				float f = 0.04f * unit;
				minWidth = (psu + f) * max * 0.6f;
				maxWidth = (1 + f) * max;
			} else {
				minWidth = 0.6f * max;
				maxWidth = max;
			}

			if (totalWidth < minWidth || totalWidth > maxWidth * maxWidthFactor)
				return false;

			if (previousTotal > 1.0f) {
				if (totalWidth > 1.4f * previousTotal
						|| totalWidth < previousTotal * 0.7)
					return false;
			}
			previousTotal = totalWidth;

			// unitLeftStop is reused as this right digit's own module width.
			unitLeftStop = totalWidth / 7.0f;

			count1 = (int) (w1 / unitRightOdd);
			count2 = (int) (w2 / unitRightEven);
			count3 = (int) (w3 / unitRightOdd);
			count4 = (int) (w4 / unitRightEven);

			if (count1 == 0)
				count1 = 1;
			if (count2 == 0)
				count2 = 1;
			if (count3 == 0)
				count3 = 1;
			if (count4 == 0)
				count4 = 1;

			if (count1 == 4 && (count2 > 1 || count3 > 1 || count4 > 1))
				count1 = 3;
			if (count2 == 4 && (count1 > 1 || count3 > 1 || count4 > 1))
				count2 = 3;
			if (count3 == 4 && (count1 > 1 || count2 > 1 || count4 > 1))
				count3 = 3;
			if (count4 == 4 && (count1 > 1 || count2 > 1 || count3 > 1))
				count4 = 3;
			if (count1 == 5)
				count1 = 4;
			if (count2 == 5)
				count2 = 4;
			if (count3 == 5)
				count3 = 4;
			if (count4 == 5)
				count4 = 4;

			int total = count1 + count2 + count3 + count4;
			// Same recovery as on the left: recount against this digit's own module width, fail if
			// still over seven, then adopt that width for both estimates.
			if (total > 7) {
				unitLeftStop = totalWidth / 7.0f;
				unitRightEven = unitLeftStop;
				count1 = (int) ((float) w1 / unitRightEven);
				count2 = (int) ((float) w2 / unitRightEven);
				count3 = (int) ((float) w3 / unitRightEven);
				count4 = (int) ((float) w4 / unitRightEven);
				if (count1 == 0)
					count1 = 1;
				if (count2 == 0)
					count2 = 1;
				if (count3 == 0)
					count3 = 1;
				if (count4 == 0)
					count4 = 1;
				if (count1 == 4 && (count2 > 1 || count3 > 1 || count4 > 1))
					count1 = 3;
				if (count2 == 4 && (count1 > 1 || count3 > 1 || count4 > 1))
					count2 = 3;
				if (count3 == 4 && (count1 > 1 || count2 > 1 || count4 > 1))
					count3 = 3;
				if (count4 == 4 && (count1 > 1 || count2 > 1 || count3 > 1))
					count4 = 3;
				if (count1 == 5)
					count1 = 4;
				if (count2 == 5)
					count2 = 4;
				if (count3 == 5)
					count3 = 4;
				if (count4 == 5)
					count4 = 4;
				total = count1 + count2 + count3 + count4;
				if (total > 7)
					return false;
				unitRightEven = unitRightOdd = unitLeftStop;
			}

			// Same module fill as on the left, with bars measured by unitRightOdd, spaces by
			// unitRightEven, and minDensity still taken from the start guard.
			while (total != 7) {
				ratio1 = w1 / ((count1 + 1) * unitRightOdd);
				ratio2 = w2 / ((count2 + 1) * unitRightEven);
				ratio3 = w3 / ((count3 + 1) * unitRightOdd);
				ratio4 = w4 / ((count4 + 1) * unitRightEven);
				if (count1 == 2)
					score1 = ratio1 * ratio1;
				else if (count1 > 2)
					score1 = ratio1 * ratio1 * ratio1;
				else
					score1 = ratio1;
				if (count2 == 2)
					score2 = ratio2 * ratio2;
				else if (count2 > 2)
					score2 = ratio2 * ratio2 * ratio2;
				else
					score2 = ratio2;
				if (count3 == 2)
					score3 = ratio3 * ratio3;
				else if (count3 > 2)
					score3 = ratio3 * ratio3 * ratio3;
				else
					score3 = ratio3;
				if (count4 == 2)
					score4 = ratio4 * ratio4;
				else if (count4 > 2)
					score4 = ratio4 * ratio4 * ratio4;
				else
					score4 = ratio4;

				if (score1 >= score2 && score1 >= score3 && score1 >= score4) {
					++total;
					++count1;
					gr = ratio1;
					if (gr < minDensity)
						return false;
				} else if (score2 >= score1 && score2 >= score3 && score2 >= score4) {
					++total;
					++count2;
					gr = ratio2;
					if (gr < minDensity)
						return false;
				} else if (score3 >= score1 && score3 >= score2 && score3 >= score4) {
					++total;
					++count3;
					gr = ratio3;
					if (gr < minDensity)
						return false;
				} else if (score4 >= score1 && score4 >= score2 && score4 >= score3) {
					++total;
					++count4;
					gr = ratio4;
					if (gr < minDensity)
						return false;
				} else {
					return false;
				}
			}
			// Estimates are refined the same way as on the left before the next right digit.
			unitRightOdd = (w1 + w3) / (count1 + count3);
			unitRightEven = (w2 + w4) / (count2 + count4);
			unitLeftStop = totalWidth / 7.0f;

			unitRightEven = (unitRightEven + unitRightEven + unitLeftStop) / 3.0f;
			unitRightOdd = (unitRightOdd + unitRightOdd + unitLeftStop) / 3.0f;

			int mode;

			mode = 1;
			if (b0.kind == 1)
				mode = 0;
			for (int i = 0; i < count1; ++i)
				dstDigit.pattern[i] = mode;
			mode = 1;
			if (b1.kind == 1)
				mode = 0;
			for (int i = 0; i < count2; ++i)
				dstDigit.pattern[count1 + i] = mode;
			mode = 1;
			if (b2.kind == 1)
				mode = 0;
			for (int i = 0; i < count3; ++i)
				dstDigit.pattern[count1 + count2 + i] = mode;
			mode = 1;
			if (info.kind == 1)
				mode = 0;
			for (int i = 0; i < count4; ++i)
				dstDigit.pattern[count1 + count2 + count3 + i] = mode;
			// A right-side mismatch leaves digitsDecoded true from the left side.
			if (!matchRightDigit(dstDigit)) {
				return false;
			}

			segmentStart += 4;
		}

		// Guard indices are recorded before the checksum, so they are set even when it fails.
		startIndex = bStart;
		endIndex = bEnd;

		// verifyChecksum may reorder the digits, so it must run before buildResult reads them.
		if (!verifyChecksum())
			return false;

		// Construct the result string
		buildResult();
		return true;
	}

	@Override
	public boolean isComplete() {
		// Requires both an accepted guard pair and at least one processed left digit from the last
		// decode.
		if (!middleFound)
			return false;
		if (!digitsDecoded)
			return false;
		return true;
	}

	@Override
	public int getStartIndex() {
		// Returns the smaller of the two guard indices, so callers get ordered bounds.
		if (endIndex < startIndex)
			return endIndex;
		return startIndex;
	}

	@Override
	public int getEndIndex() {
		// Returns the larger of the two guard indices.
		if (endIndex < startIndex)
			return startIndex;
		return endIndex;
	}

	protected void initTables() {
		// Allocated once per instance and reused by every decodeFull call.
		leftDigits = new EanDigit[4];
		rightDigits = new EanDigit[4];
		for (int i = 0; i < 4; ++i) {
			leftDigits[i] = new EanDigit();
			rightDigits[i] = new EanDigit();
		}
	}

	protected int getModuleScale() {
		// 61 is four seven-module digits on each side plus a five-module middle guard, the same 28
		// * 2 + 5 used in isValidGuard.
		return 60 + 1;
	}

	/**
	 * If the first left digit matched an even-parity entry, the eight digits are reversed end to
	 * end before checking. The result must then start with an odd-parity digit, and rightDigits[3]
	 * must equal the computed check digit.
	 */
	protected boolean verifyChecksum() {
		EanDigit temp;
		// Swapping i with 3 - i across the arrays leaves the old right digits reversed on the left
		// and the old left digits reversed on the right.
		if (!leftDigits[0].oddParity) {
			for (int i = 0; i < 4; ++i) {
				temp = leftDigits[i];
				leftDigits[i] = rightDigits[3 - i];
				rightDigits[3 - i] = temp;
			}
		}
		if (!leftDigits[0].oddParity)
			return false;

		int sum1 = 0;
		int sum3 = 0;
		int i, cp;
		EanDigit pDigit;
		// Moving leftward from rightDigits[2], odd positions go to sum3 (weight 3) and even
		// positions to sum1 (weight 1). rightDigits[3] is the check digit and is excluded.
		cp = 1;
		for (i = 2; i >= 0; --i) {
			pDigit = rightDigits[i];

			if (cp % 2 == 0)
				sum1 += pDigit.digit;
			else
				sum3 += pDigit.digit;
			++cp;
		}

		for (i = 3; i >= 0; --i) {
			pDigit = leftDigits[i];

			if (cp % 2 == 0)
				sum1 += pDigit.digit;
			else
				sum3 += pDigit.digit;
			++cp;
		}
		// Example: digits 1234567 weigh 21 + 6 + 15 + 4 + 9 + 2 + 3 = 60, so the check digit is 0
		// and 12345670 passes.
		int checkSum = 10 - (sum3 * 3 + sum1) % 10;
		if (checkSum == 10)
			checkSum = 0;

		if (checkSum != rightDigits[3].digit)
			return false;

		return true;
	}

	/**
	 * Concatenates the left then the right digit values into resultText. It is only called after
	 * every digit matched a table entry, so each value is 0 to 9.
	 */
	protected void buildResult() {
		StringBuilder sb = new StringBuilder();
		int i;
		for (i = 0; i < 4; ++i) {
			sb.append(leftDigits[i].digit);
		}
		for (i = 0; i < 4; ++i) {
			sb.append(rightDigits[i].digit);
		}
		resultText = sb.toString();
	}

}
