/*
 * Draws a round toggleable button on top of ToggleButton: a circle filled according to state, then
 * either an inset icon or the text label, which is shrunk until it fits. States 1 and 2 use the
 * pressed fill and the alternate icon; any other state uses the normal fill and icon. setBounds
 * derives the text size from the height, which also undoes any shrinking done by drawText.
 */
package com.belsarix.barcodescansdk;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

public class ShapeIndicator extends ToggleButton {
    protected float textSize=12;
    protected Drawable iconDrawable=null;
    protected Drawable alternateIconDrawable=null;
    protected Rect iconBounds=new Rect();

    protected ShapeIndicator(int index) {
        super(index);
        fillColor=0x55ffffff;
        pressedFillColor=0x66000000;
        toggleable=true;
    }



    /**
     * The circle is centered in the bounds with a radius of half the shorter side, so a 120 by 80
     * rect gives radius 40.
     */
    @Override
    protected void drawBackground(Canvas c) {
        try {
            float cx = (bounds.left + bounds.right) / 2;
            float cy = (bounds.top + bounds.bottom) / 2;
            float w = bounds.width();
            float h = bounds.height();
            if (h < w) {
                w = h;
            }
            float rx = w / 2;
            if (state == 2) {
                paint.setColor(pressedFillColor);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
            } else {
                if (state == 1) {
                    paint.setColor(pressedFillColor);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                } else {
                    paint.setColor(fillColor);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                }
            }
            c.drawCircle(cx, cy, rx, paint);
        }catch (Throwable t){}


    }

    @Override
    protected void setBounds(Rect b){
        bounds.set(b);
        int height=bounds.height();
        // A height of 70 gives a text size of 20.
        textSize=height/3.5f;
        paint.setTextSize(textSize);
    }

    public void setIconDrawable(Drawable d){
        iconDrawable=d;
    }


    /**
     * Insets the drawable by a seventh of the width on every side, so a 70-wide button gives a
     * 10-pixel inset. Only a null drawable returns false, which lets the caller fall back to text;
     * a draw that throws still returns true and skips the text.
     */
    protected boolean drawIconDrawable(Canvas c, Drawable d){
            if(d==null){
                return false;//continue to text draw
            }
            try {
                int p=bounds.width()/7;
                iconBounds.left=bounds.left+p;
                iconBounds.right=bounds.right-p;
                iconBounds.top=bounds.top+p;
                iconBounds.bottom=bounds.bottom-p;
                d.setBounds(iconBounds);
                d.draw(c);
                return true;
            }catch (Throwable t){ }
            return true;
    }






    /**
     * In states 1 and 2 with no alternate icon set, the text is drawn even if a normal icon
     * exists. Pressed states draw text in the fill color, other states in the stroke color.
     */
    @Override
    protected void drawText(Canvas c) {
        try {
            Drawable icon=iconDrawable;
            if(state==2 || state==1){
                icon=alternateIconDrawable;
            }
            if(drawIconDrawable(c,icon)){
                return;
            }
            if(text==null){
                return;
            }
            int len=text.length();
            if(len<=0){
                return;
            }

        if (state == 2) {
            paint.setColor(fillColor);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            if (state == 1) {
                paint.setColor(fillColor);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
            } else {
                paint.setColor(strokeColor);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
            }
        }
        paint.getTextBounds(text,0,len,textBounds);
        int w=textBounds.width();
        int w2=bounds.width();
        // shrink the text until it fits the button width
        while(w>w2){
            // Each pass cuts the size by a fifth. The reduced size stays on the field for later
            // draws until setBounds resets it.
            textSize*=0.8;
            paint.setTextSize(textSize);
            paint.getTextBounds(text,0,len,textBounds);
            w=textBounds.width();
        }
        // Centers horizontally; the baseline is placed so the text bounds sit at the vertical
        // middle of the button.
        int px=bounds.left+(w2-w)/2;
        int py=bounds.bottom-(bounds.height()-textBounds.height())/2;
        c.drawText(text,px,py,paint);
        }catch (Throwable t){}
    }

    public void setAlternateIconDrawable(Drawable d){
        alternateIconDrawable=d;
    }
}
