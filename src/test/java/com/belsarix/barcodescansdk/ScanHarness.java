package com.belsarix.barcodescansdk;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;
import android.util.Size;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test-side camera: a back camera in Robolectric's CameraManager, frames rendered from ZXing
 * barcodes and handed to the controller the way its ImageReader would, and a listener that
 * records what the app would receive.
 */
final class ScanHarness
{
    static final int WIDTH = 640;
    static final int HEIGHT = 480;

    static void addBackCamera(Context context)
    {
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(chars);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(WIDTH, HEIGHT));
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", chars);
    }

    /** Starts a session in the full-screen dialog, as BelsarixSDK.startScan does after the licence check. */
    static ScanDialog startDialog(Activity activity, ScannerController scanner, BelsarixSDKListener listener)
    {
        scanner.setListener(listener);
        ScanDialog dialog = new ScanDialog(activity, scanner);
        dialog.show();
        idle();
        return dialog;
    }

    /**
     * Waits for the back camera to open, then makes the preview surface available as the system
     * would, so that the capture session configures and the first repeating request goes out.
     */
    static void openSession(CameraController camera, TextureView texture) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 5000;
        while (camera.cameraDevice == null && System.currentTimeMillis() < end)
            Thread.sleep(10);
        SurfaceTexture surface = new SurfaceTexture(false);
        texture.setSurfaceTexture(surface);
        camera.onSurfaceTextureAvailable(surface, WIDTH, HEIGHT);
        idle();
    }

    static void tap(View view, float x, float y)
    {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A light frame with the barcode drawn dark across its middle, 3 pixels a module, turned by angle degrees. */
    static byte[] render(BarcodeFormat format, String text, double angle) throws Exception
    {
        BitMatrix row = new MultiFormatWriter().encode(text, format, 0, 1);
        byte[] luma = new byte[WIDTH * HEIGHT];
        Arrays.fill(luma, (byte) 230);
        double cos = Math.cos(Math.toRadians(angle));
        double sin = Math.sin(Math.toRadians(angle));
        for (int y = 0; y < HEIGHT; y++)
        {
            for (int x = 0; x < WIDTH; x++)
            {
                double dx = x - WIDTH / 2.0;
                double dy = y - HEIGHT / 2.0;
                int module = (int) Math.floor((dx * cos + dy * sin) / 3 + row.getWidth() / 2.0);
                double across = dy * cos - dx * sin;
                if (Math.abs(across) < 200 && module >= 0 && module < row.getWidth() && row.get(module, 0))
                    luma[y * WIDTH + x] = 20;
            }
        }
        return luma;
    }

    /** An ImageReader whose every image holds the given luma plane, as the camera's reader would. */
    static ImageReader reader(byte[] luma)
    {
        Image.Plane plane = mock(Image.Plane.class);
        when(plane.getBuffer()).thenAnswer(call -> ByteBuffer.wrap(luma));
        when(plane.getRowStride()).thenReturn(WIDTH);
        Image image = mock(Image.class);
        when(image.getPlanes()).thenReturn(new Image.Plane[] {plane});
        ImageReader reader = mock(ImageReader.class);
        when(reader.acquireLatestImage()).thenReturn(image);
        return reader;
    }

    /**
     * Feeds the frame the way the camera does, for millis or, with untilFirst, until the first
     * result, and returns every result that the listener got meanwhile.
     */
    static List<String[]> scan(CameraController camera, Listener listener, byte[] luma, long millis, boolean untilFirst) throws InterruptedException
    {
        ImageReader reader = reader(luma);
        CameraController.ImageAvailableListener frames = camera.new ImageAvailableListener();
        List<String[]> results = new ArrayList<>();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !(untilFirst && results.size() > 0))
        {
            frames.onImageAvailable(reader);
            String[] result = listener.results.poll(30, TimeUnit.MILLISECONDS);
            if (result != null)
                results.add(result);
        }
        return results;
    }

    /** Keeps the texts drawn on it, and the paint's colour at the time of each line and path. */
    static class RecordingCanvas extends Canvas
    {
        final List<String> texts = new ArrayList<>();
        final List<Integer> lineColors = new ArrayList<>();
        final List<Integer> pathColors = new ArrayList<>();

        @Override public void drawText(String text, float x, float y, Paint paint) { texts.add(text); }
        @Override public void drawLine(float x1, float y1, float x2, float y2, Paint paint) { lineColors.add(paint.getColor()); }
        @Override public void drawPath(Path path, Paint paint) { pathColors.add(paint.getColor()); }
    }

    static class Listener implements BelsarixSDKListener
    {
        final BlockingQueue<String[]> results = new LinkedBlockingQueue<>();
        String action1Text = null;
        String action2Text = null;
        int action1Calls = 0;
        int action2Calls = 0;

        @Override public void onScanResult(String value, String formatName) { results.add(new String[] {value, formatName}); }
        @Override public String getAction1Text() { return action1Text; }
        @Override public String getAction2Text() { return action2Text; }
        @Override public void onAction1() { action1Calls++; }
        @Override public void onAction2() { action2Calls++; }
    }
}
