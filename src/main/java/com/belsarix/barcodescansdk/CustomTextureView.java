/*
 * Draws the scanner overlay on top of the camera preview and turns touches into scanner actions.
 * The analyzer (ScanEngine) reports results through onScanResult. That method stores the decoded
 * text together with its format name and prefix description, then calls postInvalidate. onDraw
 * maps the analyzer's frame coordinates into view coordinates with mapX and mapY, and paints a
 * crosshair, the last scan line or the found code's outline with a smoothed centre, followed by
 * the result text, the torch button and the bottom bar. The analyzer and the controller are held
 * only by weak references, and callers skip their work once a reference is gone. setSDKListener
 * must be called before init for the action segments to be labelled, and setAnalyzer registers
 * this view as the analyzer's result callback.
 */
package com.belsarix.barcodescansdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.belsarix.barcode_scanner.R;

import java.lang.ref.WeakReference;

public class CustomTextureView extends View implements ScaleGestureDetector.OnScaleGestureListener, SegmentedBar.SegmentListener, ScanResultListener, ToggleButton.ButtonListener {

    /**
     * Segment ids handed to the bottom bar in init for the listener's two actions and matched
     * again in onSegmentClicked; they must differ from each other and from the close id 203, or
     * the later branch there can never fire.
     */
    private int action1Key = 101, action2Key = 102;

    protected Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    protected Rect viewBounds = new Rect();

    protected Rect textBounds = new Rect();

    /**
     * Display rotation in degrees (0, 90, 180 or 270), set by init and updateRotation; mapX and
     * mapY subtract it from the frame rotation they are given.
     */
    protected int rotation = 0;

    /**
     * Weak references, so the view does not keep the analyzer or the controller alive; getAnalyzer
     * and getEngine return null once either is gone.
     */
    protected WeakReference<ScanEngine> analyzerRef = null;

    protected WeakReference<ScannerController> engineRef = null;

    /**
     * Last decoded string drawn along the bottom; it stays null until the first result, and
     * maskText may replace its second half with asterisks.
     */
    protected String resultText = null;

    private int resultFormat = 0;
    /**
     * Format name and prefix description looked up from the analyzer in onScanResult and drawn
     * right-aligned beside the result; they keep their previous values if the analyzer has been
     * collected.
     */
    private String resultLabel = null;
    private String resultMeta = null;

    private ScaleGestureDetector scaleDetector;

    /**
     * Cumulative pinch zoom passed to the controller; onScale never lets it fall below its
     * starting value of 1.2.
     */
    private float zoomScale = 1.2f;

    protected Rect scratchRect = new Rect();

    protected float density = 1.0f;

    /**
     * Result text size in pixels, recomputed in layoutViews from the view's shorter side.
     */
    private float textSize = 10; //px


    /**
     * Id 1 is what the torch button reports to onItemSelected, which then toggles the torch.
     */
    protected ShapeIndicator torchButton = new ShapeIndicator(1);
    /**
     * Mirrors whether the torch was switched on through toggleTorch; hasTorch below only decides
     * whether the button is drawn and receives touches.
     */
    private boolean torchOn = false;

    private boolean hasTorch = false;

    private BeepPlayer beepPlayer = null;

    private SegmentedBar bottomBar = new SegmentedBar();

    private BelsarixSDKListener sdkListener = null;

    /**
     * Optional lines drawn above the result text. onScanResult clears both on every new result, so
     * setTitleTexts has to be called after the result arrives, for example from the SDK listener's
     * callback, which runs after the reset.
     */
    private String topLabel = null;
    private String subLabel = null;

    /**
     * Reused outline path, reset at the start of each found-code frame.
     */
    protected Path path = new Path();

    private BelsarixSDKCustomInfoDraw customInfoDraw = null;

    /**
     * Which side of the code the info box was last placed on; drawInfoBox switches it only once
     * the other side has clearly more room.
     */
    private boolean infoAbove = false;


    //----------------------------------------------------------------------------
    // sampling
    //----------------------------------------------------------------------------
    private int lastCx = 0;
    /**
     * Screen centre of the code from the previous found frame and the uptime at which it was
     * taken; the centre is reused when the diagonals can't be intersected, and the time decides
     * whether smoothing continues.
     */
    private int lastCy = 0;
    private long lastTime = 0;

    /**
     * Last four centre samples, oldest first; historyCount says how many of them are valid.
     */
    private int[] historyX = new int[4];





    private int[] historyY = new int[4];
    private int historyCount = 0;


    //----------------------------------------------------------------------------
    // addSample
    //----------------------------------------------------------------------------
    private void addSample(int x, int y)
    {
        // Appends a centre to the four-slot history. Once the history is full, every entry shifts
        // one slot toward index 0, the oldest is dropped and the new sample goes into the last
        // slot, so 10, 20, 30, 40 plus 50 becomes 20, 30, 40, 50.
        int historyLen = historyX.length;
        if(historyCount < historyLen) {
            historyX[historyCount] = x;
            historyY[historyCount] = y;
            historyCount += 1;
        }
        else
        {
            //shift
            for (int i = 1; i < historyLen; ++i)
            {
                historyX[i - 1] = historyX[i];
                historyY[i - 1] = historyY[i];
            }

            historyX[historyLen - 1] = x;
            historyY[historyLen - 1] = y;
        }
    }

    //----------------------------------------------------------------------------
    // drawInfoBox
    //----------------------------------------------------------------------------
    private void drawInfoBox(Canvas canvas, int cx, int cy, int cornerY1, int cornerY2, int cornerY3, int cornerY4)
    {
        //top and bottom - check it's in the correct order...
        int midA = (cornerY1 + cornerY3) / 2;
        // midA and midB average the corner y-values across each diagonal (1 with 3, 2 with 4),
        // while top and bottom average corners 1 with 2 and 3 with 4; each pair is then sorted so
        // the first value is the smaller.
        int midB = (cornerY2 + cornerY4) / 2;

        int top = (cornerY1 + cornerY2) / 2;
        int bottom = (cornerY3 + cornerY4) / 2;

        if(midA > midB)
        {
            //swap
            int temp = midA;
            midA = midB;
            midB = temp;
        }

        if(top > bottom)
        {
            //swap
            int temp = top;
            top = bottom;
            bottom = temp;
        }

        // top becomes the top edge and bottom the bottom edge of the code
        if(midA <= top)
        {
            // When the smaller diagonal average lies at or above the top-edge average, the two
            // diagonal averages become the vertical span of the code instead.
            top = midA;
            bottom = midB;
        }



        //draw the info below the code when there is more room there, else above it,
        //switching sides only past a small margin
        int height = viewBounds.height() / 5; // 1/5
        // The box is a fifth of the view tall and a third of it wide, and pad is a fifth of the
        // box height; a 1000 px tall view gives a 200 px box and a 40 px pad.
        int width = viewBounds.width() / 3; // 1/3

        int pad = height / 5;

        // Worked through for a view from 0 to 1000, pad 40 and a code spanning 400 to 600. While
        // above, room below is 1000-640=360 and room above is 440, so 440<360 fails and the box
        // stays above. While below, the values are 360 and 440, so 360>=440 fails and it stays
        // below. The side changes only once the code moves past the pad.
        if(infoAbove == true)
        {
            int maxY = viewBounds.bottom - (bottom+pad);
            int minY = top+pad-viewBounds.top;
            if(minY<maxY)
            {
                infoAbove = false;
            }
        }
        else
        {
            int maxY = viewBounds.bottom - (bottom-pad);
            int minY = top-pad-viewBounds.top;

            if(minY>=maxY)
            {
                infoAbove = true;
            }
        }

        if(infoAbove ==true)
        {
            // The box sits directly above the top edge or directly below the bottom edge; its
            // vertical position is not limited to the view.
            scratchRect.top = top - height;
            scratchRect.bottom = top-1;
        }
        else
        {
            scratchRect.top = bottom + 1;
            scratchRect.bottom = bottom + height;
        }

        // The box is centred on cx, pushed right if it starts left of the view and pushed left if
        // it ends past the right edge; since it is a third of the view wide, one push is enough.
        scratchRect.left = cx - width/2;

        if(scratchRect.left < viewBounds.left) scratchRect.left = viewBounds.left;

        scratchRect.right = scratchRect.left + width;

        if(scratchRect.right > viewBounds.right)
        {
            scratchRect.right = viewBounds.right;
            scratchRect.left = scratchRect.right - width;
        }


        // Reached only when customInfoDraw is non-null; the drawer receives the box and the code
        // centre.
        customInfoDraw.drawCustomInfo(canvas, scratchRect, cx, cy);
    }

    //----------------------------------------------------------------------------
    // getAverageCX
    //----------------------------------------------------------------------------
    private int getAverageCX()
    {
        // Integer mean over the valid samples only, or 0 when there are none; 100, 104, 98 and 102
        // average to 101. getAverageCY below does the same for y.
        int len = historyX.length;
        if(len > historyCount)
        {
            len = historyCount;
        }

        if(len <= 0) return 0;

        int total = 0;
        for(int i=0; i<len; ++i)
        {
            total += historyX[i];
        }

        return total/len;
    }

    //----------------------------------------------------------------------------
    // getAverageCY
    //----------------------------------------------------------------------------
    private int getAverageCY()
    {
        int len = historyY.length;
        if(len > historyCount)
        {
            len = historyCount;
        }

        if(len <= 0) return 0;

        int total = 0;
        for(int i=0; i<len; ++i)
        {
            total += historyY[i];
        }

        return total/len;
    }

    protected float pointsToPx(float points) {
        // 160 dp per inch divided by 72 points per inch, scaled by the display density; 25 pt at
        // density 2.0 gives about 111 px.
        return points * 160f/72f * density;
    }

    protected int mapX(int x, int y, int width, int height, int rotation)
    {
        int  x1; // x - old  w - new

        // Converts a frame point into a view x. The frame rotation minus the display rotation
        // picks how the frame is turned; at 90 and 270 the frame's height spans the view's width.
        // Example: a 640x480 frame, a difference of 90, a view 1080 wide and the point (0, 240)
        // give 480-240=240, then 240*1080/480=540.
        rotation -= this.rotation;

        // Adding 360 keeps the modulo non-negative for differences down to -360; a value that is
        // not a multiple of 90 falls to the default and is left unrotated.
        rotation = (rotation+360)%360;

        switch(rotation)
        {
            case 0:
                x1 = x;
                break;
            case 90:
                x1 = (height - y);
                break;
            case 180:
                x1 = (width - x);
                break;
            case 270:
                x1 = y;
                break;
            default:
                x1 = x;
                break;
        }

        // Multiplying before dividing keeps integer precision; the result is truncated toward
        // zero.
        return x1* this.viewBounds.width()/((rotation == 90 || rotation == 270) ? height : width);
    }

    protected int mapY(int x, int y, int width, int height, int rotation)
    {
        int  y1; // y - old  h - new

        // Same rotation logic as mapX for the y axis: at 90 the frame x becomes the view y, scaled
        // by view height over frame width, so mapX and mapY must get the same rotation for one
        // point.
        rotation -= this.rotation;
        rotation = (rotation+360)%360;

        switch(rotation)
        {
            case 0:
                y1 = y;
                break;
            case 90:
                y1 = x;
                break;
            case 180:
                y1 = (height - y);
                break;
            case 270:
                y1 = (width - x);
                break;
            default:
                y1 = y;
                break;
        }
        return y1* this.viewBounds.height()/((rotation == 90 || rotation == 270) ? width : height);
    }


    @Override
    public void onTouchChanged() {
        postInvalidate();
    }

    @Override
    public void onSegmentClicked(int id) {

        try {
            // Segment id 203 closes the scan even when no SDK listener is set, while the action
            // ids need a listener; exceptions from either path are swallowed here instead of
            // propagating into the bar's touch handling.
            if (id == 203) {
                closeScan();
                return;
            }

            if(sdkListener == null) return;

            if (id == action1Key) {
                sdkListener.onAction1();
            } else if (id == action2Key) {
                sdkListener.onAction2();
            }
        }
        catch(Throwable t)
        {
        }
    }

    public void init(Activity activity, ScannerController engine)
    {
        // Set here because the found-code outline in onDraw uses this paint, so the outline is
        // filled as well as stroked.
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The density feeds pointsToPx; until init runs it stays 1.0.
        density = metrics.density;

        scaleDetector = new ScaleGestureDetector(activity, this);

        // customInfoDraw is read from the controller only once here, so a drawer set on the
        // controller later is not picked up.
        this.engineRef = new WeakReference<ScannerController>(engine);

        customInfoDraw = null;
        if(engine != null) {
            customInfoDraw = engine.getCustomInfoDraw();
        }

        // initSound reads engineRef, so it must run after the reference is set above.
        initSound();

        Drawable shapeDrawable = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.torchb, null);
        torchButton.setIconDrawable(shapeDrawable);
        Drawable shapeDrawableAlternate = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.torch, null);
        torchButton.setAlternateIconDrawable(shapeDrawableAlternate);
        torchButton.setText("torch");
        torchButton.setListener(this);

        bottomBar.init(activity);
        bottomBar.setListener(this);

        WindowManager wmanager = activity.getWindowManager();
        if(wmanager == null)
        {
            // Without a WindowManager, the rotation and the bar labels below are skipped, although
            // the torch and bar setup above has already run.
            return;
        }

        rotation = 0;

        try
        {
            int displayRotation = wmanager.getDefaultDisplay().getRotation();
            switch(displayRotation)
            {
                case Surface.ROTATION_0:
                    rotation = 0;
                    break;
                case Surface.ROTATION_90:
                    rotation = 90;
                    break;
                case Surface.ROTATION_180:
                    rotation = 180;
                    break;
                case Surface.ROTATION_270:
                    rotation = 270;
                    break;
            }

            // The first segment gets the controller's close label.
            String closeText = null;
            if(engine != null)
            {
                closeText = engine.getCloseLabel();
                bottomBar.setFirstLabel(closeText);
            }

            //listener is there?
            String action1Text = null;
            String action2Text = null;
            // The listener must already be set through setSDKListener, otherwise no action
            // segments are added; a null text leaves that segment unset.
            if(this.sdkListener != null)
            {
                //get the text strings to display
                action1Text = sdkListener.getAction1Text();
                action2Text = sdkListener.getAction2Text();

                if(action1Text != null)
                {
                    bottomBar.setMiddleSegment(action1Text, action1Key);
                }

                if(action2Text != null)
                {
                    bottomBar.setLastSegment(action2Text, action2Key);
                }
            }

        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }
    }

    @Override
    public void onScanResult(String resultText, int resultFormat, float lensFocus, boolean isFind)
    {
        if(resultText != null)
        {
            // A non-null result gives haptic and sound feedback, stores the text and format and
            // looks up their labels; a null result with isFind only passes the lens focus to the
            // controller as a focus range.
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

            playBeep();

            System.gc();


            //-------------------------------------------
            //store the decoded string
            //-------------------------------------------
            this.resultText = resultText;
            this.resultFormat = resultFormat;


            //----------------------------------------------
            // reset the top and sub label strings...
            // these can then be set by the user
            //---------------------------------------------
            topLabel = null;
            subLabel = null;

            //look up the type
            final ScanEngine analyzer = getAnalyzer();
            // If the analyzer has been collected, resultLabel and resultMeta keep the values from
            // the previous result.
            if (analyzer != null) {
                resultLabel = analyzer.getFormatName(this.resultFormat);
                resultMeta = analyzer.describePrefix(this.resultText, this.resultFormat);
            }

            ScannerController engine = getEngine();
            if (engine != null) {
                engine.setLensFocus(lensFocus);

                // When the controller is enabled and checkUsageLimit fails, the local resultText
                // is replaced by the controller's licenseCode, which is what the listener receives
                // below, while maskText masks the field this.resultText that onDraw shows.
                if (engine.enabled == true) {
                    String licenseNumberOfUsages = engine.licenseCode;

                    boolean withinUsageConstraints = engine.checkUsageLimit();
                    if (withinUsageConstraints == false) {
                        //show the locked string
                        resultText = engine.licenseCode;
                        maskText();
                    }
                }
            }

            //If the callback has been specified, then call it too
            if (this.sdkListener != null) {
                {
                    try {
                        // The listener receives the possibly replaced text and the format name;
                        // its exceptions are printed and not rethrown.
                        sdkListener.onScanResult(resultText, resultLabel);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        }
        else
        {
            if (isFind) {
                ScannerController engine = getEngine();
                if (engine != null) {
                    engine.setFocusRange(lensFocus);
                }
            }
        }
        // postInvalidate queues the redraw on the UI thread, so this works from whichever thread
        // the analyzer calls back on.
        postInvalidate();
    }

    public void setTitleTexts(String title, String subTitle)
    {
        topLabel = title;
        subLabel = subTitle;
        // The labels are drawn only inside onDraw's result-text block, so they appear only while
        // resultText is non-null.
        postInvalidateDelayed(10);
    }

    public ScanEngine getAnalyzer() {
        if (analyzerRef == null) return null;
        return analyzerRef.get();
    }

    @Override
    public void onItemSelected(int id)
    {
        // Id 1 is the torch button's id; exceptions from the controller are swallowed.
        if (id == 1)
        {
            try
            {
                toggleTorch();
            }
            catch(Throwable t)
            {
            }
        }
    }

    @Override
    public void onItemClicked(int id)
    {
    }

    protected void layoutViews()
    {
        try
        {
            // Resizing clears the centre history, so smoothing does not average centres measured
            // at the previous size.
            clearSamples();

            int halfWidth;

            //get the rectangle bounds
            this.getDrawingRect(viewBounds);

            int viewWidth = viewBounds.width();
            int viewHeight = viewBounds.height();
            if (viewHeight < viewWidth) {
                // The text size is a twentieth of the height in landscape and a fifteenth of the
                // width otherwise; a 1080x1920 view gets 72 px and a 1920x1080 view gets 54 px.
                textSize = viewHeight / 20; //px
            } else {
                textSize = viewWidth / 15; //px
            }

            //draw the torch button in the top right
            int iconSize = (int) pointsToPx(25);
            // The 25 pt icon sits half its own size in from the top and right edges; at density
            // 2.0 that is a 111 px icon with a 55 px margin.
            halfWidth = (int) (0.5f * iconSize);

            scratchRect.left = viewBounds.right - (halfWidth + iconSize);
            scratchRect.right = scratchRect.left + iconSize;
            scratchRect.top = viewBounds.top + halfWidth;
            scratchRect.bottom = scratchRect.top + iconSize;

            this.torchButton.setBounds(scratchRect);

            //the bar along the bottom edge
            int smallestDim = (viewHeight < viewWidth ? viewHeight : viewWidth);
            // The bar is an eighth of the shorter side tall, such as 135 px for a 1080 px wide
            // view, and spans the full width at the bottom; onDraw lifts the result text by
            // bottomBar.getHeight().
            int barHeight = smallestDim / 8; // px
            scratchRect.left = viewBounds.left;
            scratchRect.right = viewBounds.right;
            scratchRect.top = viewBounds.bottom - barHeight;
            scratchRect.bottom = viewBounds.bottom;
            this.bottomBar.setBounds(scratchRect);

            // Runs last, after the bounds are set; a change of display rotation makes the
            // controller update its preview size.
            updateRotation();
        }
        catch(Throwable t)
        {
        }
    }

    protected ScannerController getEngine() {
        if (engineRef == null) return null;
        return engineRef.get();
    }


    @Override
    public void onInteraction()
    {
        this.postInvalidate();
    }


    protected void initSound()
    {
        // Needs engineRef from init; if the player cannot be created, beepPlayer stays null and
        // playBeep skips the sound.
        if(getEngine() == null) return;

        try
        {
            beepPlayer = new BeepPlayer(getEngine().getActivity());
            beepPlayer.loadSound(0, R.raw.beep);
        }
        catch(Throwable t)
        {
        }
    }

    protected void playBeep()
    {
        if(beepPlayer == null) return;
        try
        {
            beepPlayer.playSound(0, false);
        }
        catch(Throwable t)
        {

        }
    }

    public void closeScan() {
        ScannerController engine = getEngine();
        if (engine == null) return;
        engine.close();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        ScanEngine analyzer = getAnalyzer();
        // Nothing is drawn, not even the bar and the torch button, until setAnalyzer has supplied
        // a live analyzer.
        if( analyzer == null) return;

        this.getDrawingRect(viewBounds);

        // This local rotation is the analyzer's frame rotation; mapX and mapY subtract the display
        // rotation from it.
        int rotation = analyzer.rotation;

        //get the height of the bottom bar
        int bottomOffset = bottomBar.getHeight();

        // Fast mode draws a crosshair: one line across the frame at half its height and one down
        // it at half its width, both mapped into view coordinates.
        if (analyzer.fastMode) {

            fillPaint.setColor(0x998888ff);
            fillPaint.setStrokeWidth(3);

            //here we want to draw a cross hair
            //in the centre of the analysed frame
            int nHalfHeight = analyzer.height / 2;
            int x1, y1, x2, y2;
            y1 = mapY(0, nHalfHeight, analyzer.width, analyzer.height, rotation);
            x1 = mapX(0, nHalfHeight, analyzer.width, analyzer.height, rotation);
            y2 = mapY(analyzer.width, nHalfHeight, analyzer.width, analyzer.height, rotation);
            x2 = mapX(analyzer.width, nHalfHeight, analyzer.width, analyzer.height, rotation);
            canvas.drawLine(x1, y1, x2, y2, fillPaint);

            int nHalfWidth = analyzer.width / 2;
            y1 = mapY(nHalfWidth, 0, analyzer.width, analyzer.height, rotation);
            x1 = mapX(nHalfWidth, 0, analyzer.width, analyzer.height, rotation);
            y2 = mapY(nHalfWidth, analyzer.height, analyzer.width, analyzer.height, rotation);
            x2 = mapX(nHalfWidth, analyzer.height, analyzer.width, analyzer.height, rotation);
            canvas.drawLine(x1, y1, x2, y2, fillPaint);
        }

        // With the overlay disabled, only the last scan line and a fixed info box are drawn;
        // otherwise the outline is drawn only while the analyzer reports a found code.
        if (analyzer.overlayEnabled == false) {
            fillPaint.setColor(0xff00ff00);
            fillPaint.setStrokeWidth(3);

            //draw the lastScanLine?
            if (analyzer.hasScanLine == true) {
                fillPaint.setColor(0xff0000ff);
                int x1, y1, x2, y2;
                ScanRunTracker st = analyzer.lastLine;

                y1 = mapY(st.startX, st.startY, analyzer.width, analyzer.height, rotation);
                x1 = mapX(st.startX, st.startY, analyzer.width, analyzer.height, rotation);
                y2 = mapY(st.endX, st.endY, analyzer.width, analyzer.height, rotation);
                x2 = mapX(st.endX, st.endY, analyzer.width, analyzer.height, rotation);

                canvas.drawLine(x1, y1, x2, y2, fillPaint);
            }

            //if there is any text to draw? let's draw it then.
            if (resultText != null && customInfoDraw != null) {
                int infoBoxHeight = viewBounds.height();
                int infoBoxWidth = viewBounds.width() / 3;

                infoBoxHeight = infoBoxHeight / 2;
                // The box is half the view tall, vertically centred, and a third of the view wide
                // against the right edge; -1, -1 is passed in place of a code centre.
                scratchRect.top = viewBounds.top + (viewBounds.height() - infoBoxHeight) / 2;
                scratchRect.bottom = scratchRect.top + infoBoxHeight;
                scratchRect.left = viewBounds.right - infoBoxWidth;
                scratchRect.right = scratchRect.left + infoBoxWidth;

                customInfoDraw.drawCustomInfo(canvas, scratchRect, -1, -1);
            }
        } else if (analyzer.isFound() == true) {

            // A thick line joins the analyzer's centre point to its module point, both mapped into
            // the view.
            fillPaint.setColor(0x99ff0000);
            path.reset();

            int x1, x2, y1, y2;

            //Draw the line from the centre of the quiet zone to the edge...
            int moduleX = analyzer.getCenterX();
            int moduleY = analyzer.getCenterY();

            x1 = mapX(moduleX, moduleY, analyzer.width, analyzer.height, rotation);
            y1 = mapY(moduleX, moduleY, analyzer.width, analyzer.height, rotation);

            moduleX = analyzer.getModuleX();
            moduleY = analyzer.getModuleY();

            x2 = mapX(moduleX, moduleY, analyzer.width, analyzer.height, rotation);
            y2 = mapY(moduleX, moduleY, analyzer.width, analyzer.height, rotation);

            fillPaint.setStrokeWidth(6);
            canvas.drawLine(x1, y1, x2, y2, fillPaint);

            fillPaint.setColor(analyzer.getOutlineColor());
            fillPaint.setStrokeWidth(2);

            int dx1, dx2, dx3, dx4,
                    dy1, dy2, dy3, dy4;
            int cornerX, cornerY;

            //----------------------------------------
            // Get the top left corner
            //----------------------------------------
            cornerX = analyzer.getX1();
            cornerY = analyzer.getY1();

            // map to this view
            dx1 = mapX(cornerX, cornerY, analyzer.width, analyzer.height, rotation);
            dy1 = mapY(cornerX, cornerY, analyzer.width, analyzer.height, rotation);

            // The outline visits corners 1, 2, 4 and 3, then returns to corner 1; the
            // fill-and-stroke style set in init fills the enclosed area.
            this.path.moveTo(dx1, dy1);

            //----------------------------------------
            // Get the top right corner
            //----------------------------------------
            cornerX = analyzer.getX2();
            cornerY = analyzer.getY2();

            // map to this view
            dx2 = mapX(cornerX, cornerY, analyzer.width, analyzer.height, rotation);
            dy2 = mapY(cornerX, cornerY, analyzer.width, analyzer.height, rotation);
            this.path.lineTo(dx2, dy2);

            //----------------------------------------
            // Get the bottom left corner
            //----------------------------------------
            cornerX = analyzer.getX4();
            cornerY = analyzer.getY4();

            // map to this view
            dx4 = mapX(cornerX, cornerY, analyzer.width, analyzer.height, rotation);
            dy4 = mapY(cornerX, cornerY, analyzer.width, analyzer.height, rotation);
            this.path.lineTo(dx4, dy4);

            //----------------------------------------
            // Get the bottom right corner
            //----------------------------------------
            cornerX = analyzer.getX3();
            cornerY = analyzer.getY3();

            // map to this view
            dx3 = mapX(cornerX, cornerY, analyzer.width, analyzer.height, rotation);
            dy3 = mapY(cornerX, cornerY, analyzer.width, analyzer.height, rotation);
            this.path.lineTo(dx3, dy3);

            this.path.lineTo(dx1, dy1);

            canvas.drawPath(this.path, fillPaint);


            //draw the text on there!
            {
                String decodedText = analyzer.getDecodedText();


                //----------------------------------------
                // centre = intersection of the two diagonals,
                // smoothed over recent frames
                //----------------------------------------
                int cx = lastCx;
                // Starts from the previous centre, which is kept when either line is vertical in
                // view coordinates and its slope can't be computed.
                int cy = lastCy;

                long now = SystemClock.uptimeMillis();

                int u = (dx4 - dx1);
                int v = (dx3 - dx2);
                if (u != 0 && v != 0) {
                    //----------------------------------------
                    // line 1 - y = m1x + c1 - top ~ bottom
                    // (x1, y1) (x4, y4)
                    //
                    // m1 = y4 - y1/x4-x1
                    // c1 = (x4.y1 - x1.y4)/x4-x1
                    //----------------------------------------
                    float y_m1 = (dy4 - dy1) / (float) u;
                    float y_c1 = (dy1 * dx4 - dy4 * dx1) / (float) u;

                    //----------------------------------------
                    // line 2 - y = m2x + c2  - top ~ bottom
                    // (x2, y2) (x3, y3)
                    //
                    // m2 = y3 - y2/x3-x2
                    // c2 = (x3.y2 - x2.y3)/x3-x2
                    //----------------------------------------
                    float y_m2 = (dy3 - dy2) / (float) v;
                    float y_c2 = (dy2 * dx3 - dy3 * dx2) / (float) v;

                    float temp = y_m1 - y_m2;
                    // Solving m1*x + c1 = m2*x + c2 gives the crossing. Example: with corner 1 at
                    // (100,100), 4 at (300,300), 2 at (300,100) and 3 at (100,300), m1=1, c1=0,
                    // m2=-1 and c2=400, so cx=400/2=200 and cy=(400-0)/2=200.
                    cx = (int) ((y_c2 - y_c1) / temp);
                    cy = (int) ((y_m1 * y_c2 - y_m2 * y_c1) / temp);

                    // Within 300 ms of the last found frame, the new centre joins the history and
                    // the average of up to four samples is used; after a longer gap, the history
                    // is cleared and this frame's raw centre is used without being stored.
                    if (now - lastTime < 300) {
                        //average the last samples
                        addSample(cx, cy);
                        cx = getAverageCX();
                        cy = getAverageCY();
                    } else {
                        clearSamples();
                    }
                }

                lastCx = cx;
                lastCy = cy;
                // Updated on every found frame, including frames where the intersection was
                // skipped.
                lastTime = now;


                if (decodedText != null) {
                    // The text is centred horizontally on cx with its baseline at cy; textPaint
                    // keeps whatever size the result-text block below last set.
                    textPaint.getTextBounds(decodedText, 0, decodedText.length(), scratchRect);
                    canvas.drawText(decodedText, cx - (scratchRect.width() / 2), cy, textPaint);
                }

                //-------------------------------------
                //draw the custom info box?
                // use the coordinates to work out where it should go...
                // above or below the code
                //-------------------------------------
                if (customInfoDraw != null) {
                    // dy1 to dy4 are passed as the y-values of corners 1 to 4, and drawInfoBox
                    // pairs them into diagonals and edges.
                    drawInfoBox(canvas, cx, cy, dy1, dy2, dy3, dy4);
                }
            }
        }



        //----------------------------------------
        // draw the text
        //----------------------------------------
        String retStr = resultText;
        if(retStr != null)
        {
            textPaint.setTextSize(this.textSize);
            // The result baseline sits one descent above the bar, so descenders don't overlap it.
            int yPad = (int)textPaint.descent();

            int y = viewBounds.bottom - yPad - bottomOffset;
            int x = viewBounds.left;

            //draw the text?
            int ptSize = (int) textPaint.getFontSpacing() / 4;

            // ptSize, a quarter of the font spacing, is both the left inset and how far the result
            // is lifted.
            int y2 = y - ptSize;

            float pt = textPaint.getTextSize();

            textPaint.setColor(0xffffffff);
            canvas.drawText(retStr, x+ptSize, y2, textPaint);

            // pt is the full text size, captured before the labels shrink the paint, so the labels
            // step up by full-size lines: the first label sits two text sizes above the result,
            // and topLabel sits one more above when subLabel is also shown.
            y2-= (int) pt;

            //-----------------------------------------------------------------
            // check to see if there is a second label string to display?
            //-----------------------------------------------------------------
            if(this.subLabel != null)
            {
                //slightly smaller
                textPaint.setTextSize(this.textSize*0.75f);
                y2 = (int) (y2 - pt);

                canvas.drawText(subLabel, x+ptSize, y2, textPaint);
            }

            if(this.topLabel != null)
            {
                //slightly smaller
                textPaint.setTextSize(this.textSize*0.85f);


                y2 = (int) (y2 - pt);

                canvas.drawText(topLabel, x+ptSize, y2, textPaint);
            }

            //-----------------------------------------------------------------
            // if we have any labels to paint?
            //-----------------------------------------------------------------

            textPaint.setTextSize(this.textSize*0.7f);

            // The format name and prefix description are drawn at 0.7 size, right-aligned one font
            // spacing in from the right edge: the description on the result's row and the format
            // name one spacing above it.
            int yPos = y - ptSize;
            yPad = (int)textPaint.descent();
            x = viewBounds.right;


            x-= (int)textPaint.getFontSpacing();



            if(resultMeta != null)
            {
                textPaint.getTextBounds(resultMeta, 0, resultMeta.length(), textBounds);
                int xPos2 = x - textBounds.width();

                textPaint.setColor(0xffffffff);
                canvas.drawText(resultMeta, xPos2, yPos, textPaint);

            }

            yPos = yPos - (int)textPaint.getFontSpacing();
            x = viewBounds.right;
            x-= (int)textPaint.getFontSpacing();

            if(resultLabel != null)
            {
                textPaint.getTextBounds(resultLabel, 0, resultLabel.length(), textBounds);
                int xPos2 = x - textBounds.width();

                textPaint.setColor(0xffffffff);
                canvas.drawText(resultLabel, xPos2, yPos, textPaint);
            }

        }

        // The bar is drawn last, so it stays on top of everything else.
        if (hasTorch) {
            torchButton.draw(canvas);
        }


        bottomBar.drawBar(canvas);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (detector == null) return false;

        try {


                    // Each handled event returns true, so the detector's factor is relative to the
                    // previous event and multiplying accumulates the pinch: 1.2 * 1.5 = 1.8, and a
                    // later 0.5 gives 0.9, which is raised back to 1.2. No upper limit is applied
                    // here.
                    zoomScale *= detector.getScaleFactor();
                    if (zoomScale < 1.2) zoomScale = 1.2f;

                    ScannerController engine = null;
                    if (this.engineRef != null)
                        engine = this.engineRef.get();
                    if (engine != null) {
                        engine.setZoom(zoomScale);
                    }
        }
        catch(Throwable t)
        {
            return false;
        }

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true lets the detector go on to deliver onScale events for this gesture.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Every size change re-lays out the torch button and the bar, resets the centre history
        // and re-checks the display rotation.
        layoutViews();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try
        {
            boolean overTorchButton = false;
            boolean overBar = false;
            boolean overView = false;

            // The torch button sees the touch only when it is shown. The bar always sees it, even
            // when the torch button took it, and the pinch detector only gets touches that neither
            // consumed.
            if (hasTorch) {
                overTorchButton = torchButton.onTouchEvent(ev, 0);
            }

            overBar = bottomBar.onTouchEvent(ev);

            if(overTorchButton || overBar) overView = true;

            if(scaleDetector != null && overView == false) return scaleDetector.onTouchEvent(ev);

            return overView;
        }
        catch(Throwable t)
        {

        }

        // Reached only when something above threw; the touch is then reported as consumed.
        return true;
    }

    private void toggleTorch()
    {
        ScannerController engine = getEngine();
        // Without a live controller nothing changes, so torchOn and the button stay as they were.
        if(engine == null) return;

        if(torchOn == true)
        {
            torchButton.reset();
            torchOn = false;

            engine.torchOff();
        }
        else
        {
            torchButton.lock();
            torchOn = true;

            engine.torchOn();
        }
    }




    public void setAnalyzer(ScanEngine analyzer)
    {
        // Clearing first means a null analyzer detaches the view, and onDraw then draws nothing; a
        // non-null analyzer gets this view as its result callback.
        analyzerRef = null;

        if(analyzer == null) return;

        analyzerRef = new WeakReference<ScanEngine>(analyzer);
        analyzer.setResultCallback(this);
    }

    public void setHasTorch(boolean v)
    {
        // Only affects drawing and touch handling of the torch button; it does not switch the
        // torch.
        this.hasTorch = v;
    }


    //-------------------------------------
    // Re-reads the display rotation and
    // notifies the engine when it changed
    //-------------------------------------
    private void updateRotation()
    {
        try
        {
            ScannerController engine = getEngine();
            if(engine == null) return;

            // ROTATION_0 and any unlisted value keep 0.
            int newRotation = 0;

            Context ctx = getContext();
            if (ctx == null) return;

            WindowManager manager = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
            int displayRotation = manager.getDefaultDisplay().getRotation();

            switch(displayRotation)
            {
                case Surface.ROTATION_90:
                    newRotation = 90;
                    break;
                case Surface.ROTATION_180:
                    newRotation = 180;
                    break;
                case Surface.ROTATION_270:
                    newRotation = 270;
                    break;
            }

            // Only a change in rotation asks the controller's engine to update the preview size;
            // init sets rotation without this call.
            if(newRotation != rotation)
            {
                engine.getEngine().updatePreviewSize();
            }

            rotation = newRotation;
        }
        catch(Throwable t)
        {
        }
    }

    //--------------------------------------------------------------------------
    // setSDKListener
    //--------------------------------------------------------------------------
    public void setSDKListener(BelsarixSDKListener listener)
    {
        // Must be called before init for the action segments to appear; onScanResult and
        // onSegmentClicked read the listener on each call.
        sdkListener = listener;
    }

    private void maskText()
    {
        // Keeps the first half, rounded down, and replaces the rest with asterisks, so "12345"
        // becomes "12***"; strings of length 0 or 1 are left unchanged.
        if(resultText == null) return;

        int len = resultText.length();
        if(len <=1) return;

        int halfLen = len/2;

        String str = resultText.substring(0, halfLen);
        StringBuilder stringBuilder = new StringBuilder(str);

        int rem = len - halfLen;
        for(int i=0; i<rem; i++)
        {
            stringBuilder.append('*');
        }

        resultText = stringBuilder.toString();
    }


    private void clearSamples()
    {
        int historyLen = historyX.length;
        // After this, getAverageCX and getAverageCY return 0 until a sample is added.
        historyCount = 0;
        for(int i=0; i<historyLen; ++i)
        {
            historyX[i] = 0;
            historyY[i] = 0;
        }
    }



    /**
     * No setup happens here: until init runs, density is 1.0, there is no pinch detector, and
     * there is no sound or custom info drawer.
     */
    public CustomTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public CustomTextureView(Context context) {
        super(context);
    }
    public CustomTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
