package com.belsarix.barcodescansdk;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Implemented by the app to draw its own info box for a found code. box is the area given to it;
 * codeX and codeY are the code's centre on the view, or -1 when there is none.
 */
public interface BelsarixSDKCustomInfoDraw
{
    void drawCustomInfo(Canvas canvas, Rect box, int codeX, int codeY);
}
