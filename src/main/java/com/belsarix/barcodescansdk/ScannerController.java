/*
 * Coordinates a camera-based scanner. It holds a CameraController, finds the preview and overlay
 * views from whichever host is set (a ScanDialog, a CameraActivity or a ViewProvider), and
 * forwards zoom, torch, focus and decoder settings to the engine or its ScanEngine. startScan runs
 * the optional TrialChecker before starting the engine, and a later rejection arrives through
 * onRejected, which shows a toast and shuts down. Lens focus and a per-day usage count live in the
 * activity's private preferences: they are loaded when an activity is attached and saved on close
 * or shutdown.
 */
package com.belsarix.barcodescansdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraManager;
import android.view.TextureView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public class ScannerController implements TrialChecker.ValidationListener {
    private CameraController engine = new CameraController();
    private Activity activity = null;
    private ScanDialog dialog = null;
    protected String title = "Belsarix";
    private String closeLabel = "Close";
    protected float lensFocus = 0;
    private ViewProvider surfaceProvider = null;
    private BelsarixSDKListener listener = null;
    private BelsarixSDKCustomInfoDraw infoDraw = null;
    private int width = 0;
    private int height = 0;
    protected boolean enabled = false;
    /**
     * Counts checkUsageLimit calls on the day stored in reportDay; it resets to 0 when the day
     * changes.
     */
    private int reportCount = 0;
    /**
     * Whole days since a fixed base date, as computed in checkUsageLimit.
     */
    private int reportDay = 0;
    protected boolean demo = false;
    protected String licenseCode = "0";
    /**
     * While this is 31, checkExpiry returns at once without testing any date.
     */
    protected int checkCode=31;
    protected TrialChecker validator = null;
    protected boolean dailyLimited=false;

    protected interface ViewProvider {
        CustomTextureView display();

        TextureView texture();
    }

    public ScannerController() {
        if (demo) {
            title = "(Belsarix DEMO)";
        }
    }

    /**
     * Compares the current time with a fixed calendar date. Calendar months are zero-based, so the
     * month set below is one later than its number reads. The ArithmeticException raised once that
     * date has passed propagates out of start2.
     */
    private void checkExpiry() {
        if(checkCode==31){
            return;
        }
        Calendar cal1 = Calendar.getInstance();

        java.util.Date at1 = cal1.getTime();


        Calendar expDate = Calendar.getInstance();
        expDate.set(Calendar.YEAR, 2020);
        expDate.set(Calendar.MONTH, 5);
        expDate.set(Calendar.DAY_OF_MONTH, 7);
        expDate.set(Calendar.HOUR_OF_DAY, 0);
        expDate.set(Calendar.MINUTE, 0);
        expDate.set(Calendar.SECOND, 0);
        expDate.set(Calendar.MILLISECOND, 0);
        java.util.Date exp = expDate.getTime();
        long diff = exp.getTime() - at1.getTime();
        if(diff<0){
                // deliberately divides by zero once the expiry date has passed
                long dd=diff/(diff-diff);
        }
    }

    @Override
    public void onRejected() {
        showToast("Device validation failed");
        shutdown();
    }


    /**
     * Values below 1 are clamped to 1 before reaching the engine, so 0.5 becomes 1.
     */
    protected void setZoom(float z) {
        if (z < 1) {
            z = 1;
        }
        if (engine == null) {
            return;
        }
        engine.setZoom(z);
    }

    protected void setSize(int w, int h) {
        width = w;
        height = h;
    }


    /**
     * Preferences are read only when a non-null activity is attached. Attaching null keeps the
     * current lensFocus and counters in memory.
     */
    protected void attachActivity(Activity act) {
        activity = act;
        if (act != null) {
            loadPreferences();
        }
    }

    protected void setCustomInfoDraw(BelsarixSDKCustomInfoDraw draw) {
        infoDraw = draw;
    }

    public void setListener(BelsarixSDKListener listener) {
        this.listener = listener;
    }

    public void setDialog(ScanDialog dialog) {
        this.dialog = dialog;
    }

    public void setSurfaceProvider(ViewProvider t) {
        surfaceProvider = t;
    }

    /**
     * In demo mode the suffix is appended to the given title, or replaces a null title: "Scan"
     * becomes "Scan (Belsarix DEMO)".
     */
    protected void setTitle(String t) {
        title = t;
        if (demo) {
            if (title != null) {
                title += " (Belsarix DEMO)";
            } else {
                title = "(Belsarix DEMO)";
            }
        }
    }

    /**
     * Returns quietly when no display view is reachable; errors thrown by the view are printed,
     * not rethrown.
     */
    public void drawText(String main, String sub) {
        CustomTextureView disp = getDisplayView();
        if (disp == null) {
            return;
        }
        try {
            disp.setTitleTexts(main, sub);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    protected void setValidationMode(boolean enabled) {
        ScanEngine s = getDecoder();
        if (s == null) {
            return;
        }
        s.setOverlayEnabled(enabled);
    }

    /**
     * Any exception from the decoder configuration is swallowed, so a failed call leaves no trace
     * for the caller.
     */
    protected void setFormatEnabled(boolean enabled, int format) {
        try {
            ScanEngine engine = getDecoder();
            if (engine == null) {
                return;
            }
            engine.configureLineDecoder(enabled, format);
        } catch (Throwable te) {
        }
    }

    protected void validateBarcode(boolean valid, String text) {
        ScanEngine e = getDecoder();
        if (e == null) {
            return;
        }
        e.recordResult(valid, text);
    }

    protected Activity getActivity() {
        return activity;
    }

    /**
     * lensFocus is stored before the engine call, so the value is kept and later saved even if
     * setFocusDistance throws.
     */
    protected void setLensFocus(float f) {
        try {
            lensFocus = f;
            engine.setFocusDistance(f);
        } catch (Throwable t) {
        }
    }


    protected void showToast(String s) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        try {
            Toast.makeText(activity, s, Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
        }
    }

    /**
     * Sets the decoder's fastMode flag; hasTargetLines reads the same flag back.
     */
    protected void setTargetLines(boolean b) {
        try {
            ScanEngine decoder = engine.getDecoder();
            if (decoder != null) {
                decoder.fastMode = b;
            }
        } catch (Throwable t) {
        }
    }

    protected void setFocusRange(float level) {
        try {
            engine.setFocusRange(level);
        } catch (Throwable th) {
        }
    }

    protected void setCloseLabel(String closeLabel) {
        this.closeLabel = closeLabel;
    }

    protected void setQrMode(boolean b) {
        try {
            ScanEngine e = getDecoder();
            if (e == null) {
                return;
            }
            e.setQrMode(b);
        } catch (Throwable th) {
        }
    }

    protected boolean hasFlash() {
        if (engine == null) {
            return false;
        }
        return engine.flashAvailable;
    }

    protected void torchOff() {
        if (engine == null) {
            return;
        }
        engine.setFlash(false);
    }

    protected void torchOn() {
        if (engine == null) {
            return;
        }
        engine.setFlash(true);
    }

    /**
     * When a validator is present, validation must pass first; a false result shows a toast and
     * leaves the engine stopped. This controller is passed as the validation listener, so a later
     * rejection lands in onRejected. With no validator, the engine starts directly.
     */
    protected void startScan() {
        if(validator!=null) {
            boolean ok=validator.validate(getActivity(),width,height,this);
            if(!ok){
                showToast("device validation failed");
                return;
            }
        }
        engine.start();
    }

    protected ScanEngine getDecoder() {
        return engine.getDecoder();
    }


    /**
     * The expiry check runs before the host is attached, so an exception from it prevents
     * attachHost.
     */
    protected void start2() {
        checkExpiry();
        engine.attachHost(this);
    }

    /**
     * Clears the surface provider first and then needs an activity to save preferences and tear
     * down. A dialog is dismissed and dropped; otherwise only a CameraActivity host is finished,
     * and any other activity keeps running.
     */
    protected void close() {
        surfaceProvider = null;
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        savePreferences();
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            dialog = null;
            System.gc();
        } else {
            if (activity instanceof CameraActivity) {
                activity.finish();
            }
        }
    }

    protected CameraController getEngine() {
        return engine;
    }

    /**
     * Saves preferences, then closes the camera engine. Unlike close, it leaves the host view and
     * activity alone.
     */
    protected void shutdown() {
        savePreferences();
        engine.close();
    }

    protected CameraManager getCameraManager() {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        return manager;
    }

    /**
     * Host precedence is dialog, then CameraActivity, then surface provider, and getDisplayView
     * uses the same order so both views come from one host. With no activity attached this returns
     * null even if a dialog is set.
     */
    protected TextureView getPreviewTexture() {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        if (dialog != null) {
            return dialog.getTextureView();
        } else {
            if (activity instanceof CameraActivity) {
                return ((CameraActivity) activity).getTextureView();
            } else {
                if (surfaceProvider != null) {
                    return surfaceProvider.texture();
                } else {
                    return null;
                }
            }
        }
    }

    protected CustomTextureView getDisplayView() {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        if (dialog != null) {
            return dialog.getCustomView();
        } else {
            if (activity instanceof CameraActivity) {
                return ((CameraActivity) activity).getCustomView();
            } else {
                if (surfaceProvider != null) {
                    return surfaceProvider.display();
                } else {
                    return null;
                }
            }
        }
    }

    public BelsarixSDKListener getListener() {
        return listener;
    }

    /**
     * commit writes synchronously, so focus and both counters are stored before this returns; any
     * failure is ignored.
     */
    protected void savePreferences() {
        try {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putFloat("belsarix_lens_f", lensFocus);
            editor.putInt("day_report_belsarix", reportDay);
            editor.putInt("count_report_belsarix", reportCount);
            editor.commit();
        } catch (Throwable t) {
        }
    }

    /**
     * A missing key reads as 0 for focus, day and count alike.
     */
    protected void loadPreferences() {
        try {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
            lensFocus = pref.getFloat("belsarix_lens_f", 0);
            reportDay = pref.getInt("day_report_belsarix", 0);
            reportCount = pref.getInt("count_report_belsarix", 0);
        } catch (Throwable t) {
        }
    }

    /**
     * Without dailyLimited, calls are counted per day, where the day number is whole seconds since
     * a fixed base date divided by 86400. A new day resets the count, calls 1 to 10 on one day
     * return true, and the 11th and later return false; the reportCount<0 test also rejects a
     * wrapped counter. Counts persist only through savePreferences. With dailyLimited, the result
     * depends only on whether now is before a fixed cutoff date.
     */
    protected boolean checkUsageLimit() {
        Calendar now = Calendar.getInstance();
        java.util.Date n = now.getTime();



        if(!dailyLimited) {
             Calendar cal = Calendar.getInstance();
             cal.set(Calendar.YEAR, 2000);
             cal.set(Calendar.MONTH, 1);
             cal.set(Calendar.DAY_OF_MONTH, 1);
             cal.set(Calendar.HOUR_OF_DAY, 0);
             cal.set(Calendar.MINUTE, 0);
             cal.set(Calendar.SECOND, 0);
             cal.set(Calendar.MILLISECOND, 0);
             java.util.Date d = cal.getTime();
             long diff = (n.getTime() - d.getTime()) / 1000;
             diff = diff / 86400;
             int nd = (int) diff;
             if (nd != reportDay) {
                 reportDay = (int) diff;
                 reportCount = 0;
             }
             reportCount++;
             if ( reportCount > 10 || reportCount<0) {
                return false;
             }
        }else{
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, 2019);
            cal.set(Calendar.MONTH, 6);
            cal.set(Calendar.DAY_OF_MONTH, 2);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            java.util.Date exp=cal.getTime();
            long diff=exp.getTime() - n.getTime();
            if(diff>0){
                return true; //ok during trial
            }else{
                return false;
            }
        }

        return true;
    }

    protected int getEngineWidth() {
        if (engine == null) {
            return 0;
        }
        return engine.getScanWidth();
    }

    protected int getEngineHeight() {
        if (engine == null) {
            return 0;
        }
        return engine.getScanHeight();
    }


    protected String getCloseLabel() {
        return closeLabel;
    }

    protected BelsarixSDKCustomInfoDraw getCustomInfoDraw() {
        return infoDraw;
    }


    /**
     * Returns false when there is no decoder or the lookup throws.
     */
    protected boolean hasTargetLines() {
        try {
            ScanEngine decoder = engine.getDecoder();
            if (decoder != null) {
                return decoder.fastMode;
            }
        } catch (Throwable t) {
        }
        return false;
    }

}
