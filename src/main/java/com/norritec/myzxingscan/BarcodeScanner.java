/*
 * Scans a barcode or QR code in a full-screen dialog whose SurfaceView shows the back camera's
 * preview. The camera's life follows the surface: it is opened and set up when the surface is
 * created and released when the surface is destroyed or the dialog is dismissed. Frames are taken
 * one at a time with a one-shot preview callback, decoded with zxing on a new thread, and the
 * result is posted back to the main thread. A frame with no code asks for the next frame; a frame
 * with a code dismisses the dialog and hands the text to OnScan. mCamera doubles as the flag that
 * scanning is still live, so results that arrive after the camera was released are dropped.
 */
package com.norritec.myzxingscan;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

/**
 * Scans a barcode or QR code with the back camera. open() shows a full-screen dialog with the
 * camera preview; preview frames are decoded with zxing one after another until one holds a code,
 * then the dialog closes and OnScan.onComplete gets the code's text. Back cancels without a call.
 */
public class BarcodeScanner {

    /**
     * Runs on the main thread, after the dialog has been dismissed and the camera released.
     */
    public interface OnScan {
        void onComplete(String code);
    }

    private Context mContext;
    /**
     * Bound to the main looper so decode results come back to the thread that owns the camera and
     * the dialog.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Dialog mDialog;
    /**
     * Non-null only while the camera is open; startCamera, requestFrame, the posted result and
     * stopCamera all test it to decide whether scanning is still live.
     */
    private Camera mCamera;
    /**
     * Preview size and rotation are read once in startCamera and copied by each frame callback,
     * because the preview byte array carries no size of its own.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;
    private boolean mRotateFrame;

    public BarcodeScanner(Context context) {
        this.mContext = context;
    }

    /**
     * tag names the calling screen; nothing reads it.
     */
    public void open(final String tag, final OnScan onScan) {
        FrameLayout layout = new FrameLayout(mContext);
        layout.setBackgroundColor(Color.BLACK);
        SurfaceView surfaceView = new SurfaceView(mContext);
        layout.addView(surfaceView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView hint = new TextView(mContext);
        hint.setText("Arahkan kamera ke barcode");
        hint.setTextColor(Color.WHITE);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(16, 16, 16, 32);
        layout.addView(hint, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        mDialog = new Dialog(mContext);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(layout);
        // Releases the camera however the dialog closes: a found code, Back, or the error path in
        // startCamera.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopCamera();
            }
        });
        // The camera needs a ready surface for setPreviewDisplay, so it is opened in
        // surfaceCreated rather than in open().
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                startCamera(holder, onScan);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                stopCamera();
            }
        });
        mDialog.show();
        if (mDialog.getWindow() != null) {
            // Setting the layout after show() lets the dialog window fill the screen instead of
            // wrapping the content.
            mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    private void startCamera(SurfaceHolder holder, OnScan onScan) {
        // Keeps a second surfaceCreated from opening the camera again while it is still held.
        if (mCamera != null) return;
        try {
            // Stays 0 when no back-facing camera is found; otherwise the loop keeps the first back
            // camera.
            int cameraId = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                    break;
                }
            }
            // Read again for the chosen id, because when nothing matched, info still holds the
            // last camera the loop looked at.
            Camera.getCameraInfo(cameraId, info);
            mCamera = Camera.open(cameraId);

            // Example: sensor 90 and screen rotation 0 give 90; sensor 90 and rotation 270 give
            // (90 - 270 + 360) % 360 = 180. Adding 360 keeps the result from going negative.
            int displayOrientation = (info.orientation - displayRotation() + 360) % 360;
            mCamera.setDisplayOrientation(displayOrientation);
            // setDisplayOrientation turns only the on-screen preview, not the bytes passed to
            // onPreviewFrame, so a quarter turn (90 or 270) has to be applied again in
            // decodeFrame.
            mRotateFrame = displayOrientation % 180 != 0;

            Camera.Parameters parameters = mCamera.getParameters();
            // Continuous focus is set only when the camera lists it; otherwise the default focus
            // mode stays.
            if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes()
                    .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }
            // Read back from the camera after setParameters, so the size matches the frames the
            // camera will actually deliver.
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mPreviewWidth = size.width;
            mPreviewHeight = size.height;

            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
            requestFrame(onScan);
        } catch (Exception e) {
            Toast.makeText(mContext, "Kamera tidak bisa dibuka", Toast.LENGTH_LONG).show();
            if (mDialog != null) mDialog.dismiss();
        }
    }

    private int displayRotation() {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
            default: return 0;
        }
    }

    /**
     * A one-shot callback delivers a single frame, and the next one is requested only after it has
     * been decoded, so at most one decode thread runs at a time.
     */
    private void requestFrame(final OnScan onScan) {
        if (mCamera == null) return;
        mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(final byte[] data, Camera camera) {
                final int width = mPreviewWidth;
                final int height = mPreviewHeight;
                final boolean rotate = mRotateFrame;
                // Decoding with TRY_HARDER can take a while, so it runs off the main thread and
                // never blocks the preview.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final String code = decodeFrame(data, width, height, rotate);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A null camera means the dialog closed or the surface went away
                                // during decoding, so the result is dropped and no further frame
                                // is asked for.
                                if (mCamera == null) return;
                                if (code == null) {
                                    requestFrame(onScan);
                                    return;
                                }
                                // The dismiss comes first, so the camera is already released when
                                // the caller gets the code.
                                mDialog.dismiss();
                                onScan.onComplete(code);
                            }
                        });
                    }
                }).start();
            }
        });
    }

    private void stopCamera() {
        if (mCamera == null) return;
        // Clears any preview callback before the preview stops and the camera is released; the
        // field is set to null last.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    /**
     * Decodes a preview frame (NV21: its first width*height bytes are the luminance). When rotate is
     * set the frame is turned a quarter turn first, so a code that is level on the portrait screen
     * is level for the reader too. Returns the text, or null when the frame holds no code.
     */
    static String decodeFrame(byte[] nv21, int width, int height, boolean rotate) {
        // A missing or too-short frame counts as holding no code, so requestFrame simply asks for
        // the next one.
        if (nv21 == null || nv21.length < width * height) return null;
        // Rotated or not, the frame holds width*height pixels, so one array fits both layouts.
        int[] pixels = new int[width * height];
        int outWidth = rotate ? height : width;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luminance = nv21[y * width + x] & 0xff;
                // Grey ARGB made from the luminance byte: for example, 0x80 becomes 0xff808080.
                int pixel = 0xff000000 | (luminance << 16) | (luminance << 8) | luminance;
                if (rotate) {
                    // clockwise: (x, y) goes to (height - 1 - y, x)
                    pixels[x * outWidth + (height - 1 - y)] = pixel;
                } else {
                    pixels[y * width + x] = pixel;
                }
            }
        }
        // A rotated picture is height pixels wide and width pixels tall.
        return rotate ? decode(height, width, pixels) : decode(width, height, pixels);
    }

    /**
     * Decodes ARGB pixels with zxing's MultiFormatReader (all formats, trying harder).
     * Returns the text, or null when no code is found.
     */
    static String decode(int width, int height, int[] pixels) {
        // TRY_HARDER is the only hint; with no format list given, the reader tries every format it
        // supports.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        MultiFormatReader reader = new MultiFormatReader();
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels))), hints);
            return result.getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
