/*
 * Holds the mutable state of a rotation search; reset restores the defaults and also runs from the
 * constructor.
 */
package com.belsarix.barcodescansdk;

class RotationState
{

public int startRun = 0;
public int endRun = 0;
public boolean found = false;
public boolean locked = false;
public int step = 0;
public int direction = 0;
public int angleDegrees = 0;

public int bestStart = -1;
public int bestEnd = -1;

public RotationState()
	{
	reset();
	}

public double getAngle(int orient)
	{
	// Computes 2 × angleDegrees + 90 − orient; a negative value is raised by 360 before conversion
	// to radians, e.g. 0 and 0 give π/2.
	int an = (int) ((angleDegrees * 180) / 90 - 90 - orient + 180);

	if (an < 0)
		return (double) ((an + 360) * Math.PI / 180.0);

    return (double) (an * Math.PI / 180.0);
	}

public void reset()
    {
    startRun = 0;
    step = 0;
    endRun = 0;
    found = false;
    locked = false;
    angleDegrees = 0;
    direction = 0;
    bestStart = -1;
    bestEnd = -1;
    }

}
