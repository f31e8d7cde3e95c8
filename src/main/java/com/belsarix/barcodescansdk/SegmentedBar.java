/*
 * Draws, and handles touches for, a horizontal bar of up to three labeled segments; the first slot
 * defaults to the label "Close" with code 203. Segment widths split the bar width evenly among
 * labeled segments and are recomputed whenever a segment or the bounds change. A tap counts only
 * when press and release land on the same segment, and the listener then receives that segment's
 * code. Press changes also call onTouchChanged so the host can redraw.
 */
package com.belsarix.barcodescansdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.MotionEvent;

public class SegmentedBar {
    private String defaultLabel="Close";
    public interface SegmentListener{
        void onTouchChanged();
        void onSegmentClicked(int index);
    }
    /**
     * code is what segmentAt returns and onSegmentClicked receives. A segment with a null label
     * gets no width and is never hit.
     */
    static class Segment {
        public Segment(){ }
        public int code=-1;
        public String label=null;
        public int width=0;
        public boolean active=false;
    }
    protected int downX=0;
    protected int downY=0;
    protected boolean pressed=false;
    private Rect bounds=new Rect();
    private Rect segmentRect=new Rect();
    private RectF floatRect=new RectF();
    private Rect textBounds=new Rect();
    private TextPaint paint=new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private boolean selected=false;
    private float textSize=10;
    private int lineColor=0xbbffffff;
    private int selectedColor=0xffffffff;
    private SegmentListener listener=null;
    private float scale=1;
    private int pressedIndex=-1;
    /**
     * Three fixed slots: index 0 is set by setFirstLabel, 1 by setMiddleSegment and 2 by
     * setLastSegment. Slots stay null until set.
     */
    private Segment[] segments=new Segment[3];
    private int cursorX=0;
    private int cursorY=0;
    private int gapWidth=0;
    private int edgeWidth=0;
    private void initSegments(){
        setFirstLabel(defaultLabel);
    }
    /**
     * Divides by at least 2, so a lone labeled segment gets half the bar. A width of 600 gives 300
     * each with two labels and 200 each with three. Unlabeled segments get width 0, and any
     * exception leaves the widths as they were.
     */
    private void layoutSegments(){
        try {
            int i = 0;
            int len = segments.length;
            int sum=0;
            for (i = 0; i < len; i++) {
                Segment s = segments[i];
                if (s != null && s.label != null) {
                    sum++;
                }
            }
            if(sum<2){
                sum=2;
            }
            int segmentWidth = bounds.width()/sum;
            for (i = 0; i < len; i++) {
                Segment s = segments[i];
                if (s == null) {
                    continue;
                }
                if (s.label != null) {
                    s.width = segmentWidth;
                } else {
                    s.width = 0;
                }
            }
        }catch (Throwable tt){}
    }


    public int getHeight(){
        if(bounds==null){
            return 0;
        }
        return bounds.height();
    }


    /**
     * Returns -1 outside the bounds; the edges count as inside. Otherwise it walks labeled
     * segments left to right, adding each width until x falls before the running edge, and returns
     * that segment's code, not its index. Pixels past the last segment, such as the right half
     * when only one segment is labeled, also give -1.
     */
    protected int segmentAt(int x,int y){
        if(x<bounds.left){
            return -1;
        }
        if(x>bounds.right){
            return -1;
        }
        if(y<bounds.top){
            return -1;
        }
        if(y>bounds.bottom){
            return -1;
        }
        int cursorX=bounds.left;
        int i=0;
        int len=segments.length;
        for(i=0;i<len;i++){
            Segment s=segments[i];
            if(s==null){
                continue;
            }
            if(s.label==null){
                continue;
            }
            cursorX+=s.width;
            if(x<cursorX){
               return s.code;
            }
        }
        return -1;
    }

    public void init(Context context){
        try{
            initSegments();

        }catch (Throwable t){
            t.printStackTrace();
        }

    }




    /**
     * Fills the bounds with translucent black and draws a top rule, then for each slot draws the
     * pressed highlight, a divider and the centered label. lineWidth comes from integer division,
     * so bars shorter than 50 pixels get a stroke width of 0, which Paint draws as a hairline.
     */
    public void drawBar(Canvas c){
         int startX=bounds.left;
         int startY=bounds.top;
         int height=bounds.height();
         int color=lineColor;
         paint.setColor(color);
         int x=startX;
         int len=segments.length;
         float lineWidth=height/50;
         paint.setColor(0x33000000);
         paint.setStyle(Paint.Style.FILL_AND_STROKE);
         c.drawRect(bounds,paint);
         paint.setColor(lineColor);
         float w=paint.getStrokeWidth();
         paint.setStrokeWidth(lineWidth);
         c.drawLine(bounds.left,bounds.top,bounds.right,bounds.top,paint);
         paint.setStrokeWidth(w);
         float x2=x;
         int i=0;
         // prevSegment is fixed to the last slot and never updated in the loop, so dividers after
         // the first are drawn only when the last slot has a label.
         Segment prevSegment=segments[len-1];
         for(i=0;i<len;i++){
             Segment s=segments[i];
             if(s==null){
                 continue;
             }
             segmentRect.left=x;
             segmentRect.right=x+s.width;
             segmentRect.top=bounds.top;
             segmentRect.bottom=bounds.bottom;
             // The highlight is matched by code, because pressedIndex holds the value segmentAt
             // returned.
             if(s.code==pressedIndex){
                 paint.setColor(0xff222222);
                 c.drawRect(segmentRect,paint);
             }
             if(i<(len-1)){
                 if(i==0 || (prevSegment!=null && prevSegment.label!=null)) {
                     paint.setColor(lineColor);
                     paint.setStrokeWidth(lineWidth);
                     // x2 advances only when a divider is drawn, so each divider sits at the
                     // running total of the widths drawn so far.
                     x2 += s.width;
                     c.drawLine(x2, bounds.top, x2, bounds.bottom, paint);
                     paint.setStrokeWidth(w);
                 }
             }
            if(s.label!=null) {
                if (s.active) {
                    paint.setColor(selectedColor);
                } else {
                    paint.setColor(lineColor);
                }
                paint.getTextBounds(s.label, 0, s.label.length(), textBounds);
                int deltaX = (s.width - textBounds.width()) / 2;
                // Places the baseline so the text bounds are centered vertically: height 90 and
                // text height 30 give startY + 60.
                int y = startY + height - (height - textBounds.height()) / 2;
                c.drawText(s.label, x + deltaX, y, paint);
            }
            x+=s.width;
        }
    }
    /**
     * Text size is a third of the bar height, so 90 pixels give 30.
     */
    public void setBounds(Rect b){
        bounds.set(b);
        int height=bounds.height();
        layoutSegments();
        textSize=height/3;
        paint.setTextSize(textSize);
    }


    public void setListener(SegmentListener l){
        listener=l;
    }


    /**
     * A null label falls back to "Close", and this slot's code is always 203. The width of 10 is
     * replaced by layoutSegments at once.
     */
    public void setFirstLabel(String label){
        Segment s=new Segment();
        if(label==null){
            label=defaultLabel;
        }
        s.label=label;
        s.width=10;
        s.code=203;
        segments[0]=s;
        layoutSegments();
    }

    public void setMiddleSegment(String label,int code){
        Segment s=new Segment();
        s.label=label;
        s.width=10;
        s.code=code;
        segments[1]=s;
        layoutSegments();
    }


    public void setLastSegment(String label,int code){
        Segment s=new Segment();
        s.label=label;
        s.width=10;
        s.code=code;
        segments[2]=s;
        layoutSegments();
    }

    /**
     * A down inside the bounds starts a press and records the segment code under it; a down
     * outside clears the press. Moves keep the event only while pressed, and a cancel clears the
     * press. Any exception reports the event as consumed.
     */
    public boolean onTouchEvent(MotionEvent event){
        try {
            int action = event.getActionMasked();
            int x = (int) event.getX();
            int y = (int) event.getY();
            boolean inner = false;
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    pressed=false;
                    pressedIndex=-1;
                    boolean inside = bounds.contains(x, y);
                    if(inside){
                        pressed=true;
                        downX=x;
                        downY=y;
                        pressedIndex=segmentAt(downX,downY);
                        if(listener!=null){
                            listener.onTouchChanged();
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if(!pressed){
                        return false;
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    inner=false;
                    if(!pressed){
                        return false;
                    }
                    pressed=false;
                    pressedIndex=-1;
                    if(listener!=null){
                        listener.onTouchChanged();
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    if (!pressed) {
                        return false;
                    }
                    // The release has to fall inside the bar, on the pressed segment.
                    inner = pressedIndex >= 0 && bounds.contains(x, y);
                    if (inner) {
                        int sx=segmentAt(x,y);
                        if(pressedIndex==sx) {
                            if (listener != null) {
                                listener.onSegmentClicked(pressedIndex);
                            }
                        }
                    }
                    pressedIndex=-1;
                    if(listener!=null){
                        listener.onTouchChanged();
                    }
                    return true;
                }
                default:
                    return pressed;
            }
            // For a down or move, the return value reports whether a press is active, so a down
            // outside the bar returns false and the event can go to other views.
            return pressed;
        }catch (Throwable tt){
            return true;
        }
    }

}
