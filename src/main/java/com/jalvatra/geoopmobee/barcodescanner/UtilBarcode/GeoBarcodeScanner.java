/*
 * Extends the ZXing scanner view so that a decoded barcode's camera frame can also be read back as
 * a Bitmap. Each preview frame's raw buffer and camera are kept in fields before the parent
 * decodes that frame. When the result handler then calls getImageData, the kept buffer is wrapped
 * as a YuvImage at the camera's preview size and format, compressed to JPEG and decoded. In
 * portrait orientation the frame is also turned by 90 degrees, and the result is cached for
 * getImage.
 */
package com.jalvatra.geoopmobee.barcodescanner.UtilBarcode;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.AttributeSet;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.ByteArrayOutputStream;

import me.dm7.barcodescanner.core.DisplayUtils;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

@Instrumented
public class GeoBarcodeScanner extends ZXingScannerView {
    /**
     * Camera and raw buffer of the latest preview frame, set in onPreviewFrame and read by
     * getImageData.
     */
    private Camera camera;
    private byte[] data;
    private static final String TAG = "Sam scanner";
    /**
     * Crop region for JPEG compression, set on the first getImageData call to the full preview
     * size and reused on every later call.
     */
    private Rect rect;
    private Bitmap image;
    public GeoBarcodeScanner(Context context) {
        super(context);
    }

    public GeoBarcodeScanner(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Compresses the rect of the frame to JPEG at quality 100, decodes it, and redraws it through
     * a rotation matrix with filtering; e.g. a 640x480 frame rotated by 90 comes back as 480x640.
     */
    private Bitmap rotateBitmap(YuvImage src, int orientation, Rect rect) {
        // create output stream
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // compress to jpeg
        src.compressToJpeg(rect, 100, os);
        // create a matrix rotating by the given angle
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        // create bitmap from output stream
        byte[] byteArray = os.toByteArray();
        Bitmap bmp = BitmapFactoryInstrumentation.decodeByteArray(byteArray, 0, byteArray.length);
        // create rotated bitmap
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        return bmp;
    }



    /**
     * Returns the bitmap from the last getImageData call, or null before the first one.
     */
    public Bitmap getImage() {
        return image;
    }

    /**
     * Needs onPreviewFrame to have run first, because it reads the kept buffer and camera.
     */
    public Bitmap getImageData(){
        Camera.Parameters parameters = camera.getParameters();
        int width = parameters.getPreviewSize().width;
        int height = parameters.getPreviewSize().height;
        final int format = parameters.getPreviewFormat();
        YuvImage yuv = new YuvImage(data, format, width, height, null);
        if(rect == null)
            rect = new Rect(0, 0, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        yuv.compressToJpeg(rect, 100, out);
        byte[] bytes = out.toByteArray();
        image = BitmapFactoryInstrumentation.decodeByteArray(bytes, 0, bytes.length);
        // In portrait the plainly decoded image is replaced by a rotated one, which compresses the
        // frame a second time.
        if(DisplayUtils.getScreenOrientation(getContext()) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
            image = rotateBitmap(yuv, 90, rect);
        }
        return image;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The buffer and camera are kept before the parent decodes the frame, since the parent
        // may hand on a result whose handler calls getImageData.
        this.data = data;
        this.camera = camera;
        super.onPreviewFrame(data, camera);
    }
}
