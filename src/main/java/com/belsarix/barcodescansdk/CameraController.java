/*
 * Runs a back-facing camera through the camera2 API to feed frames to a barcode decoder while
 * drawing a preview on the host's TextureView. attachHost picks the camera, its output size and
 * its focus capabilities. start creates a background handler thread, an ImageReader and the
 * device, and the device's open callback leads to createPreviewSession; the configured callback
 * sets the focus mode and zoom, which issues the first repeating request. Each reader frame is
 * copied and analysed by ScanLineDetector, whose results drive focus stepping, exposure changes
 * and ScanEngine.submitFrame. The zoom, flash, exposure and focus paths all edit the shared
 * requestBuilder and resend it through updateRepeatingRequest.
 */
package com.belsarix.barcodescansdk;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class CameraController implements TextureView.SurfaceTextureListener {
    /**
     * Held weakly, so getHost can return null once the host is collected; every caller that uses
     * the host must allow for that.
     */
    protected WeakReference<ScannerController> host= null;

    protected String cameraId = null;

    /**
     * Starts at 0x0 and is replaced in attachHost; the ImageReader, the preview buffer size and
     * the decoder are all configured from it, so it must be set before start.
     */
    protected Size previewSize = new Size(0, 0);
    protected CameraDevice cameraDevice = null;
    protected int sensorOrientation = 0;

    private Handler cameraHandler = null;
    private HandlerThread cameraThread = null;

    private CaptureRequest.Builder requestBuilder = null;

    private CameraCaptureSession captureSession = null;

    /**
     * surfaceReady and previewPending form a handshake: if the session is requested before the
     * TextureView has a surface, previewPending defers it to onSurfaceTextureAvailable.
     */
    private boolean surfaceReady = false;
    private boolean previewPending = false;

    private ImageReader imageReader = null;
    /**
     * Non-null only while onImageAvailable is running processFrame; it is a view of image memory
     * released right after.
     */
    private ByteBuffer frameBuffer = null;

    private CaptureResultCallback captureCallback = new CaptureResultCallback();

    private ScanEngine decoder = new ScanEngine();
    private ScanLineDetector frameProcessor = new ScanLineDetector();

    private boolean manualFocus = false;
    private float minFocusDistance = 10;
    private ZoomController focusController = new ZoomController();

    /**
     * Counts processed frames; lastFocusFrame and lastFocusRequestFrame are stored in the same
     * units, and all three reset together past 1,000,000.
     */
    private long frameCount = 0;

    private long lastFocusFrame = 0;
    private long lastFocusRequestFrame = 0;

    private float zoomScale = 1;

    /**
     * Least number of frames between focus steps; useShortFocusDelay sets 1 and useLongFocusDelay
     * sets 4.
     */
    private long focusDelayFrames = 3;
    private boolean focusPending = false;
    private boolean barcodeFound = false;
    private boolean focusSettled = false;
    private int frameFlags = 0;
    private float maxZoom = 1f;

    private Rect activeArea = new Rect();

    public boolean flashAvailable = false;

    private int imageFormat = ImageFormat.YUV_420_888;

    private ExposureController exposureController = new ExposureController();

    /**
     * Picks the output size whose longer side lies in (2500, 3000] closest to 2500, or else the
     * size with the largest longer side not above 3000, and falls back to previewSize. Example:
     * from 4000x3000, 2592x1944 and 1920x1080, 4000 is skipped and 2592 gives a difference of 92,
     * so 2592x1944 is returned; from 1920x1080 and 1280x720 the result is 1920x1080.
     */
    private Size chooseOutputSize(CameraCharacteristics characteristics) {
        int minSize = 2500;
        int maxSize = 3000;


        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
            return previewSize;
        }

        // The format is chosen before asking for sizes because output sizes are listed per format.
        // YV12 is used below API 23 whenever supported, and on newer releases only if
        // ScanFlags.enabled is set.
        imageFormat = ImageFormat.YUV_420_888;
        if (Build.VERSION.SDK_INT < 23) {
            if (map.isOutputSupportedFor(ImageFormat.YV12)) {
                imageFormat = ImageFormat.YV12;
            }
        } else {
            if (ScanFlags.enabled) {
                if (map.isOutputSupportedFor(ImageFormat.YV12)) {
                    imageFormat = ImageFormat.YV12;
                }
            }
        }

        // Output sizes are listed per format, so a null array means the chosen format cannot be
        // used and the current previewSize is kept.
        Size[] outputs = map.getOutputSizes(imageFormat);
        if (outputs == null) {
            reportError("Camera not supported format " + imageFormat);
            return previewSize;
        }

        Size largeSizeHD = null;
        Size largeSize = null;
        int largest = 0;
        int distance = 1000;

        for (Size size : outputs) {
            int cur = size.getWidth();
            int edge = size.getHeight();
            if (edge > cur) {
                cur = edge;
            }

            // Sizes whose longer side exceeds 3000 are left out entirely, even as the largest-size
            // fallback.
            if (cur > maxSize) {
                continue;
            }

            if (cur > minSize) {
                int dif = cur - minSize;
                if (dif < distance) {
                    largeSizeHD = size;
                    distance = dif;
                }
            }

            if (cur > largest) {
                largest = cur;
                largeSize = size;
            }
        }

        if (largeSizeHD != null) {
            largeSize = largeSizeHD;
        }

        if (largeSize == null) {
            return previewSize;
        }

        return largeSize;
    }

    /**
     * Makes the preview fill the view for the display rotation. The buffer rectangle uses swapped
     * width and height; for 90 and 270 it is centred on the view, scaled by the larger of the two
     * ratios so it covers the view, and rotated. Any exception is swallowed.
     */
    private void updatePreviewTransform(TextureView preview) {
        if (preview == null) {
            return;
        }
        try {
            Context context = preview.getContext();
            if (context == null) {
                return;
            }

            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = manager.getDefaultDisplay();
            int rotation = display.getRotation();

            if (rotation == Surface.ROTATION_0) {
                preview.setTransform(null);
            }

            float viewWidth = preview.getWidth();
            float viewHeight = preview.getHeight();

            float srcHeight = previewSize.getHeight();
            float srcWidth = previewSize.getWidth();

            if (viewWidth <= 0 || viewHeight <= 0 || srcHeight <= 0 || srcWidth <= 0) {
                return;
            }

            Matrix matrix = new Matrix();

            RectF viewRect = new RectF(0, 0, viewWidth , viewHeight);
            RectF bufferRect = new RectF(0, 0, srcHeight, srcWidth);
            float centerX = viewRect.centerX();
            float centerY = viewRect.centerY();

            float bcX = bufferRect.centerX();
            float bcY = bufferRect.centerY();

            if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
                bufferRect.offset(centerX - bcX, centerY - bcY);

                matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);

                // Example: view 1080x1920 and preview 2592x1944 give max(1920/1944, 1080/2592) =
                // about 0.988.
                float scale = Math.max(viewHeight / srcHeight, viewWidth / srcWidth);
                matrix.postScale(scale, scale, centerX, centerY);
                // ROTATION_90 (value 1) rotates by -90 degrees and ROTATION_270 (value 3) by 90.
                matrix.postRotate((rotation - 2) * 90, centerX, centerY);
            } else if (Surface.ROTATION_180 == rotation) {
                matrix.postRotate(180, centerX, centerY);
            }
            preview.setTransform(matrix);
        } catch (Throwable e) {

        }
    }

    /**
     * True only if the capability list contains MANUAL_SENSOR; a missing list counts as false.
     */
    private boolean hasManualSensor(CameraCharacteristics characteristics) {
        int i;

        int[] caps = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        if (caps == null) {
            return false;
        }
        for (i = 0; i < caps.length; i++) {
            if (caps[i] == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) {
                return true;
            }
        }
        return false;
    }

    /**
     * Device callbacks are posted to cameraHandler, so start must create the thread first. A
     * SecurityException means the camera permission is missing and is shown to the user.
     */
    private void openCamera2() {
        try {
            ScannerController host = getHost();

            CameraManager cm = host.getCameraManager();
            cm.openCamera(cameraId, new DeviceStateCallback(), cameraHandler);
        } catch (SecurityException s) {
            reportError("No permission to use the camera");
            s.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops any earlier thread first, so calling start again does not leave a second looper
     * running.
     */
    protected void startBackgroundThread() {
        try {
            stopBackgroundThread();
            cameraThread = new HandlerThread("CameraThread");
            cameraThread.start();
            cameraHandler = new Handler(cameraThread.getLooper());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Crops a centred region of the active sensor array and resends the request. Zoom is capped at
     * the maximum digital zoom but has no lower bound. Example: array 4000x3000 at zoom 1.2 gives
     * cropX 333, aligned to 332, and cropY 250, aligned to 248, so the region is (332, 248, 3668,
     * 2752). requestBuilder must already exist, so this only works after createPreviewSession;
     * otherwise the exception is printed.
     */
    public void setZoom(float zoom) {
        try {
            ScannerController host = getHost();
            CameraManager manager = host.getCameraManager();
            CameraCharacteristics chars = manager.getCameraCharacteristics(cameraId);

            maxZoom = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM).floatValue();
            Rect r = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

            if (zoom > maxZoom) {
                zoom = maxZoom;
            }

            float icw = r.width();
            float ich = r.height();

            int cropW = (int) (icw / zoom);
            int cropH = (int) (ich / zoom);
            int cropX = (int) ((icw - cropW)/2);
            int cropY = (int) ((ich - cropH)/2);

            cropX -= (cropX & 3); // align cropX to 4
            cropY -= (cropY & 3); // align cropY to 4
            // The right and bottom edges mirror the aligned left and top offsets, so the region
            // stays centred after alignment.
            int x2 = (int) icw - cropX;
            int y2 = (int) ich - cropY;

            activeArea.set(cropX, cropY, x2, y2);

            requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, activeArea);

            focusController.setScale(zoom);

            updateRepeatingRequest();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers this object as the TextureView listener and takes the first back-facing camera
     * whose characteristics read without error. A null facing value throws on unboxing, and the
     * inner catch moves on to the next id.
     */
    public void attachHost(ScannerController object) {
        try {
            host = new WeakReference<>(object);
            float cFocus = object.lensFocus;
            object.getPreviewTexture().setSurfaceTextureListener(this);

            CameraManager manager = getHost().getCameraManager();
            String[] ids = manager.getCameraIdList();
            for (String s : ids) {
                if (s == null) {
                    continue;
                }
                try {
                    CameraCharacteristics chars = manager.getCameraCharacteristics(s);
                    int facing = chars.get(CameraCharacteristics.LENS_FACING);
                    if (facing != CameraCharacteristics.LENS_FACING_BACK) {
                        continue;
                    }

                    cameraId = s;
                    // Sensor pixel array size serves as the fallback that chooseOutputSize returns
                    // when no output size qualifies.
                    previewSize = chars.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);

                    Integer rot = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    sensorOrientation = rot.intValue();
                    previewSize = chooseOutputSize(chars);

                    manualFocus = hasManualSensor(chars);

                    flashAvailable = false;
                    Boolean flash = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    flashAvailable = flash == null? false : flash.booleanValue();

                    // Focus counts as settled from the start, so early frames are analysed as
                    // settled.
                    focusSettled = true;

                    // With a manual sensor, exposure limits and the focus controller's range are
                    // read here, and a positive lensFocus from the host sets the starting focus.
                    if (manualFocus) {
                        exposureController.readCapabilities(chars);

                        minFocusDistance = chars.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE).floatValue();
                        focusController.init(minFocusDistance);

                        if (cFocus > 0) {
                            focusController.settleAt(cFocus);
                        }
                    }
                    manualFocus = false;
                    // Stops at the first usable back camera.
                    break;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the message as a toast through the host; nothing happens if the host is gone.
     */
    protected void reportError(String error) {
        ScannerController host = getHost();
        if (host == null) {
            return;
        }
        host.showToast(error);
    }

    /**
     * No effect without a flash unit; the flash is lit using torch mode in the repeating request.
     */
    public void setFlash(boolean light) {
        if (!flashAvailable) {
            return;
        }
        try {
            if (light) {
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            } else {
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }
            updateRepeatingRequest();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * quitSafely lets messages already due finish before the looper stops; the fields are cleared
     * even if quitting throws.
     */
    protected void stopBackgroundThread() {
        if (cameraThread == null) {
            return;
        }

        try {
            cameraThread.quitSafely();
        } catch (Throwable e) {

        }
        cameraThread = null;
        cameraHandler = null;
    }

    protected void setFocusDistance(float focus) {
        focusController.holdAt(focus);
    }

    protected ScannerController getHost() {
        if (host == null) {
            return null;
        }
        return host.get();
    }

    protected void setFocusRange(float focus) {
        focusController.focusAt(focus);
    }

    /**
     * Does nothing until attachHost has found a camera. The reader holds at most two images, and
     * the decoder is configured with the same size and format before the device opens.
     */
    public void start() {
        try {
            if (cameraId == null) {
                return;
            }
            startBackgroundThread();

            imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), imageFormat, 2);
            imageReader.setOnImageAvailableListener(new ImageAvailableListener(), cameraHandler);
            decoder.configure(imageFormat, previewSize.getWidth(), previewSize.getHeight(), sensorOrientation);

            openCamera2();
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Releases the decoder, then the session, the device and the image reader, and stops the
     * thread last; errors are swallowed.
     */
    public void close() {
        try {

            if (decoder != null) {
                decoder.reset();
            }
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
            stopBackgroundThread();
        } catch (Throwable e) {

        }

    }

    /**
     * Runs from onOpened and from onSurfaceTextureAvailable when a session was deferred. Any
     * earlier session is closed first. The preview buffer size is set to previewSize so that the
     * preview matches the reader frames.
     */
    protected void createPreviewSession() {
        try {
            ScannerController host = getHost();
            if (host == null) {
                return;
            }

            TextureView texture = host.getPreviewTexture();
            if (texture.isAvailable()) {
                surfaceReady = true;
            }
            if (!surfaceReady) {
                // session is created once the surface becomes available
                previewPending = true;
                return;
            }

            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }

            SurfaceTexture surfaceTexture = texture.getSurfaceTexture();
            if (surfaceTexture == null) {
                return;
            }

            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

            updatePreviewTransform(texture);

            Surface previewSurface = new Surface(surfaceTexture);

            // A new builder comes from the template each time, so earlier flash and exposure
            // settings are not carried over; the session's configured callback applies the focus
            // mode and zoom again.
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            requestBuilder.addTarget(previewSurface);

            Surface dataSurface = imageReader.getSurface();
            requestBuilder.addTarget(dataSurface);

            List<Surface> cameraSurfaces = new LinkedList<>();
            cameraSurfaces.add(imageReader.getSurface());
            cameraSurfaces.add(previewSurface);

            cameraDevice.createCaptureSession(cameraSurfaces, new SessionStateCallback(), null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Completes a deferred session creation; the pending flag is cleared in either case.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surfaceReady = true;
        if (previewPending) {
            createPreviewSession();
        }
        previewPending = false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {

    }

    /**
     * Returning true tells the TextureView to release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        surfaceReady = false;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {

    }

    /**
     * onOpened stores the device and builds the session, onDisconnected tears everything down
     * through close, and onError closes only the device.
     */
    class DeviceStateCallback extends CameraDevice.StateCallback {
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            createPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            close();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            // Camera-in-use errors are not shown to the user.
            if (error != CameraDevice.StateCallback.ERROR_CAMERA_IN_USE) {
                reportError("Camera session failed " + error);
            }
        }
    }


    /**
     * Stores the session and sets the focus mode; setZoom then sends the first repeating request,
     * so frames start flowing only from here. If the host is gone, the session is not stored.
     */
    class SessionStateCallback extends CameraCaptureSession.StateCallback {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            ScannerController host = getHost();
            if (host == null) {
                return;
            }

            captureSession = session;

            if (!manualFocus) {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            } else {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);

                requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusController.currentZoom);
            }

            setZoom(1.2f);
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            reportError("Camera config error");
        }
    }

    /**
     * Without manual focus every result marks focus as settled. Otherwise a stationary lens marks
     * it settled, and if a step is pending and enough frames have passed, refocus moves the lens;
     * a moving lens marks it unsettled.
     */
    class CaptureResultCallback extends CameraCaptureSession.CaptureCallback {

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            if (!manualFocus) {
                focusSettled = true;
                return;
            }
            if (result == null) {
                return;
            }
            if (result.get(CaptureResult.LENS_STATE) == null) {
                return;
            }
            if (result.get(CaptureResult.LENS_STATE) == CaptureResult.LENS_STATE_STATIONARY) {
                focusSettled = true;
                if (focusPending) {
                    // Example: with lastFocusFrame 100 and focusDelayFrames 4, the next step
                    // happens at frameCount 105 or later.
                    if (frameCount > lastFocusFrame + focusDelayFrames) {
                        lastFocusFrame = frameCount;
                        refocus();
                    } else {
                        // Keeps lastFocusFrame from sitting ahead of frameCount, which would hold
                        // back the next step.
                        if (lastFocusFrame > frameCount) {
                            lastFocusFrame = frameCount;
                        }
                    }
                }
            } else {
                focusSettled = false;
            }
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
        }
    }


    /**
     * Takes only the newest image and reads plane 0, the luminance plane in both YUV formats used
     * here. The row stride goes to both consumers because rows may be padded beyond the width.
     */
    class ImageAvailableListener implements ImageReader.OnImageAvailableListener {

        @Override
        public void onImageAvailable(ImageReader reader) {
            try {
                Image image = reader.acquireLatestImage();
                if (image == null) {
                    return;
                }

                Image.Plane[] planes = image.getPlanes();
                if (planes == null) {
                    return;
                }
                if (planes.length <= 0) {
                    return;
                }
                Image.Plane plane = planes[0];

                frameBuffer = plane.getBuffer();

                int stride = plane.getRowStride();
                decoder.stride = stride;

                frameProcessor.rowStride = stride;


                // Must run before image.close, because frameBuffer points into the image's memory.
                processFrame();

                image.close();
                frameBuffer = null;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the frame into an array, runs line detection, and updates the focus, exposure and
     * decoder state from the result. Frames seen while focus is settled set focusPending, so the
     * next stationary capture result may step the focus.
     */
    protected void processFrame() {
        if (frameBuffer == null) {
            return;
        }
        byte[] image = new byte[frameBuffer.remaining()];
        frameBuffer.get(image);

        boolean barcodeDetected = frameProcessor.detect(image, focusSettled);
        if (focusSettled) {
            if (frameProcessor.detected) {
                focusController.bounce();
            }
            focusPending = true;
        }

        if (exposureController.supported) {
            double brightness = frameProcessor.brightSum;
            // The detector's brightness sum is checked against the exposure controller's range;
            // only an out-of-range value changes the request and resends it.
            if (exposureController.isOutOfRange(brightness)) {
                exposureController.adjustExposure(brightness, requestBuilder);
                updateRepeatingRequest();
            }
        }

        if (barcodeDetected) {
            if (focusSettled) {
                useLongFocusDelay();
            }

            boolean fastScan = frameProcessor.fromRowScan;
            int y = frameProcessor.scanOffsetY;
            int x = frameProcessor.scanOffsetX;
            int fineY = frameProcessor.fineOffsetY;
            int fineX = frameProcessor.fineOffsetX;
            // The detector's coarse and fine offsets, the current focus value and the contrast
            // flag go with the frame; barcodeFound is updated only when the decoder reports a
            // change.
            boolean changed = decoder.submitFrame(image, fastScan, y, x, fineY, fineX, focusController.currentZoom, frameProcessor.highContrast);
            if (changed) {
                if (decoder.trackingActive) {
                    barcodeFound = true;
                } else {
                    barcodeFound = false;
                }
            }
            if (decoder.overlayEnabled) {
                decoder.clearResult();
            }
        } else if (focusSettled) {
            useShortFocusDelay();
            if (decoder.overlayEnabled) {
                decoder.clearResult();
            }
        }

        frameCount++;

        // The counters reset together, so frame differences in the focus logic stay meaningful
        // after the wrap.
        if (frameCount > 1000000) {
            frameCount = 0;

            lastFocusFrame = 0;
            lastFocusRequestFrame = 0;
        }
    }

    /**
     * Asks for a quick step when more than 31 frames have passed since the last quick one.
     * Example: at frameCount 140 with lastFocusRequestFrame 100, 40 > 31, so the step is quick and
     * 140 is recorded.
     */
    protected void refocus() {
        boolean quick = false;
        if (frameCount - lastFocusRequestFrame > 31) {
            lastFocusRequestFrame = frameCount;
            quick = true;
        }

        float focus = focusController.step(quick);

        // compose focus request
        requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focus);

        updateRepeatingRequest();
    }

    /**
     * Replaces the repeating request with the builder's current settings; results reach
     * captureCallback on the camera thread, and failures are only printed.
     */
    protected void updateRepeatingRequest() {
        if (cameraDevice == null) {
            return;
        }
        try {
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, cameraHandler);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    public ScanEngine getDecoder() {
        return decoder;
    }

    protected void useLongFocusDelay() {
        focusDelayFrames = 4;
        focusController.applyFastSpeed();
    }

    protected void useShortFocusDelay() {
        focusDelayFrames = 1;
        focusController.applyMediumSpeed();
    }

    /**
     * Uses the decoder's width when it is positive, otherwise the preview width, and 0 if there is
     * no size; getScanHeight follows the same rule.
     */
    protected int getScanWidth() {
        if (previewSize == null) {
            return 0;
        }
        if (decoder != null && decoder.width > 0) {
            return decoder.width;
        }
        return previewSize.getWidth();
    }

    protected int getScanHeight() {
        if (previewSize == null) {
            return 0;
        }
        if (decoder != null && decoder.height > 0) {
            return decoder.height;
        }
        return previewSize.getHeight();

    }

    /**
     * Reapplies the buffer size and the view transform to the current surface without rebuilding
     * the session.
     */
    protected void updatePreviewSize() {
        try {
            ScannerController host = getHost();
            if (host == null) {
                return;
            }
            TextureView texture = host.getPreviewTexture();
            SurfaceTexture surfaceTexture = texture.getSurfaceTexture();
            if (surfaceTexture == null) {
                return;
            }

            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

            updatePreviewTransform(texture);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
