/*
 * Plain holder for a width and a height, both starting at zero.
 */
package com.belsarix.barcodescansdk;

class Dimensions {

	// DIMENSIONS
	//----------------------------------------------------------------------

	int width = 0;
	int height = 0;

}
