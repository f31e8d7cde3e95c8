/*
 * Keeps trial activation state in the activity's preferences and, on a background thread, posts
 * the app key, two caller-supplied codes and a seed as a multipart form. validate loads the saved
 * state first. On first activation it sets the start day and seed and starts a check. After a
 * passed check it checks again only once more than 365 days have passed; otherwise it starts a
 * check on every call. The worker reads the reply: a pass marker saves passed as true, and a
 * reject marker calls the listener.
 */
package com.belsarix.barcodescansdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class TrialChecker {

    private boolean passed = false;
    private boolean activated = false;
    private int startDay = 0;
    private int primaryCode = 0;
    private int secondaryCode = 0;
    private int seed = 0;

    private String appKey;
    private String appKeyField;
    private String primaryField;
    private String secondaryField;
    private String seedField;
    private String activatedKey;
    private String passedKey;
    private String startDayKey;
    private String seedKey;

    private StringBuilder body;
    private int partCount;
    private String boundary;

    private Activity activity;
    private ValidationListener listener;

    /**
     * Whole days from a fixed reference day to now, clamped to zero if the clock is earlier;
     * integer division makes 36 hours count as 1 day.
     */
    private int daysSince2000() {
        Calendar calendar = Calendar.getInstance();
        Date currentDate = calendar.getTime();
        calendar.set(Calendar.YEAR, 2000);
        calendar.set(Calendar.MONTH, Calendar.JUNE);
        calendar.set(Calendar.DAY_OF_MONTH, 7);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date startDate = calendar.getTime();
        long ms = (currentDate.getTime() - startDate.getTime());
        if (ms < 0) ms = 0;
        int days = (int)(ms / 1000 / 60 / 60 / 24);
        return days;
    }

    /**
     * Seed is uptime XOR a Random seeded by that uptime, then XOR both codes.
     */
    private int mixSeed(int i0, int i1) {
        int jit = (int)SystemClock.uptimeMillis();
        int res = (jit ^ (new Random(jit)).nextInt());
        res ^= i0;
        res ^= i1;
        return res;
    }

    /**
     * Runs the request off the calling thread and swallows any exception.
     */
    protected class ValidationThread extends Thread {

        protected Context context = null;

        public ValidationThread(Context ctx) {
            super();
            this.context = ctx;
        }

        @Override
        public void run() {
            try {
                sendRequest(this.context);
            } catch (Throwable e) {}
        }

    }

    private void startValidation(Activity activity, ValidationListener listener) {
        // Both are stored before the null checks, so they are kept even when no thread starts;
        // sendRequest clears them when it finishes.
        this.listener = listener;
        this.activity = activity;
        if (null==this.activity)
            return;
        if (null==listener)
            return;
        try {
            (new ValidationThread(this.activity)).start();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public boolean validate(Activity activity,
                            int primary, int secondary, ValidationListener listener) {

        try {
            this.loadPrefs(activity);

            primaryCode = primary;
            secondaryCode = secondary;

            // On first activation the new state is held only in fields; it is saved when a later
            // pass is stored.
            if (!this.activated)
            {
                this.passed = false;
                this.startDay = daysSince2000();
                this.seed = mixSeed(primary, secondary);
                this.activated = true;

                startValidation(activity, listener);
                return true;
            }

            if (this.passed) {
                // Example: startDay 8000 and today 8366 give 366, which is more than 365, so
                // passed is cleared, today becomes the new start, the state is saved and a new
                // check begins.
                int elapsed = daysSince2000() - this.startDay;
                if (elapsed > 365) {
                    this.passed = false;
                    this.startDay = daysSince2000();
                    this.savePrefs(activity);
                    startValidation(activity, listener);
                }
                return true;
            }

            // Not yet passed, so a new background check starts on every call.
            startValidation(activity, listener);
        }
        catch (Throwable t) {}

        // Every path returns true, including failures while loading or starting.
        return true;
    }

    /**
     * Fields are written in this order: app key, primary, secondary, seed, then the closing
     * boundary.
     */
    private void writeForm(Context ctx, OutputStream os) throws IOException {

        writeField(os, appKeyField, appKey);
        writeField(os, primaryField, ""+primaryCode);
        writeField(os, secondaryField, ""+secondaryCode);
        writeField(os, seedField, (""+seed));

        finishMultipart(os);
    }

    private void finishMultipart(OutputStream os) throws IOException {

        clearBody();

        // The closing delimiter is the boundary followed by two hyphens.
        body.append("--"+boundary+"--");
        body.append("\r\n");

        flushBody(os);
        os.flush();
    }

    private void writeField(OutputStream os, String fname, String value) throws IOException {

        clearBody();

        if (0!=partCount)
            body.append("\r\n");

        // Each part is the delimiter, a Content-Disposition header naming the field, a blank line,
        // then the value and CRLF.
        body.append("--"+boundary);
        body.append("\r\n");
        body.append("Content-Disposition: form-data; name=\""+fname+"\"");
        body.append("\r\n");
        body.append("\r\n");
        body.append(value);
        body.append("\r\n");

        flushBody(os);
        os.flush();
    }

    private void clearBody() {
        int bodyLen = body.length();
        if (bodyLen<=0)
            return;
        body.delete(0, bodyLen);
    }

    /**
     * Encodes the buffer as UTF-8 and writes it; a write failure is only logged, and the buffer is
     * cleared either way.
     */
    private void flushBody(OutputStream os) {

        if (body.length()<=0)
            return;

        String bodyString = body.toString();

        byte[] bytes = null;
        try {
            bytes = bodyString.getBytes("UTF-8");
        }
        catch (Throwable te) {}

        if (null!=bytes) {
            try {
                os.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        clearBody();
    }

    protected void savePrefs(Activity activity) {
        if (null==activity)
            return;
        try {
            // Mode 0 is private mode, and all four values go in one commit.
            SharedPreferences prefs = activity.getPreferences(0);
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putBoolean(activatedKey, this.activated);
            prefEditor.putInt(seedKey, this.seed);
            prefEditor.putInt(startDayKey, this.startDay);
            prefEditor.putBoolean(passedKey, this.passed);
            prefEditor.commit();
        } catch (Throwable te) {}
    }

    protected void loadPrefs(Activity activity) {
        if (null==activity)
            return;
        try {
            SharedPreferences prefs = activity.getPreferences(0);
            // Missing keys fall back to 0 and false, so a fresh install counts as not activated.
            this.seed = prefs.getInt(seedKey, 0);
            this.activated = prefs.getBoolean(activatedKey, false);
            this.startDay = prefs.getInt(startDayKey, 0);
            this.passed = prefs.getBoolean(passedKey, false);
        } catch (Throwable te) {}
    }

    protected void sendRequest(Context ctx) {

        HttpURLConnection httpConn = null;
        // The boundary is the current time in milliseconds; it changes with each request and is
        // shared with writeForm through the field.
        boundary = ""+System.currentTimeMillis();

        try {
            String urlWithHost = "http://www.scanner-sdk.example/app/receive.php";
            URL url = new URL( urlWithHost );
            httpConn = (HttpURLConnection)url.openConnection();
        }
        catch (Throwable t) {
            t.printStackTrace();
            httpConn = null;
        }

        if (null!=httpConn) {
            try {
                httpConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");
                httpConn.setUseCaches(false);
                httpConn.setConnectTimeout(12000);
                httpConn.setRequestMethod("POST");
                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);

                httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                // The stream is flushed and closed in finally, even if writing the form throws,
                // before the response code is read.
                OutputStream os = new BufferedOutputStream(httpConn.getOutputStream());
                try {
                    writeForm(ctx,os);
                }
                finally {
                    os.flush();
                    os.close();
                }

                int resCode = httpConn.getResponseCode();
                // The body is read only on HTTP 200, with its lines joined without separators.
                if( resCode == HttpURLConnection.HTTP_OK)
                {
                    InputStream responce = httpConn.getInputStream();
                    InputStreamReader reader = new InputStreamReader(responce);
                    BufferedReader bR = new BufferedReader(reader);

                    StringBuffer buf = new StringBuffer();

                    String line;
                    while ((line = bR.readLine()) != null) {
                        buf.append(line);
                    }

                    bR.close();

                    String recvLine = buf.toString();

                    // If both markers appear, the pass wins; a reply with neither leaves the state
                    // unchanged.
                    if (recvLine.contains("OK you can go")) {
                        this.passed = true;
                        this.savePrefs(activity);
                    } else if (recvLine.contains("you shall not pass")) {
                        listener.onRejected();
                    }

                    System.out.println(recvLine);

                }
                else{
                    System.out.println("Error");
                }
            }
            catch (Throwable t3) {
                t3.printStackTrace();
            }
            finally {
                if (null!=httpConn)
                    httpConn.disconnect();
            }
        }

        // Cleared after every attempt, whatever the outcome, so the activity and listener are not
        // held past the request.
        this.listener = null;
        this.activity = null;

    }

    public interface ValidationListener {
        void onRejected();
    }

    public TrialChecker() {
    }

}
