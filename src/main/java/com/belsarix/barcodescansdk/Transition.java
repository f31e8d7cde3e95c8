package com.belsarix.barcodescansdk;

//A single run on a scan line.
class Transition
{
	/**
	 * Code39Reader rejects any character containing a kind other than these.
	 */
	public int kind = 0;//2 for a bar, 1 for a space.
	public int width = 0;//The width of the run.
}
