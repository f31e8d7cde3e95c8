/*
 * Draws a plain title bar: a solid dark rectangle over the whole view with one line of light text
 * near its left edge, vertically centred. onSizeChanged sets the text size to half the view
 * height, onDraw paints the background and then the title, and setTitle replaces the text shown on
 * the next redraw; a null title leaves only the background.
 */
package com.belsarix.barcodescansdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ScanTitleView extends View
{
    protected Rect titleBounds = new Rect();
    protected Paint backgroundPaint = new Paint();
    protected Paint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    protected Rect titleTextBounds = new Rect();

    private String title = "Scan";

    protected void drawBackground(Canvas canvas)
    {
        backgroundPaint.setColor(0xFF1E2738);
        backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        canvas.drawRect(titleBounds, backgroundPaint);
    }

    protected void drawTitle(Canvas canvas)
    {
        if(title == null) return;

        titlePaint.setColor(0xfff0f0f0);
        titlePaint.getTextBounds(title, 0, title.length(), titleTextBounds);
        int h = titleTextBounds.height();

        // The text-bounds height h both centres the line vertically and serves as the left inset;
        // with h = 36 in a 100 px bar, the baseline is 36 + 32 = 68.
        int y = titleBounds.top + h + (titleBounds.height() - h)/2;
        int x = titleBounds.left + h;

        canvas.drawText(title, x, y, titlePaint);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        try
        {
            this.getDrawingRect(titleBounds);

            drawBackground(canvas);
            drawTitle(canvas);
        }
        catch(Throwable t)
        {
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // Half the view height, so a 120 px tall bar gets 60 px text.
        int ptSize = h*2/4;
        titlePaint.setTextSize(ptSize);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        return super.onTouchEvent(ev);
    }


    public void setTitle(String title)
    {
        this.title = title;
    }


    public ScanTitleView(Context context) {
        super(context);
        // Each constructor switches the view to a software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    public ScanTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    public ScanTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

}
