/*
 * Opens camera 0 when the preview surface appears, sets its display rotation and focus, and asks
 * for a single frame. Each frame goes to the QR reader; a miss asks for one more frame, so frames
 * are decoded one at a time. A hit releases the camera and returns the text and a thumbnail.
 * release checks for null, so its calls from several paths are harmless.
 */
package org.egret.launcher.king4399.zxing.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.List;

/**
 * Shows the first camera's preview and reads QR codes from its frames. On a read it finishes with
 * RESULT_OK and the extras codedContent (the text) and codedBitmap (a small grey picture of the
 * frame). Without a usable camera it finishes with RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera camera;
    private Camera.Size previewSize;
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Throws when there is no camera or it is busy; the catch then finishes without a
            // result, which the caller receives as RESULT_CANCELED.
            camera = Camera.open(0);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            int rotation = getWindowManager().getDefaultDisplay().getRotation() * 90;
            // Adding 360 keeps the value positive: sensor 90 at rotation 0 gives 90; sensor 0 at
            // rotation 270 gives 90.
            camera.setDisplayOrientation((info.orientation - rotation + 360) % 360);
            Camera.Parameters p = camera.getParameters();
            List<String> focus = p.getSupportedFocusModes();
            // Continuous focus is set only where supported; otherwise the camera's default stays.
            if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(p);
            }
            // The frame bytes in onPreviewFrame are read with this size.
            previewSize = p.getPreviewSize();
            camera.setPreviewDisplay(holder);
            // One-shot means one frame per request, so decoding never queues frames.
            camera.setOneShotPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            release();
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // A new surface opens the camera again in surfaceCreated.
        release();
    }

    @Override
    protected void onDestroy() {
        release();
        super.onDestroy();
    }

    private void release() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Decodes one NV21 frame (its luminance plane); asks for the next frame when there is no code in it. */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // An NV21 frame starts with width x height luminance bytes; the whole plane is read,
        // uncropped and unmirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                0, 0, previewSize.width, previewSize.height, false);
        Result result;
        try {
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // No code in this frame: ask for the next one.
            cam.setOneShotPreviewCallback(this);
            return;
        } finally {
            // Clears the reader after each attempt, hit or miss.
            reader.reset();
        }
        release();
        Intent intent = new Intent();
        intent.putExtra("codedContent", result.getText());
        intent.putExtra("codedBitmap", Bitmap.createBitmap(source.renderThumbnail(),
                source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888));
        setResult(RESULT_OK, intent);
        finish();
    }
}
