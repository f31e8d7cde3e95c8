/*
 * Draws a rounded-rectangle button with centred text on a Canvas and turns touch events into a
 * three-value state: 0 idle, 1 pressed while a finger is down, 2 locked. onTouchEvent moves
 * between these states, restoring previousState on cancel or on a release outside the bounds, and
 * reports taps to an optional ButtonListener. draw renders the background and text from the
 * current state. setBounds supplies both the hit area and the text size.
 */
package com.belsarix.barcodescansdk;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.MotionEvent;

/**
 * Toggle Buttons.
 */
public class ToggleButton
{
    protected Rect 			bounds 		    = new Rect();
    protected RectF			boundsF		    = new RectF();
    protected Rect          textBounds      = new Rect();

    protected TextPaint     paint           = new TextPaint( Paint.ANTI_ALIAS_FLAG );
    protected int           strokeColor     = 0xFF000000;
    /**
     * Alpha is 0, so an idle button's fill is transparent and only the outline shows.
     */
    protected int           fillColor       = 0x00FFFFFF;
    protected int           pressedFillColor= 0x22FFFFFF;
    protected int           pressedTextColor= 0x44FFFFFF;
    /**
     * 0 idle, 1 pressed, 2 locked; drawing and touch handling branch on it.
     */
    protected int			state			= 0;
    /**
     * State before the current press; it is restored on cancel or on a release outside the bounds,
     * and it decides whether a tap locks or releases.
     */
    protected int			previousState	= 0;
    /**
     * Passed back to the listener to identify this button.
     */
    protected int           index           = 0;
    /**
     * When true, every tap released inside ends in state 0 instead of locking.
     */
    protected boolean       toggleable      = false;
    protected ButtonListener listener       = null;
    /**
     * Private and never reassigned here, so it is always true, and a tap on a locked button
     * releases it.
     */
    private boolean         sticky          = true;
    protected String        text            = "";
    
    /**
     * Receives the button events.
     */
    public interface ButtonListener
    {
    	/**
    	 * Called before onItemSelected with the same index, once per tap released inside the
    	 * bounds.
    	 */
    	void onItemClicked(int index);
    
    	void onItemSelected(int index);
        
        /**
         * Called on every press, cancel and release that this button handles.
         */
        void onInteraction();
    };
    
    //---------------------------------------------------------------------------------------------
    // Constructor:
    //---------------------------------------------------------------------------------------------
    protected ToggleButton( int index0 )
    {
        index = index0;
    }
        
    //---------------------------------------------------------------------------------------------
    // Reset
    //---------------------------------------------------------------------------------------------
    public void reset()
    {
        // Leaves previousState as it is and notifies no listener.
        state = 0;
    }
    
    //---------------------------------------------------------------------------------------------
    // Draw background.
    //---------------------------------------------------------------------------------------------
    protected void drawBackground( Canvas canvas )
    {
        try {
            // The incoming stroke width is saved and put back at the end, so the text pass is
            // unaffected.
            float strokeWidth = paint.getStrokeWidth();
            paint.setStrokeWidth( 2 );
            // The corner radius scales with width; for example, a 200-pixel button gets a radius
            // of 10.
            float radius = bounds.width() / 20.f;
            boundsF.set(bounds);
            //This is the fill color (with selection)
            if (state == 2) {// Locked
                paint.setColor(pressedFillColor);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
            } else if (state == 1){
                paint.setColor(pressedFillColor);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
            } else { // Non selected
                paint.setColor(fillColor);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawRoundRect(boundsF, radius, radius, paint);
                paint.setColor(strokeColor);
                paint.setStyle(Paint.Style.STROKE);
            }
            // Draws the pressed fill, or, for an idle button, the outline over the fill drawn
            // above.
            canvas.drawRoundRect(boundsF, radius, radius, paint);
            paint.setStrokeWidth(strokeWidth);
        }catch (Throwable t){}
    }
    
    //---------------------------------------------------------------------------------------------
    // Set button bounds
    //---------------------------------------------------------------------------------------------
    protected void setBounds( Rect bounds0 )
    {
        bounds.set( bounds0 );
        // Text height follows button height; for example, a 60-pixel button gets 20-pixel text.
        float textSize = bounds.height() / 3.f;
        paint.setTextSize( textSize );
    }
    
    //---------------------------------------------------------------------------------------------
    // Set button listener
    //---------------------------------------------------------------------------------------------
    protected void setListener( ButtonListener listener0 )
    {
        listener = listener0;
    }
       
    //---------------------------------------------------------------------------------------------
    // Set text
    //---------------------------------------------------------------------------------------------
    protected void setText( String text0 )
    {
        text= text0;
    }
    
    //---------------------------------------------------------------------------------------------
    // Check if a point is within the button or not.
    //---------------------------------------------------------------------------------------------
    protected boolean hitTest( int pointX, int pointY )
    {
        return bounds.contains( pointX, pointY);
    }
    
    //---------------------------------------------------------------------------------------------
    // Check on touch event.
    //---------------------------------------------------------------------------------------------
    public boolean onTouchEvent(MotionEvent event, int offsetY)
    {
        // Default result for events not handled below, such as moves: whether a press is in
        // progress.
        boolean ret = state == 1;
        // Any exception is swallowed and the result falls back to whether the button is still
        // pressed.
        try {
            int action = event.getActionMasked();
            int touchX = (int)event.getX();
            int touchY = (int)event.getY();
            // offsetY shifts the event's y into the coordinate space of bounds.
            touchY += offsetY;
            switch (action)
            {
                case MotionEvent.ACTION_DOWN: {
                    // A press that starts outside is ignored, so a later up or cancel leaves this
                    // button untouched.
                    if (hitTest(touchX, touchY)) {
                        previousState = state;
                        state = 1;
                        ret = true;
                        if(listener != null)
                            listener.onInteraction();
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL: { // Cancel
                    if (state != 1) break;
                    ret = true;
                    state = previousState;
                    if(listener != null)
                        listener.onInteraction();
                    break;
                }
                case MotionEvent.ACTION_UP: { // End.
                    ret = false;
                    if (state != 1) break;
                    ret = true;
                    if (hitTest(touchX, touchY)) {
                        // With sticky always true, this reduces to: toggleable buttons and buttons
                        // that were locked go back to idle, and all others lock.
                        if (toggleable || (sticky && previousState != 0)) {
                            state = 0;
                        } else {
                            state = 2;
                        }

                        if (listener != null) {
                            listener.onItemClicked(index);
                            listener.onItemSelected(index);
                        }
                    } else {
                        // Releasing outside undoes the press without calling the click callbacks.
                        state = previousState;
                    }
                    if(listener != null)
                        listener.onInteraction();
                    break;
                }
            }
        }catch (Throwable t){ ret = state == 1; }
        return ret;
    }     

    //---------------------------------------------------------------------------------------------
    // Lock in a pressed state.
    //---------------------------------------------------------------------------------------------
    public void lock()
    {
        // Sets the locked look without notifying the listener; the next tap then releases it
        // because previousState will be 2.
        state = 2;
    }
    
    //---------------------------------------------------------------------------------------------
    // Draw text.
    //---------------------------------------------------------------------------------------------
    protected void drawText( Canvas canvas )
    {
        try {
            // Null or empty text leaves only the background drawn.
            if (text == null) return;
            final int textLength = text.length();
            if (textLength <= 0) return;

            // Locked text uses pressedTextColor; pressed and idle text both use strokeColor.
            if (state == 2) {// Locked
                paint.setColor(pressedTextColor);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
            } else if (state == 1){
                paint.setColor(strokeColor);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
            } else { // Non selected
                paint.setColor(strokeColor);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
            }

            paint.getTextBounds(text, 0, textLength, textBounds);
            // Centres the text horizontally; drawY is the baseline, placed so the measured text
            // box sits in the vertical middle. For example, a 60-pixel box starting at 0 with
            // 20-pixel text gives a baseline at 40.
            int drawX = bounds.left + (bounds.width() - textBounds.width()) / 2;
            int drawY = bounds.bottom - (bounds.height() - textBounds.height()) / 2;
            canvas.drawText(text, drawX, drawY, paint);
        }catch (Throwable t){}
    }
    
    //---------------------------------------------------------------------------------------------
    // Draw button.
    //---------------------------------------------------------------------------------------------
    public void draw(Canvas canvas)
    {
        try {
            // The background goes first so the text lands on top; save and restoreToCount keep
            // canvas state changes inside this button.
            int saveCount = canvas.save();
            drawBackground(canvas);
            drawText(canvas);
            canvas.restoreToCount(saveCount);
        }catch (Throwable t){}
    }
}
