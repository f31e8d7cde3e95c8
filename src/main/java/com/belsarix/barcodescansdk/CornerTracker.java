/*
 * Locates four corner points around a shape that lies along a scan run in an image of one unsigned
 * byte per pixel, and keeps those corners steady across frames. setImage supplies the pixels.
 * trackLabeled or refineCorners turns run indices into a step range, walks the run's line to pick
 * an anchor near one end of that range and a target near the other, and then adjustEnds traces
 * paths of similar brightness from both points to get four corners and pushes them outward.
 * trackLabeled then compares the side lengths with the anchor-target distance and may project one
 * side onto the other, or may move the previous corners when the label repeats. Every result and
 * intermediate point lives in shared fields, and tick clears failed once 30 ticks pass without a
 * new trackLabeled.
 */
package com.belsarix.barcodescansdk;

/**
 * Instances hold mutable state from frame to frame, so one tracker serves one sequence of frames.
 * setImage must come before refineCorners or trackLabeled, because every scan and trace reads
 * pixels at stride * y + x.
 */
class CornerTracker {
	
	/**
	 * A neighbour is accepted only when its value minus the previous pixel's value lies between
	 * lowerTolerance and upperTolerance, both ends included; for example, a previous value of 120
	 * accepts 114 to 126.
	 */
	private int upperTolerance = 6;  //max jump when going up when following edge 
	private int lowerTolerance = -6; //max jump when going down when following edge
	/**
	 * traceUp and traceLeft also require the absolute difference from the starting value to be
	 * strictly below this; traceDown and traceRight skip that test.
	 */
	private int sideTolerance = 25; //max jump from the start value before considering: possibly feature, not edge
	
	/**
	 * As adjustEnds sets them, corners 1 and 2 are the ends traced from the anchor and corners 3
	 * and 4 the ends traced from the target; 1 and 3 come from the upward or leftward trace, 2 and
	 * 4 from the downward or rightward one.
	 */
	protected int x1 = 0, y1 = 0, x2 = 0, y2 = 0, x3 = 0, y3 = 0, x4 = 0, y4 = 0;
    protected int height = 0, width = 0;
    /**
     * pixels holds the array reference passed to setImage; pixelsLength bounds the index in the
     * downward and rightward traces.
     */
    protected byte[] pixels = null; protected int pixelsLength = 0, stride = 0;
    
    /**
     * Written by the traces, adjustEnds, refineCorners, trackLabeled and tick. After a full
     * adjustEnds pass it is true only when the last trace stopped at a pixel with no neighbour
     * inside the tolerances, rather than at a border or index limit.
     */
    protected boolean failed = false;
    /**
     * Records failed at the end of each trackLabeled call and is cleared when the label changes.
     */
    private boolean previousFailed = false; 
    
    /**
     * rangeStart and rangeEnd are step offsets along the run's line from computeRange; anchor and
     * target are the two seed points from which adjustEnds traces.
     */
    protected int rangeStart = 0, rangeEnd = 0, anchorX = 0, anchorY = 0, targetX = 0, targetY = 0; 
    /**
     * Edge points found by scanLine. scanLine never clears them, so a window with no matching
     * transition leaves the values from an earlier call.
     */
    protected int edgeX1 = 0, edgeY1 = 0,edgeX2 = 0, edgeY2 = 0;
    /**
     * Shared return object of all four trace methods: width carries x and height carries y. Each
     * trace overwrites it, so callers copy both before the next trace.
     */
    private Dimensions scratch = new Dimensions();
    
    private String  lastLabel = null;
    private boolean stableX = true, stableY = true; //sideways recheck directions found by the last trace
    /**
     * Set to 30 by trackLabeled and counted down by tick; once it reaches zero, tick clears failed
     * on every call.
     */
    private int     framesLeft = 0; //min time to consider coordinates valid
    
    protected int color = 0x22ffffff;
    protected String label = null;
    /**
     * Set by adjustEnds from the anchor-target span: radiusA = span / 7 lengthens each traced side
     * and radiusB = span / 5 pushes the two sides apart; refineCorners reuses radiusB.
     */
    int radiusA = 0, radiusB = 0;
    /**
     * Previous ratio of the longest squared side to the squared anchor-target distance. It is 0
     * after a label change, so the first frame of a label never passes the shrink test in
     * trackLabeled.
     */
    private float lastRatio = 0.0f;
    /**
     * Output of intersectLines; each call overwrites it, so callers read it right away.
     */
    private int intersectX = 0, intersectY = 0;
    
    /**
     * Follows pixels of similar brightness upward from (xC, yC), one row per normal step, and
     * returns in scratch the point where it stops. Each step weighs the up-left, up-right and
     * straight-up pixels; fallbacks widen the search when none of them fits.
     */
    private Dimensions traceUp(int xC, int yC)  //following edge on moving up
    {
    	failed = false;
    	
    	// valueStart bounds the total drift through sideTolerance, so many small steps cannot
    	// wander far from the start brightness; a start of 100 accepts only 76 to 124.
    	int valueStart = pixels[stride * yC + xC] & 0xff;
    	int ax = xC, uy = yC;
    	int prevValue = valueStart;
    	boolean recheckX = false, recheckY = false; 
    	int nextValue = 0, nextX = 0, nextY = 0;
    	
    	// Stops at row 1 or when a step finds nothing. Sideways steps set nextY to the current
    	// row, so uy stays the same for that pass.
    	for (; uy > 1; uy = nextY)
    	{
    		int rowY = uy - 1;
    		int from = stride * rowY + ax;
    		// The break comes before pixels[from - 1] could be read at a negative index.
    		if (from < 1) { break; }
    		
    		// -1 marks a neighbour outside the row, which the >= 0 tests below skip.
    		int leftValue = (ax > 0)     ? (pixels[from - 1] & 0xff) : -1;
    		int rightValue = (ax < width - 1)  ? (pixels[from + 1] & 0xff) : -1;
    		int topValue = pixels[from] & 0xff;
    		
    		// once flags that some candidate fits, and deltaA holds the chosen candidate's signed
    		// delta. A later candidate replaces it only with a strictly smaller delta, so the step
    		// that darkens most wins and ties keep the earlier of left, right, up. Example:
    		// previous 100, with left 104, right 98 and up 98, gives deltas 4, -2, -2, so right is
    		// chosen.
    		int once = 0;
    		int deltaA = -1;
    		int candidateValue = nextValue;
    		
    		if (leftValue >= 0) {
    			int deltaLeft = leftValue - prevValue;
    			if (deltaLeft <= upperTolerance && deltaLeft >= lowerTolerance) {
    				int sideDelta = leftValue - valueStart; if (sideDelta < 0) { sideDelta = -sideDelta; }
    				if (sideDelta < sideTolerance) {
    					once = 1;
    					deltaA = deltaLeft;
    					nextX = ax - 1;
    					nextY = rowY;
    					candidateValue = leftValue;
    				}
    			}
    		}
    	
    		if (rightValue >= 0) {
    			int deltaB = rightValue - prevValue;
    			if (deltaB <= upperTolerance && deltaB >= lowerTolerance && (once == 0 || deltaB < deltaA)) {
    				int sideDelta = rightValue - valueStart; if (sideDelta < 0) { sideDelta = -sideDelta; }
    				if (sideDelta < sideTolerance) {
    					once = 1;
    					deltaA = deltaB;
    					nextX = ax + 1;
    					nextY = rowY;
    					candidateValue = rightValue;
    				}
    			}
    		}
    		
    		int deltaUp  = topValue - prevValue;	
    		
    		if (deltaUp <= upperTolerance && deltaUp >= lowerTolerance && (once == 0 || deltaUp < deltaA)) {
    			int sideDeltaUp = topValue - valueStart; if (sideDeltaUp < 0) { sideDeltaUp = -sideDeltaUp; }
    			if (sideDeltaUp < sideTolerance) {
        			once = 1;
        			deltaA = deltaUp;
        			nextX = ax;
        			nextY = rowY;
        			candidateValue = topValue;
    			}
    		}
    		
    		//note that recheckX / recheckY are NOT triggered if deltaA is normal
    		if (once == 0) {
    			// On the very first step only, the row above is probed two pixels out. A hit sets
    			// just one recheck flag, so later sideways fallbacks may move only in that same
    			// direction.
    			if (uy == yC) {
    				//first step: try two pixels to each side
	        		int farLeft = (ax > 1)     ? (pixels[from - 2] & 0xff) : -1;
	        	    int farRight = (ax < width - 2) ? (pixels[from + 2] & 0xff) : -1;
	        	    
	        	    if (farLeft >= 0) {
	        	    	int delta = farLeft - prevValue;
	        	    	if (delta <= upperTolerance && delta >= lowerTolerance && (once == 0 || delta < deltaA)) {
	        	    		int sideDelta = farLeft - valueStart; if (sideDelta < 0) { sideDelta = -sideDelta; }
	        	    		if (sideDelta < sideTolerance) {
	        	    			once = 1;
	        	    			deltaA = delta;
	        	    			nextX = ax - 2;
	        	    			nextY = rowY;
	        	    			candidateValue = farLeft;
	        	    			recheckX = true; recheckY = false;
	        	    		}
	        	    	}
	        	    }
	        	    
	        	    if (farRight >= 0) {
	        	    	int delta = farRight - prevValue;
	        	    	if (delta <= upperTolerance && delta >= lowerTolerance && (once == 0 || delta < deltaA)) {
	        	    		int sideDelta = farRight - valueStart; if (sideDelta < 0) { sideDelta = -sideDelta; }
	        	    		if (sideDelta < sideTolerance) {
	        	    			once = 1;
	        	    			nextX = ax + 2;
	        	    			nextY = rowY;
	        	    			candidateValue = farRight;
	        	    			recheckX = false; recheckY = true;
	        	    		}
	        	    	}
	        	    }
    			} else 
    			if ((recheckX || recheckY)) {
    				//step sideways on the current row
    				int sideLeft = (ax > 0 && recheckX)     ? (pixels[from - 1 + stride] & 0xff) : -1;
	        	    int sideRight = (ax < width - 1 && recheckY) ? (pixels[from + 1 + stride] & 0xff) : -1;
	        	    
	        	    // from + stride is the current row uy, so these probes move sideways without
	        	    // climbing. A left hit clears recheckY and a right hit clears recheckX, which
	        	    // locks later sideways steps to one direction.
	        	    if (sideLeft >= 0) {
	        	    	int delta = sideLeft - prevValue;
	        	    	if (delta <= upperTolerance && delta >= lowerTolerance && (once == 0 || delta < deltaA)) {
	        	    		int sideDelta = sideLeft - valueStart; if (sideDelta < 0) { sideDelta = -sideDelta; }
	        	    		if (sideDelta < sideTolerance) {
	        	    			once = 1;
	        	    			deltaA = delta;
	        	    			nextX = ax - 1;
	        	    			nextY = uy;
	        	    			candidateValue = sideLeft;
	        	    			recheckY = false;
	        	    		}
	        	    	}
	        	    }
	        	    
	        	    if (sideRight >= 0) {
	        	    	int delta = sideRight - prevValue;
	        	    	if (delta <= upperTolerance && delta >= lowerTolerance && (once == 0 || delta < deltaA)) {
	        	    		int sideDelta = sideRight - valueStart; if (sideDelta < 0) { sideDelta = -sideDelta; }
	        	    		if (sideDelta < sideTolerance) {
	        	    			once = 1;
	        	    			nextX = ax + 1;
	        	    			nextY = uy;
	        	    			candidateValue = sideRight;
	        	    			recheckX = false; recheckY = true;
	        	    		}
	        	    	}
	        	    }
    			}
    			
    			// Nothing fits even after the fallbacks, so the walk ends here on a brightness
    			// break with failed set.
    			if (once == 0) {
    				failed = true;
    				break;
    			} 
    			
    			// The first step publishes its fallback direction in stableX and stableY;
    			// traceDown's sideways right probe reads stableY.
    			if (uy == yC) {
    				stableX = recheckX;
    				stableY = recheckY;
    			}
    		} else {
    			// A normal diagonal or straight step enables sideways fallbacks in both directions
    			// again.
    			recheckX = true; recheckY = true;
    		}
    		
    		// prevValue follows the accepted pixel, so the tolerance applies to each step while
    		// valueStart bounds the total drift.
    		nextValue = candidateValue;
    		prevValue = nextValue;
    		ax = nextX;
    	}
    	
    	scratch.width = ax;
        scratch.height = uy;
        
        return scratch;
    }
    
    /**
     * Computes the foot of the perpendicular from (x1, y1) onto the line through (x2, y2) and (x3,
     * y3) from slope-intercept forms. Example: line (0,0)-(10,10) and point (10,0) give m1 = 1, c1
     * = 0, m2 = -1, x = 10 / 2 = 5, y = 5.
     */
    private void intersectLines (
    		
    	      int x1,int y1,
    	      int x2,int y2,
    	      int x3,int y3
    	) {
	  //Line 1: [x2,y2] to [x3,y3] // Line 2: perpendicular to line 1 through [x1,y1]

	  float x21 = (x3 - x2);
	  float y21 = (y3 - y2);
	  // A zero x or y extent is replaced by 1 to keep the slope divisions finite, so an
	  // axis-parallel line is treated as a very steep or very flat one and the foot is
	  // approximate.
	  if (x21 == 0) { x21 = 1.0f; }
	  if (y21 == 0) { y21 = 1.0f; }
	  
	  float m1 = y21 / x21; // slope
	  // c1 equals y2 - m1 * x2, rewritten over x21 so that only one division is needed.
	  float c1 = (y2*x3 - y3*x2) / x21;
	  
	  float m2 = x21 / -y21; // slope = -x21 / y21 ; perpendicular
	  float intersectX = (y1 - (x1*m2) - c1) / (m1 - m2);
	  float intersectY = (m1 * intersectX) + c1;
	  // The (int) cast truncates toward zero, so negative coordinates move up toward zero.
	  this.intersectX = (int)intersectX;
	  this.intersectY = (int)intersectY;
    }
    
    /**
     * Walks the line from (run.startX, run.startY) to (run.endX, run.endY) in integer
     * steps. Inside two windows of the walk it records brightness edges into edgeX1/edgeY1 and
     * edgeX2/edgeY2, and the darkest pixels into anchor and target. The index scan counts only
     * pixels at least one pixel in from the image border.
     */
    private void scanLine(ScanRunTracker run)
    {
		// Bresenham-style walk: the longer axis advances one pixel per step and an error term
		// decides when the shorter axis moves.
		int startX = run.startX, endX = run.endX, startY = run.startY, endY = run.endY;
		int yxLength = (endX - startX);
		int xyLength = (endY - startY);
		
		boolean vertical;
		int majorStart, majorEnd, minorStart, minorEnd, majorDelta, minorDelta;
		
		// Equal extents take the horizontal case; for example, (0,0) to (5,5) walks with x as the
		// major axis.
		if ((xyLength < 0 ? -xyLength : xyLength) > (yxLength < 0 ? -yxLength : yxLength)) {
			vertical = true; majorStart = startY; majorEnd = endY; minorStart = startX; minorEnd = endX; 
			majorDelta = xyLength; minorDelta = yxLength;
		} else {
			vertical = false; majorStart = startX; majorEnd = endX; minorStart = startY; minorEnd = endY;
			majorDelta = yxLength; minorDelta = xyLength;
		}
		
		int majorCurrent, majorLast, minorCurrent, minorLast;
		// Starting from the smaller major coordinate keeps the loop increasing. Both deltas are
		// recomputed from the swapped ends so their signs match the new direction.
		if (majorStart > majorEnd) { //walk the line from its end point
			majorDelta = majorStart - majorEnd;
			minorDelta = minorStart - minorEnd;
			majorCurrent = majorEnd; majorLast = majorStart;
			minorCurrent = minorEnd; minorLast = minorStart;
		} else {
			majorCurrent = majorStart; majorLast = majorEnd;
			minorCurrent = minorStart; minorLast = minorEnd;
		}
		
		int minorDirection;
		// minorDelta ends non-negative in every case and the sign moves into minorDirection, so
		// the error term only ever drops by a non-negative amount.
		if (minorLast < minorCurrent) {
			minorDelta = minorCurrent - minorLast;
			minorDirection = -1;
		} else {
			minorDirection = 1;
		}
		
		float mlength = majorDelta;
		// Starting the error at half the major length centres the minor steps. Example: major 10
		// and minor 3 advance the minor axis after the 2nd, 6th and 9th pixels, ending 3 off at
		// the last pixel.
		float error = mlength / 2.0f;
		
		int lastRow = height - 1;
		int lastCol = width - 1;
		
		//scan windows near both ends of the selected run range
		int segment = (rangeEnd - rangeStart) / 7;
		int lowStart = rangeStart - 2;
		int lowEnd = rangeStart + segment;
		int highStart = rangeEnd - segment;
		int highEnd = rangeEnd + 2;
		// A step counts as a fall when its delta is at or below the negative threshold and as a
		// rise when it is at or above the positive one; any other step leaves the state as it was.
		int fallThreshold = -ScanEngine.edgeThreshold;
		int riseThreshold = ScanEngine.edgeThreshold;
		
        if (vertical)
        {
        	int edgeCount = 0, prevState = 0, state = 0, lowestV = -1, scan = 0;
        	int lastX = 0, lastY = 0, lastV = 0;
        	
        	for (; majorCurrent <= majorLast; majorCurrent++) {
        		
        		// The major coordinate is y here; once the walk passes the image height, no
        		// further pixel can be read.
        		if (majorCurrent > height) { return; }
		   		
        		// Only interior pixels are read and counted, so scan indexes interior pixels of
        		// the line rather than raw steps, and a line that starts off the image counts from
        		// its first interior pixel.
        		if (majorCurrent > 0 && majorCurrent < lastRow && minorCurrent > 0 && minorCurrent < lastCol) {
        			
		    		int ix = minorCurrent;
		    		int iy = majorCurrent;
		    		
		    		// A fall right after a rise increments edgeCount. A rise after a fall, with
		    		// only neutral steps between, records the pixel before the rise as edge 1
		    		// while edgeCount is exactly 2. The darkest pixel in the window becomes the
		    		// anchor, and ties keep the first one met.
		    		if (scan >= lowStart && scan <= lowEnd) {
		    		    int v = pixels[stride * iy  + ix] & 0xff;
		    			int deltaA = v - lastV;
		    			
		    			if (deltaA <= fallThreshold) { if (prevState == 1) { edgeCount = edgeCount + 1; } state = 2; }
		    			else if (deltaA >= riseThreshold) {
		    				if (prevState == 2 && edgeCount == 2) { edgeX1 = lastX; edgeY1 = lastY; }
		    				state = 1; 
		    			}
		    			if (lowestV < 0 || v < lowestV) { anchorX = ix; anchorY = iy; lowestV = v; }
		    			
		    			lastX = ix; lastY = iy;
		    			// At the window's last step the state, edgeCount and minimum are cleared,
		    			// so the high window starts from lastV = 0 with its own darkest-pixel
		    			// search.
		    			if (scan == lowEnd) {
		    				edgeCount = 0; prevState = 0; state = 0;
		    				lowestV = -1; lastV = 0;
		    			} else {
		    				lastV = v;
		    				prevState = state;
		    			}
		    		}
		    		
		    		// Every rise after a fall overwrites edge 2 with the pixel before the rise, so
		    		// the last such dip in the window wins. The darkest pixel here becomes the
		    		// target.
		    		if (scan >= highStart && scan <= highEnd) {
		    		  	int v = pixels[stride * iy  + ix] & 0xff;
		    			int deltaB = v - lastV;
		    			
		    			if (deltaB <= fallThreshold) { prevState = 2; }
		    			else if (deltaB >= riseThreshold) {
		    				if (prevState == 2) { edgeX2 = lastX; edgeY2 = lastY; }
		    				prevState = 1; 
		    			} else { prevState = state; }
		    			if (lowestV < 0 || v < lowestV) { targetX = ix; targetY = iy; lowestV = v; }
		    			lastX = ix; lastY = iy;
		    			state = prevState;
		    			lastV = v;
		    		}
		    		
		    		scan = scan + 1;
        		} 
        		
        		// The error update runs on every step, inside the image or not, so the line keeps
        		// its slope across stretches off the image.
        		error = error - minorDelta;	    		
    			if (error < 0) { //new next minor pixel
        			minorCurrent = minorCurrent + minorDirection;
        			error = error + mlength;
        		}
        	}
        	
        } else {
	        
        	int edgeCount = 0, prevState = 0, state = 0, lowestV = -1, scan = 0;
        	int lastX = 0, lastY = 0, lastV = 0;
        	
	        for (; majorCurrent <= majorLast; majorCurrent++) {
        		
        		// The major coordinate is x here, and passing the width ends the walk. The windows
        		// use the same state machine as the vertical branch.
        		if (majorCurrent > width) { break; }
        			    		  
        		if (majorCurrent > 0 && majorCurrent < lastCol && minorCurrent > 0 && minorCurrent < lastRow) {
        			
		    		int bX = majorCurrent;
		    		int bY = minorCurrent;
		    		
		    		if (scan >= lowStart && scan <= lowEnd) {
			    		int v = pixels[stride * bY + bX] & 0xff;
		    			int deltaA = v - lastV;
		    			
		    			if (deltaA <= fallThreshold) { if (prevState == 1) { edgeCount = edgeCount + 1; } state = 2; }
		    			else if (deltaA >= riseThreshold) {
		    				if (prevState == 2 && edgeCount == 2) { edgeX1 = lastX; edgeY1 = lastY; }
		    				state = 1; 
		    			}
		    			if (lowestV < 0 || v < lowestV) { anchorX = bX; anchorY = bY; lowestV = v; }
		    			
		    			lastX = bX; lastY = bY;
		    			if (scan == lowEnd) {
		    				lastV = 0; state = 0; prevState = 0;
		    				edgeCount = 0; lowestV = -1;
		    			} else {
		    				lastV = v;
		    				prevState = state;
		    			}
		    		}
		    		
		    		if (scan >= highStart && scan <= highEnd) {
			    		int v = pixels[stride * bY + bX] & 0xff;
		    		  	int deltaB = v - lastV;
		    		
		    			if (deltaB <= fallThreshold) { prevState = 2; }
		    			else if (deltaB >= riseThreshold) { if (prevState == 2) { edgeX2 = lastX; edgeY2 = lastY; } prevState = 1; } 
		    			else { prevState = state; }
		    			if (lowestV < 0 || v < lowestV) { targetX = bX; targetY = bY; lowestV = v; }
		    			lastX = bX; lastY = bY;
		    			state = prevState;
		    			lastV = v;
		    		}
		    		
		    		scan = scan + 1;
        		} 
        		
        		error = error - minorDelta;
				
    			if (error < 0) { //new next minor pixel
        			minorCurrent = minorCurrent + minorDirection;
        			error = error + mlength;
        		}
	        }
        } 
    	
    }

    /**
     * Traces from anchor and target across the run to get four end points, then lengthens each
     * traced side and pushes the two sides apart. Passing vertical = true inverts the axis choice;
     * trackLabeled uses that as a second try when the first leaves failed false.
     */
    private void adjustEnds(boolean vertical)
    {
    	int xSize = targetX - anchorX, ySize = targetY - anchorY;
    	if (xSize < 0) { xSize = -xSize; } if (ySize < 0) { ySize = -ySize; }
    	
    	// Each trace overwrites failed, so a full pass leaves it as the last trace set it. Every
    	// zero-length guard below returns with failed false and the corners only partly adjusted.
    	failed = true; radiusA = 0; radiusB = 0; int vertical2 = 0; 
    	// vertical2 = 1 traces up and down; with vertical false, that happens when anchor and
    	// target are further apart in x than in y. Example: anchor (10,50) and target (110,60)
    	// give xSize 100 and ySize 10, so the code traces up and down with radiusA 14 and radiusB
    	// 20.
    	if (xSize > ySize) { vertical2 = 1; } else { vertical2 = 0; }
    	if (vertical == true) { vertical2 = vertical2 == 1 ? 0 : 1; }
    	
    	if (vertical2 == 1) {
    		
    		radiusA = xSize / 7;
    		radiusB = xSize / 5;
    		
    		// traceUp sets stableX and stableY only when its first step uses the two-pixel
    		// fallback, so they are reset to true before each traceUp to start from a known value.
    		stableX = true; stableY = true;
    		Dimensions p1 = traceUp(anchorX, anchorY);
    		x1 = p1.width; y1 = p1.height;
    		
    		Dimensions p2 = traceDown(anchorX, anchorY);
    		x2 = p2.width; y2 = p2.height;
    		
    		stableX = true; stableY = true;
    		Dimensions p3 = traceUp(targetX, targetY);
    		x3 = p3.width; y3 = p3.height;
    		
    		Dimensions p4 = traceDown(targetX, targetY);
    		x4 = p4.width; y4 = p4.height;
    	
    		// Lengthens side 1-2 by radiusA at each end along its own direction. actualRadiusY
    		// comes from a square root and is never negative, so y1 always moves up and y2 down
    		// whatever the slope. Example: radiusA 10 and side (100,50)-(100,130) give offsets 0
    		// and 10, so y1 = 40 and y2 = 140.
    		int actualRadiusX = 0; int actualRadiusY = 0;
    		float bX = x2 - x1;
    		float bY = y2 - y1;
    		float bL = (float)Math.sqrt((bX*bX) + (bY*bY));
    		
    		if (bL == 0) { failed = false; return; } 
    		
    		actualRadiusX = ((int)(radiusA * bX / bL));
    		actualRadiusY = ((int)Math.sqrt((radiusA*radiusA) - (actualRadiusX*actualRadiusX)));
    		
    		x1 = x1 - actualRadiusX; x2 = x2 + actualRadiusX;
    		y1 = y1 - actualRadiusY; y2 = y2 + actualRadiusY;
    		
    		float b2X = x4 - x3;
    		float b2Y = y4 - y3;
    		float b2L = (float)Math.sqrt((b2X*b2X) + (b2Y*b2Y));
    		
    		if (b2L == 0) { failed = false; return; }
    		
    		actualRadiusX = ((int)(radiusA * b2X / b2L));
    		actualRadiusY = ((int)Math.sqrt((radiusA*radiusA) - (actualRadiusX*actualRadiusX)));
    		
    		x3 = x3 - actualRadiusX; x4 = x4 + actualRadiusX;
    		y3 = y3 - actualRadiusY; y4 = y4 + actualRadiusY;
            
            //widen along the direction between the two traced edges
            
    		float b3X = x3 - x1;
    		float b3Y = y3 - y1;
    		float b3L = (float)Math.sqrt((b3X*b3X) + (b3Y*b3Y));
    		
    		if (b3L == 0) { failed = false; return; }
    		
    		// Pushes corners 1 and 3 apart by radiusB, with the components of the 1-to-3 direction
    		// swapped. For a horizontal 1-to-3 direction, b3Y = 0, so x1 moves left and x3 moves
    		// right by radiusB.
    		actualRadiusX = ((int)(radiusB * b3Y / b3L));
    		actualRadiusY = ((int)Math.sqrt((radiusB*radiusB) - (actualRadiusX*actualRadiusX)));
    		
    		x1 = x1 - actualRadiusY; x3 = x3 + actualRadiusY;
    		y1 = y1 - actualRadiusX; y3 = y3 + actualRadiusX;
    		
    		
    		// Applies the same push to corners 2 and 4, using the 2-to-4 direction.
    		float b4X = x4 - x2;
    		float b4Y = y4 - y2;
    		float b4L = (float)Math.sqrt((b4X*b4X) + (b4Y*b4Y));
    		
    		if (b4L == 0) { failed = false; return; } 
    		
    		actualRadiusX = ((int)(radiusB * b4Y / b4L));
    		actualRadiusY = ((int)Math.sqrt((radiusB*radiusB) - (actualRadiusX*actualRadiusX)));
    		
    		x2 = x2 - actualRadiusY; x4 = x4 + actualRadiusY;
    		y2 = y2 - actualRadiusX; y4 = y4 + actualRadiusX;
    		
    		
    	} else {
    		
    		// Here the sides are traced left and right and run across the column direction.
    		int actualRadiusX = 0; int actualRadiusY = 0;
    		float bX = 0, bY = 0; float bL = 0;
    		radiusA = ySize / 7;
    		radiusB = ySize / 5;
    	
    		Dimensions p1 = traceLeft(anchorX, anchorY);
    		x1 = p1.width; y1 = p1.height;
    		
    		Dimensions p2 = traceRight(anchorX, anchorY);
    		x2 = p2.width; y2 = p2.height;
    		
    		Dimensions p3 = traceLeft(targetX, targetY);
    		x3 = p3.width; y3 = p3.height;
    		
    		Dimensions p4 = traceRight(targetX, targetY);
    		x4 = p4.width; y4 = p4.height;
    		
    		bX = x2 - x1;
    		bY = y2 - y1;
    		bL = (float)Math.sqrt((bX*bX) + (bY*bY));
    		
    		if (bL == 0) { failed = false; return; }
    		
    		// For a horizontal side bY = 0, so actualRadiusX = 0 and actualRadiusY = radiusA; x1
    		// moves left and x2 moves right by radiusA.
    		actualRadiusX = ((int)(radiusA * bY / bL));
    		actualRadiusY = ((int)Math.sqrt((radiusA*radiusA) - (actualRadiusX*actualRadiusX)));
    		
            x1 = x1 - actualRadiusY; x2 = x2 + actualRadiusY;
    		y1 = y1 - actualRadiusX; y2 = y2 + actualRadiusX;
    		
    		//keep the direction,but use same length
    		float b2X = x4 - x3;
    		float b2Y = y4 - y3;
    		float b2L = (float)Math.sqrt((b2X*b2X) + (b2Y*b2Y));
    		
    		if (b2L == 0) { failed = false; return; } 
    		
    		actualRadiusX = ((int)(radiusA * b2Y / b2L));
    		actualRadiusY = ((int)Math.sqrt((radiusA*radiusA) - (actualRadiusX*actualRadiusX)));
    		
            x3 = x3 - actualRadiusY;x4 = x4 + actualRadiusY;
            y3 = y3 - actualRadiusX; y4 = y4 + actualRadiusX;
            
            //widen along the direction between the two traced edges
            
            float b3X = x3 - x1;
    		float b3Y = y3 - y1;
    		float b3L = (float)Math.sqrt((b3X*b3X) + (b3Y*b3Y));
    		
    		if (b3L == 0) { failed = false; return; } 
    		
    		// This push uses the 1-to-3 direction without swapping: for a vertical direction, b3X
    		// = 0, so y1 moves up and y3 moves down by radiusB.
    		actualRadiusX = ((int)(radiusB * b3X / b3L));
    		actualRadiusY = ((int)Math.sqrt((radiusB*radiusB) - (actualRadiusX*actualRadiusX)));
    		
    		x1 = x1 - actualRadiusX; x3 = x3 + actualRadiusX;
    		y1 = y1 - actualRadiusY; y3 = y3 + actualRadiusY;
    		
    		float b4X = x4 - x2;
    		float b4Y = y4 - y2;
    		float b4L = (float)Math.sqrt((b4X*b4X) + (b4Y*b4Y));
    		
    		if (b4L == 0) { failed = false; return; }
    		
    		// Applies the same push to corners 2 and 4 along the 2-to-4 direction.
    		actualRadiusX = ((int)(radiusB * b4X / b4L));
    		actualRadiusY = ((int)Math.sqrt((radiusB*radiusB) - (actualRadiusX*actualRadiusX)));
    		x2 = x2 - actualRadiusX; x4 = x4 + actualRadiusX;
    		y2 = y2 - actualRadiusY; y4 = y4 + actualRadiusY;
    		
    	}
    	
    }
    
    /**
     * Downward counterpart of traceUp, one row per normal step, with the same tie rules and
     * fallbacks but without the sideTolerance drift bound, so only the tolerance for each step
     * limits the walk.
     */
    private Dimensions traceDown(int xC, int yC)  //following edge on moving down
    {
    	failed = false;
    	
    	int prevValue = pixels[stride * yC + xC] & 0xff;
    	int lastRow = height - 1;
    	boolean recheckX = false, recheckY = false;
    	int nextX = 0, nextY = 0, nextValue = 0;
    	int ax = xC, uy = yC;
    	
    	// Stops at the last row, or when the next index would reach pixelsLength.
    	while (uy < lastRow)
    	{
    		int rowY = uy + 1;
    		int from = stride * rowY + ax;
    		if (from >= pixelsLength) { break; }
    		
    		int leftValue = (ax > 0)     ? (pixels[from - 1] & 0xff) : -1;
    		int rightValue = (ax < width - 1)  ? (pixels[from + 1] & 0xff) : -1;
    		int bottomValue = pixels[from] & 0xff;
    		
    		int once = 0;
    		// deltaB holds the chosen signed delta; a later candidate must be strictly smaller to
    		// replace it, as in traceUp.
    		int deltaB = -1;
    		int candidateValue = nextValue;
    		
    		if (leftValue >= 0) {
    			int deltaA = leftValue - prevValue;
    			if (deltaA <= upperTolerance && deltaA >= lowerTolerance) {
    				once = 1;
    				deltaB = deltaA;
    				nextX = ax - 1;
    				nextY = rowY;
    				candidateValue = leftValue;
    			}
    		}
    		
    		if (rightValue >= 0) {
    			int deltaA = rightValue - prevValue;
    			if (deltaA <= upperTolerance && deltaA >= lowerTolerance && (once == 0 || deltaA < deltaB)) {
    				once = 1;
    				deltaB = deltaA;
    				nextX = ax + 1;
    				nextY = rowY;
    				candidateValue = rightValue;
    			}
    		}
    		
    		int deltaDown  = bottomValue - prevValue;	
    		
    		if (deltaDown <= upperTolerance && deltaDown >= lowerTolerance && (once == 0 || deltaDown < deltaB)) {
    			once = 1;
    			deltaB = deltaDown;
    			nextX = ax;
    			nextY = rowY;
    			candidateValue = bottomValue;
    		}
    		
    		//note that recheckX / recheckY are NOT triggered if deltaA is normal
    		if (once == 0) {
    			// On the first step only, the row below is probed two pixels out, and a hit sets
    			// one recheck flag.
    			if (uy == yC) {
    				//first step: try two pixels to each side
	        		int farLeft = (ax > 1)     ? (pixels[from - 2] & 0xff) : -1;
	        	    int farRight = (ax < width - 2) ? (pixels[from + 2] & 0xff) : -1;
	        		
	        	    if (farLeft >= 0) {
	        	    	int deltaA = farLeft - prevValue;
	        	    	if (deltaA <= upperTolerance && deltaA >= lowerTolerance && (once == 0 || deltaA < deltaB)) {
	        	    		once = 1;
	        	    		deltaB = deltaA;
	        	    		nextX = ax - 2;
	        	    		nextY = rowY;
	        	    		candidateValue = farLeft;
	        	    		recheckX = true; recheckY = false;
	        	    	}
	        	    }
	        	
	        	    if (farRight >= 0) {
	        	    	int deltaA = farRight - prevValue;
	        	    	if (deltaA <= upperTolerance && deltaA >= lowerTolerance && (once == 0 || deltaA < deltaB)) {
	        	    		once = 1;
	        	    		nextX = ax + 2;
	        	    		nextY = rowY;
	        	    		candidateValue = farRight;
	        	    		recheckX = false; recheckY = true;
	        	    	}
	        	    }
    			} else 
    			if ((recheckX || recheckY)) {
    				//step sideways on the current row
    				int sideLeft = (ax > 0 && recheckX)     ? (pixels[from - 1 - stride] & 0xff) : -1;
	        	    int sideRight = (ax < width - 1 && stableY) ? (pixels[from + 1 - stride] & 0xff) : -1;
	        		
	        	    // from - stride is the current row, so sideways probes keep uy. The right
	        	    // probe here is gated by the field stableY, which the preceding traceUp may
	        	    // have set, so these two traces depend on their call order.
	        	    if (sideLeft >= 0) {
	        	    	int deltaA = sideLeft - prevValue;
	        	    	if (deltaA <= upperTolerance && deltaA >= lowerTolerance && (once == 0 || deltaA < deltaB)) {
	        	    		once = 1;
	        	    		deltaB = deltaA;
	        	    		nextX = ax - 1;
	        	    		nextY = uy;
	        	    		candidateValue = sideLeft;
	        	    		recheckY = false;
	        	    	}
	        	    }
	        	
	        	    if (sideRight >= 0) {
	        	    	int deltaA = sideRight - prevValue;
	        	    	if (deltaA <= upperTolerance && deltaA >= lowerTolerance && (once == 0 || deltaA < deltaB)) {
	        	    		once = 1;
	        	    		nextX = ax + 1;
	        	    		nextY = uy;
	        	    		candidateValue = sideRight;
	        	    		recheckX = false; recheckY = true;
	        	    	}
	        	    }
    			}
    			
    			// Nothing fits: the walk ends on a brightness break with failed set.
    			if (once == 0) {
    				failed = true;
    				break;
    			} 
    			
    			if (uy == yC) {
    				stableX = recheckX;
    				stableY = recheckY;
    			}
    		} else {
    			recheckX = true; recheckY = true;
    		}
    		
    		nextValue = candidateValue;
    		// uy takes nextY, which equals uy after a sideways step.
    		ax = nextX; uy = nextY; prevValue = nextValue;
    		
    	}
    	
    	scratch.width = ax;
        scratch.height = uy;
        
        return scratch;
    }
    
    /**
     * Walks the run's line exactly as scanLine does, but records only the darkest interior pixel
     * of the low window as anchor and of the high window as target, with no edge test. Ties keep
     * the first pixel met because the comparison is strict.
     */
    private void findMinPoints(ScanRunTracker run)
    {
		int startX = run.startX, endX = run.endX, startY = run.startY, endY = run.endY;
		int yxLength = (endX - startX);
		int xyLength = (endY - startY);
		int scan = 0;
		
		boolean vertical;
		int majorStart, majorEnd, minorStart, minorEnd, majorDelta, minorDelta;
		
		if ((xyLength < 0 ? -xyLength : xyLength) > (yxLength < 0 ? -yxLength : yxLength)) {
			vertical = true; majorStart = startY; majorEnd = endY; minorStart = startX; minorEnd = endX; 
			majorDelta = xyLength; minorDelta = yxLength;
		} else {
			vertical = false; majorStart = startX; majorEnd = endX; minorStart = startY; minorEnd = endY;
			majorDelta = yxLength; minorDelta = xyLength;
		}
		
		int majorCurrent, majorLast, minorCurrent, minorLast;
		if (majorStart > majorEnd) { //walk the line from its end point
			majorDelta = majorStart - majorEnd;
			minorDelta = minorStart - minorEnd;
			majorCurrent = majorEnd; majorLast = majorStart;
			minorCurrent = minorEnd; minorLast = minorStart;
		} else {
			majorCurrent = majorStart; majorLast = majorEnd;
			minorCurrent = minorStart; minorLast = minorEnd;
		}
		
		int minorDirection;
		if (minorLast < minorCurrent) {
			minorDelta = minorCurrent - minorLast;
			minorDirection = -1;
		} else {
			minorDirection = 1;
		}
		
		float mlength = majorDelta;
		float error = mlength / 2.0f;
		
		int lastRow = height - 1;
		int lastCol = width - 1;
		
		//darkest pixel near each end of the selected run range
		int segment = (rangeEnd - rangeStart) / 7;
		int lowStart = rangeStart - 2;
		int lowEnd = rangeStart + segment;
		int highStart = rangeEnd - segment;
		int highEnd = rangeEnd + 2;
        
        if (vertical)
        {
	        int lowestV = -1;
        	for (; majorCurrent <= majorLast; majorCurrent++) {
        		
        		if (majorCurrent > height) { return; }
    			
		   		if (majorCurrent > 0 && majorCurrent < lastRow && minorCurrent > 0 && minorCurrent < lastCol) {
        			
		    		int ix = minorCurrent;
		    		int iy = majorCurrent;
		    		
		    		if (scan >= lowStart && scan <= lowEnd) {
		    		    int v = pixels[stride * iy  + ix] & 0xff;
		    			if (lowestV < 0 || v < lowestV) { anchorX = ix; anchorY = iy; lowestV = v; }
		    			
		    			// Resetting lowestV at the low window's end gives the high window its own
		    			// minimum instead of comparing with the anchor's value.
		    			if (scan == lowEnd) { lowestV = -1; } 
		    		}
		    		
		    		if (scan >= highStart && scan <= highEnd) {
		    		  	int v = pixels[stride * iy  + ix] & 0xff;
		    			if (lowestV < 0 || v < lowestV) { targetX = ix; targetY = iy; lowestV = v; }
		    		}
		    		
		    		scan = scan + 1;
        		} 
        		
        		error = error - minorDelta;	    		
    			if (error < 0) { //new next minor pixel
        			minorCurrent = minorCurrent + minorDirection;
        			error = error + mlength;
        		}
        	}
        	
        } else {
	        
	        int lowestV = -1;
	        // The width bound sits in the loop condition here, so passing the width ends the walk
	        // just as the break does in scanLine.
	        for (; majorCurrent <= majorLast && majorCurrent <= width; majorCurrent++) {
    			
		   		if (majorCurrent > 0 && majorCurrent < lastCol && minorCurrent > 0 && minorCurrent < lastRow) {
		    		
		    		int bX = majorCurrent;
		    		int bY = minorCurrent;
		    		
		    		if (scan >= lowStart && scan <= lowEnd) {
			    		int v = pixels[stride * bY + bX] & 0xff;
		    			if (lowestV < 0 || v < lowestV) { anchorX = bX; anchorY = bY; lowestV = v; }
		    			
		    			if (scan == lowEnd) { lowestV = -1; } 
		    		}
		    										    		
		    		if (scan >= highStart && scan <= highEnd) {    	
			    		int v = pixels[stride * bY + bX] & 0xff;
		    			if (lowestV < 0 || v < lowestV) { targetX = bX; targetY = bY; lowestV = v; }
		    		}
		    		
		    		scan = scan + 1;
        		} 
        		
        		error = error - minorDelta;
				
    			if (error < 0) { //new next minor pixel
        			minorCurrent = minorCurrent + minorDirection;
        			error = error + mlength;
        		}
	        }
        } 
    	
    }

    
    /**
     * rangeStart is the sum of runSegments[h].width before startRun, and rangeEnd is the sum up
     * to endRun, exclusive. Example: widths 4, 6, 5, 3 with startRun 1 and endRun 3 give 4 and
     * 15. endRun must not exceed the array length.
     */
    private void computeRange(ScanRunTracker run, int startRun, int endRun)
    {
    	// The sum carries on from rangeStart, so rangeEnd includes the widths before startRun.
    	int rS = 0;
    	for (int h = 0; h < startRun; h++) { rS = rS + run.runSegments[h].width; }
    	rangeStart = rS;
    	for (int h = startRun; h < endRun; h++) { rS = rS + run.runSegments[h].width; }
    	rangeEnd = rS;
    }
    
    /**
     * Follows pixels of similar brightness leftward from (xC, yC), one column per normal step,
     * weighing the up-left, down-left and left pixels with the same tolerance, tie and drift rules
     * as traceUp.
     */
    private Dimensions traceLeft(int xC, int yC)  //following edge on moving left
    {
    	failed = false;
    	
    	int valueStart = pixels[stride * yC + xC] & 0xff;
    	int lastRow = height - 1;
    	int prevValue = valueStart;
    	boolean allowRecheck = true;
    	int nextX = 0, nextY = 0, nextValue = 0;
    	int ax = xC, uy = yC;
    	
    	// Stops at column 1. The check on from ends the walk on the top row, whose indices fall in
    	// the first stride bytes.
    	while (ax > 1)
    	{
    		int colX = ax - 1;
    		int from = stride * uy + colX;
    		if (from < stride) { break; }
    		
    		int aboveValue = (uy > 0)     ? (pixels[from - stride] & 0xff) : -1;
    		int belowValue = (uy < lastRow)  ? (pixels[stride + from] & 0xff) : -1;
    		int sameValue = pixels[from] & 0xff;
    		
    		int once = 0;
    		int deltaA = -1;
    		int candidateValue = nextValue;
    		
    		if (aboveValue >= 0) {
    			int delta = aboveValue - prevValue;
    			if (delta <= upperTolerance && delta >= lowerTolerance) {
    				int sideDelta = aboveValue - valueStart; if (sideDelta < 0) { sideDelta = -sideDelta; }
    				if (sideDelta < sideTolerance) {
    					once = 1;
    					deltaA = delta;
    					nextX = colX;
    					nextY = uy - 1;
    					candidateValue = aboveValue;
    				}
    			}
    		}
    	
    		if (belowValue >= 0) {
    			int delta = belowValue - prevValue;
    			if (delta <= upperTolerance && delta >= lowerTolerance && (once == 0 || delta < deltaA)) {
    				int sideDelta = belowValue - valueStart; if (sideDelta < 0) { sideDelta = -sideDelta; }
    				if (sideDelta < sideTolerance) {
    					once = 1;
    					deltaA = delta;
    					nextX = colX;
    					nextY = uy + 1;
    					candidateValue = belowValue;
    				}
    			}
    		}
    		
    		int deltaSame = sameValue - prevValue;	
    		
    		if (deltaSame <= upperTolerance && deltaSame >= lowerTolerance && (once == 0 || deltaSame < deltaA)) {
    			int sideDelta = sameValue - valueStart; if (sideDelta < 0) { sideDelta = -sideDelta; }
    			if (sideDelta < sideTolerance) {
    				once = 1;
    				deltaA = deltaSame;
    				nextX = colX;
    				nextY = uy;
    				candidateValue = sameValue;
    			}
    		}
    		
    		if (once == 0) {
    			// When no leftward step fits, one vertical move in the current column is tried.
    			// allowRecheck then blocks a second one until a normal leftward step succeeds, so
    			// the walk cannot climb a column indefinitely.
    			if (allowRecheck) {
    				//step vertically in the current column
	        		int aboveHere = (uy > 0)     ? (pixels[from - stride + 1] & 0xff) : -1;
	        	    int belowHere = (uy < lastRow)  ? (pixels[from + stride + 1] & 0xff) : -1;
	        	    
	        	    if (aboveHere >= 0) {
	        	    	int delta = aboveHere - prevValue;
	        	    	if (delta <= upperTolerance && delta >= lowerTolerance && (once == 0 || delta < deltaA)) {
	        	    		int sideDelta = aboveHere - valueStart; if (sideDelta < 0) { sideDelta = -sideDelta; }
	        	    		if (sideDelta < sideTolerance) {
	        	    			once = 1;
	        	    			deltaA = delta;
	        	    			// nextX = ax keeps the column, so the next pass tries leftward
	        	    			// again from the new row.
	        	    			nextX = ax;
	        	    			nextY = uy - 1;
	        	    			candidateValue = aboveHere;
	        	    		}
	        	    	}
	        	    }
	        	    
	        	    if (belowHere >= 0) {
	        	    	int delta = belowHere - prevValue;
	        	    	if (delta <= upperTolerance && delta >= lowerTolerance && (once == 0 || delta < deltaA)) {
	        	    		int sideDelta = belowHere - valueStart; if (sideDelta < 0) { sideDelta = -sideDelta; }
	        	    		if (sideDelta < sideTolerance) {
	        	    			once = 1;
	        	    			nextX = ax;
	        	    			nextY = uy + 1;
	        	    			candidateValue = belowHere;
	        	    		}
	        	    	}
	        	    }
	        	    allowRecheck = false;
    			}
    			
    			if (once == 0) {
    				failed = true;
    				break;
    			}
    		} else {
    			allowRecheck = true;
    		}
    		
    		nextValue = candidateValue;
    		ax = nextX; uy = nextY; prevValue = nextValue;
    		
    	}
    	
    	scratch.width = ax;
        scratch.height = uy;
        
        return scratch;
    }

    /**
     * Rightward counterpart of traceLeft, without the sideTolerance drift bound; it stops at the
     * last column or when the index reaches pixelsLength.
     */
    private Dimensions traceRight(int xC, int yC) //following edge on moving right
    {
    	failed = false;
    	
    	int prevValue = pixels[stride * yC + xC] & 0xff;
    	int lastRow = height - 1;
    	int lastCol = width - 1;
    	boolean allowRecheck = true;
    	int nextX = 0, nextY = 0, nextValue = 0;
    	int ax = xC, uy = yC;
    	
    	while (ax < lastCol)
    	{
    		int colX = ax + 1;
    		int from = stride * uy + colX;
    		if (from >= pixelsLength) { break; }
    		
    		int aboveValue = (uy > 0)     ? (pixels[from - stride] & 0xff) : -1;
    		int belowValue = (uy < lastRow)  ? (pixels[stride + from] & 0xff) : -1;
    		int sameValue = pixels[from] & 0xff;
    		
    		int once = 0;
    		int deltaA = -1;
    		int candidateValue = nextValue;
    		
    		if (aboveValue >= 0) {
    			int delta = aboveValue - prevValue;
    			if (delta <= upperTolerance && delta >= lowerTolerance) {
    				once = 1;
    				deltaA = delta;
    				nextX = colX;
    				nextY = uy - 1;
    				candidateValue = aboveValue;
    			}
    		}
    	
    		if (belowValue >= 0) {
    			int delta = belowValue - prevValue;
    			if (delta <= upperTolerance && delta >= lowerTolerance && (once == 0 || delta < deltaA)) {
    				once = 1;
    				deltaA = delta;
    				nextX = colX;
    				nextY = uy + 1;
    				candidateValue = belowValue;
    			}
    		}
    		
    		int deltaSame = sameValue - prevValue;	
    		
    		if (deltaSame <= upperTolerance && deltaSame >= lowerTolerance && (once == 0 || deltaSame < deltaA)) {
    			once = 1;
    			deltaA = deltaSame;
    			nextX = colX;
    			nextY = uy;
    			candidateValue = sameValue;
    		}
    		
    		if (once == 0) {
    			if (allowRecheck) {
    				//step vertically in the current column
	        		int aboveHere = (uy > 0)     ? (pixels[from - 1 - stride] & 0xff) : -1;
	        	    int belowHere = (uy < lastRow)  ? (pixels[from - 1 + stride] & 0xff) : -1;
	        		
	        	    if (aboveHere >= 0) {
	        	    	int delta = aboveHere - prevValue;
	        	    	if (delta <= upperTolerance && delta >= lowerTolerance && (once == 0 || delta < deltaA)) {
	        	    		once = 1;
	        	    		deltaA = delta;
	        	    		nextX = ax;
	        	    		nextY = uy - 1;
	        	    		candidateValue = aboveHere;
	        	    	}
	        	    }
	        	
	        	    if (belowHere >= 0) {
	        	    	int delta = belowHere - prevValue;
	        	    	if (delta <= upperTolerance && delta >= lowerTolerance && (once == 0 || delta < deltaA)) {
	        	    		once = 1;
	        	    		nextX = ax;
	        	    		nextY = uy + 1;
	        	    		candidateValue = belowHere;
	        	    	}
	        	    }
    			}
    			
    			if (once == 0) {
    				failed = true;
    				break;
    			} 
    			// allowRecheck is cleared only after a vertical move that succeeded, because a
    			// failed one has already left the loop.
    			allowRecheck = false;
    		} else {
    			allowRecheck = true;
    		}
    		
    		nextValue = candidateValue;
    		ax = nextX; uy = nextY; prevValue = nextValue;
    		
    	}
    	
    	scratch.width = ax;
        scratch.height = uy;
        
        return scratch;
    }
    
    /**
     * Meant to run once per frame. framesLeft stops at -1, and while it is 0 or below, failed is
     * cleared on every call. Example: after trackLabeled sets 30, the 30th tick brings it to 0 and
     * clears failed.
     */
    public void tick() {
    	
    	if (framesLeft >= 0) { framesLeft = (framesLeft - 1); }
    	if (framesLeft <= 0) { failed = false; }
    }
    
    /**
     * Seeds corners from the darkest pixels near both ends of the run range, traces them with
     * adjustEnds(false), then repairs a shape whose two traced sides differ greatly in length. It
     * returns with no change for negative or empty run indices or a null run.
     */
    void refineCorners(ScanRunTracker run, int startRun, int endRun)
    {
    	if (startRun < 0) { return; }
    	if (endRun < 0)   { return; }
    	if (endRun <= startRun) { return; }
    	if (run == null) { return; }
    	
        computeRange(run, startRun, endRun);
    	findMinPoints(run);
    	
    	adjustEnds(false);
    	
    	// xms and yms are the squared lengths of sides 1-2 and 3-4, and mp is their ratio folded
    	// to at most 1.
    	float xl1 = x1 - x2; if (xl1 < 0) { xl1 = -xl1; }
    	float yl1 = y1 - y2; if (yl1 < 0) { yl1 = -yl1; }
    	float xl2 = x3 - x4; if (xl2 < 0) { xl2 = -xl2; }
    	float yl2 = y3 - y4; if (yl2 < 0) { yl2 = -yl2; }
    	float xms = (xl1 * xl1) + (yl1 * yl1);
    	float yms = (xl2 * xl2) + (yl2 * yl2);
    	
    	float mp = xms / yms;
    	if (mp > 1) { mp = 1 / mp; }
    	
    	// mp compares squared lengths, so 0.5 means the shorter side is below about 0.71 of the
    	// longer one; for example, sides 10 and 20 give 100 / 400 = 0.25.
    	if (mp < .5) //the two traced sides differ too much in length
    	{
    		float ylA = (float)Math.sqrt(xms); float ylB = (float)Math.sqrt(yms);
    			
    		float xLen = targetX - anchorX; 
    		float yLen = targetY - anchorY;
    	    float totalLen = (float)Math.sqrt(xLen*xLen + yLen*yLen);
    	    
    	    float total70 = 0.7f * totalLen;
    	    
    	    // When ylA is the shorter side, the sides count as fine if ylB is at least 70% of the
    	    // anchor–target distance. Otherwise they count as fine if ylA is at most 70% of it.
    	    // Either way failed is cleared and no rebuild happens. transform marks side 3-4 as the
    	    // short one.
    	    if (ylA < ylB ? !(ylB < total70) : !(ylA > total70)) {
    	    	failed = false;
    	    }
    	    boolean transform = !(ylA < ylB);
    	    
    		if (failed) {
    			
    			//rebuild the short side from the long one, shifted past the anchor-target distance
    			float halfX = radiusB * xLen / totalLen;
    			float halfY = radiusB * yLen / totalLen;
    			
    			xLen = xLen + halfX * 2;
    			yLen = yLen + halfY * 2;
    			
    			// The longer side is kept and the other is copied from it with the lengthened
    			// shift, forward from 1-2 or backward from 3-4.
    			if (transform) {
    				x3 = x1 + (int)xLen; y3 = y1 + (int)yLen;
    				x4 = x2 + (int)xLen; y4 = y2 + (int)yLen;
    			} else {
    				x1 = x3 - (int)xLen; y1 = y3 - (int)yLen;	
    				x2 = x4 - (int)xLen; y2 = y4 - (int)yLen;
    			}
    		}
    	}
  }
    
  /**
   * Entry point for each frame: seeds from the edge points scanLine finds in the run range, traces
   * corners, and then keeps, projects or moves corners depending on side lengths and on whether
   * the label repeats. The corner fields and failed are its result.
   */
  void trackLabeled(ScanRunTracker run, int startRun, int endRun, String label) {
	  
	// Each call restarts the 30-frame countdown that tick uses.
	framesLeft = 30;
  	
	// Labels match only when both are non-null and equal, so a null label never counts as a repeat
	// and always resets the corners.
	boolean sameAsLast = lastLabel != null && label != null && lastLabel.compareTo(label) == 0;
	lastLabel = label;
	
	// A new label drops the previous corners, ratio, color and label, so nothing is carried over
	// from another label.
	if (sameAsLast == false) {
		lastRatio = 0;
		previousFailed = false;
		failed = false;
		color = 0x22ffffff;
		this.label = null;
		x1 = 0; y1 = 0; x2 = 0; y2 = 0; x3 = 0; y3 = 0; x4 = 0; y4 = 0;
	}
  		
  	// The reset above takes effect even when these guards return.
  	if (startRun < 0) { return; }
  	if (endRun < 0) { return; }
  	if (endRun <= startRun) { return; }
  	if (run == null) { return; }

  	// The previous corners are saved before tracing overwrites the fields, so they can be restored
  	// or moved later.
  	int px1 = x1, py1 = y1, px2 = x2, py2 = y2;
  	int px3 = x3, py3 = y3, px4 = x4, py4 = y4;
    
    computeRange(run, startRun, endRun);
	
	scanLine(run);
	
	// The seeds come from the edge points, not from the darkest pixels.
	anchorX = edgeX1; anchorY = edgeY1;
	targetX = edgeX2; targetY = edgeY2;
	
   	// If the first axis choice ends with failed false, the opposite axis is tried.
   	adjustEnds(false);
   	if (!failed) {
   		adjustEnds(true);
   	}
    	
   	// Neither axis gave a result. With a repeated label, the previous corners are restored and
   	// reported with failed true; otherwise the traced corners stay as they are, with failed false.
   	if (!failed) {
    	if (sameAsLast) { 
       		x1 = px1; y1 = py1; x2 = px2; y2 = py2; x3 = px3; y3 = py3; x4 = px4; y4 = py4;
       		failed = true;
    	}
   		return; 
   	}
    	
   	//cross lines forming end points is also best possible point!
    	
   	float oX2 = x1 - x2;
   	float oY2 = y1 - y2; if (oX2 < 0) { oX2 = -oX2; } if (oY2 < 0) { oY2 = -oY2; }
   	
   	float mXa = x3 - x4;
   	float mYa = y3 - y4; if (mXa < 0) { mXa = -mXa; } if (mYa < 0) { mYa = -mYa; }
    	
   	// sideLen1 and sideLen2 are the lengths of sides 1-2 and 3-4, hypot is the anchor-target
   	// distance and c is its square.
   	float realSize = oX2 * oX2 + oY2 * oY2;
   	float realSize2 = mXa * mXa + mYa * mYa;
   	float sideLen1 = (float)Math.sqrt(realSize);
   	float sideLen2 = (float)Math.sqrt(realSize2);
    	
    float xt = targetX - anchorX; float yt = targetY - anchorY;
   	float c = yt * yt + xt * xt;
   	float hypot = (float)Math.sqrt(c);
   	float hypot90 = 0.9f * hypot;
    	
   	boolean useFirstSide;
   	if (sideLen1 < sideLen2) { 
   		if (sideLen2 > hypot) {
   			failed = false;
   			useFirstSide = true;
   		} else {
   			useFirstSide = !(sideLen2 < hypot90);
   		}
   	} else { 
   		if (sideLen1 > hypot) { failed = false; } 
   		useFirstSide = true;
   	}
    	
   	if (failed) {
    	
   		if (useFirstSide) {
   			//project the second side onto the line of the first
   			intersectLines(x3,y3, x1,y1, x2,y2);
   			// intersectLines is called for corner 3 and then corner 4, and each call overwrites
   			// intersectX and intersectY, so they are copied right away.
   			int bestX3 = intersectX, bestY3 = intersectY;
   			
   			// Each offset is the perpendicular vector from a foot back to its corner; the larger
   			// of the two becomes the shift for the rebuilt opposite side.
   			float dX3 = x3 - bestX3;
   			float dY3 = y3 - bestY3;
   			float dist3 = dX3 * dX3 + dY3 * dY3;
    		
   			intersectLines(x4,y4, x1,y1, x2,y2);
   			int bestX4 = intersectX, bestY4 = intersectY;
        	
   			float offsetX = x4 - bestX4;
   			float offsetY = y4 - bestY4;
   			float dist4 = offsetX * offsetX + offsetY * offsetY;
	    		
   			if (dist4 < dist3) { //keep the larger offset
   				offsetX = dX3;
   				offsetY = dY3;
   			}
        	
   			// The new side 1-2 runs from the smallest to the largest of x1, x2 and both feet, by x
   			// when the side is wider than tall and by y otherwise, so it covers every projected
   			// corner.
   			int minX = x1, minY = y1, maxX = x2, maxY = y2;
        	
   			if (oX2 > oY2) { //wider than tall: order by x
   				if (x2 < minX) { minX = x2; minY = y2; }
   				if (bestX3 < minX) { minX = bestX3; minY = bestY3; } 
   				if (bestX4 < minX) { minX = bestX4; minY = bestY4; }
   				if (maxX < x1) { maxX = x1; maxY = y1; }
   				if (maxX < bestX3) { maxX = bestX3; maxY = bestY3; } 
   				if (maxX < bestX4) { maxX = bestX4; maxY = bestY4; }
   			} else {
   				if (y2 < minY) { minX = x2; minY = y2; }
   				if (bestY3 < minY) { minX = bestX3; minY = bestY3; }
   				if (bestY4 < minY) { minX = bestX4; minY = bestY4; }
   				if (maxY < y1) { maxX = x1; maxY = y1; }
   				if (maxY < bestY3) { maxX = bestX3; maxY = bestY3; }
   				if (maxY < bestY4) { maxX = bestX4; maxY = bestY4; }
   			}
       		
   			x1 = minX; y1 = minY; x2 = maxX; y2 = maxY;
   			// The result is a parallelogram: side 3-4 is side 1-2 moved by the kept offset.
   			x3 = x1 + (int)offsetX; y3 = y1 + (int)offsetY;
   			x4 = x2 + (int)offsetX; y4 = y2 + (int)offsetY;
        	
   		} else { //project the first side onto the line of the second
    		
   			// This mirrors the branch above, projecting corners 1 and 2 onto the line through 3
   			// and 4 and rebuilding side 1-2 from the larger offset.
   			intersectLines(x1,y1, x3,y3, x4,y4);
   			int bestX1 = intersectX, bestY1 = intersectY;
    		
   			float dX1 = x1 - bestX1;
   			float dY1 = y1 - bestY1;
   			float dist1 = dX1 * dX1 + dY1 * dY1;
    		
   			intersectLines(x2,y2, x3,y3, x4,y4);
   			int bestX2 = intersectX, bestY2 = intersectY;
        	
   			float offsetX = x2 - bestX2;
   			float offsetY = y2 - bestY2;
   			float dist2 = offsetX * offsetX + offsetY * offsetY;
	    		
   			if (dist2 < dist1) { //keep the larger offset
   				offsetX = dX1;
   				offsetY = dY1;
   			}
        	
   			int minX = x3, minY = y3, maxX = x4, maxY = y4;
        	
   			if (mXa > mYa) { //wider than tall: order by x
   				if (x4 < minX) { minX = x4; minY = y4; }
   				if (bestX1 < minX) { minX = bestX1; minY = bestY1; } 
   				if (bestX2 < minX) { minX = bestX2; minY = bestY2; }
   				if (maxX < x3) { maxX = x3; maxY = y3; }
   				if (maxX < bestX1) { maxX = bestX1; maxY = bestY1; }
   				if (maxX < bestX2) { maxX = bestX2; maxY = bestY2; }
   			} else {
   				if (y4 < minY) { minX = x4; minY = y4; }
   				if (bestY1 < minY) { minX = bestX1; minY = bestY1; }
   				if (bestY2 < minY) { minX = bestX2; minY = bestY2; }
   				if (maxY < y3) { maxX = x3; maxY = y3; }
   				if (maxY < bestY1) { maxX = bestX1; maxY = bestY1; }
   				if (maxY < bestY2) { maxX = bestX2; maxY = bestY2; }
   			}
        	
   			x3 = minX; y3 = minY; x4 = maxX; y4 = maxY;
   			x1 = x3 + (int)offsetX; y1 = y3 + (int)offsetY;
   			x2 = x4 + (int)offsetX; y2 = y4 + (int)offsetY;
   		}
   	}
    	
   	// Shrink test: ratio is the longest squared side over the squared anchor-target distance, and
   	// a drop below 80% of the previous ratio clears failed. Example: a previous ratio of 2.0 and a
   	// new one of 1.5, which is below 1.6, clear failed; lastRatio becomes 1.5 either way.
   	if (failed == true) { 
		
   		float xL = x1 - x2;
   		float yL = y1 - y2;
   		float totalRL = xL * xL + yL * yL;
   		float xR = x3 - x4;
   		float yR = y3 - y4;
   		float r3 = xR * xR + yR * yR;
   		if (totalRL < r3) { totalRL = r3; }
		
   		if (c <= 0) { 
   			float xLen = targetX - anchorX; float yLen = targetY - anchorY; 
   			c = (xLen * xLen) + (yLen * yLen);
   		}
    		
   		// A zero anchor-target distance skips the test and leaves lastRatio unchanged.
   		if (c != 0) {
    		float ratio = totalRL / c; //check the max range of ANY corner, not sqrt...
    		if (ratio < lastRatio * .8) { //newlong < oldlong * .8
        		failed = false; 
    		} 
    		lastRatio = ratio;
   		}
   	}
   	
   	// With a repeated label and no accepted shape, the previous corners are kept and translated so
   	// that their diagonals cross at the midpoint of anchor and target.
   	if (failed == false && sameAsLast) { 
    	
   		//keep the previous corners, moved to the new center
   		float dx = (anchorX + targetX) / 2;
   		float dy = (anchorY + targetY) / 2;
	    		
   		float xLen = px4 - px1;
   		float yLen = px3 - px2;
	    		
   		// A zero x extent is replaced by 1 to keep the slopes finite.
   		if (xLen == 0) { xLen = 1; }
   		if (yLen == 0) { yLen = 1; }
	    		
   		float m1 = (py4 - py1) / xLen;
   		float c1 = (py1 * px4 - py4 * px1) / xLen;
	    		
   		float m2 = (py3 - py2) / yLen;
   		float c2 = (py2 * px3 - py3 * px2) / yLen;
	    		
   		float mX = m1 - m2;
	    		
   		int newX = (int)(dx - (c2 - c1) / mX);
       	int newY = (int)(dy - (m1 * c2 - m2 * c1) / mX);
        	
       	x1 = px1 + newX; y1 = py1 + newY;
       	x2 = px2 + newX; y2 = py2 + newY;
       	x3 = px3 + newX; y3 = py3 + newY;
       	x4 = px4 + newX; y4 = py4 + newY;
	        	
       	// The moved corners are reported with failed true.
       	failed = true;
   	}
   	previousFailed = failed;
  }
	
    /**
     * Chooses one of two color values by valid and stores the label; trackLabeled restores the
     * default color and a null label when the label changes.
     */
    public void setHighlight(boolean valid, String label) {
        color = valid ? 0x7700ff00 : 0x77ff0000;
    	this.label = label;
    }

    /**
     * Stores the buffer reference and the geometry that every scan and trace uses: pixel (x, y) is
     * read at stride * y + x as an unsigned byte. Call it before refineCorners or trackLabeled.
     */
    void setImage(byte[] input, int inputLength, int stride, int width, int height) {
        pixels = input;
        pixelsLength = inputLength;
    	this.stride = stride;
    	this.width = width; 
    	this.height = height;
    }
}
