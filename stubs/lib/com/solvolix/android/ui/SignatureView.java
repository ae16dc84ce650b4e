/* Stand-in for com.solvolix.android.ui.SignatureView (no served jar; written from the app's calls): records the
 * strokes drawn on it into a bitmap, hands the bitmap to its listener at the end of each stroke, and gives it as a
 * bitmap or a JPEG. */
package com.solvolix.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import java.io.ByteArrayOutputStream;

public class SignatureView extends View {
    public interface OnSignatureCaptured {
        void onSignature(SignatureView view, Bitmap bitmap);
    }

    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path stroke = new Path();
    private Bitmap bitmap;
    private Canvas canvas;
    private OnSignatureCaptured listener;

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ink.setColor(Color.BLACK);
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeCap(Paint.Cap.ROUND);
        ink.setStrokeJoin(Paint.Join.ROUND);
        ink.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnSignatureListener(OnSignatureCaptured listener) {
        this.listener = listener;
    }

    /** True while the view takes strokes (it is enabled). */
    public boolean isCapturing() {
        return isEnabled();
    }

    public void clear() {
        stroke.reset();
        bitmap = null;
        canvas = null;
        invalidate();
    }

    public Bitmap getSignatureBitmap() {
        return bitmap;
    }

    public void setSignatureBitmap(Bitmap signature) {
        bitmap = signature.copy(Bitmap.Config.ARGB_8888, true);
        canvas = new Canvas(bitmap);
        invalidate();
    }

    public byte[] getSignatureJPEG(int quality) {
        if (bitmap == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!isCapturing()) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stroke.moveTo(e.getX(), e.getY());
                stroke.lineTo(e.getX(), e.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < e.getHistorySize(); i++) stroke.lineTo(e.getHistoricalX(i), e.getHistoricalY(i));
                stroke.lineTo(e.getX(), e.getY());
                break;
            case MotionEvent.ACTION_UP:
                stroke.lineTo(e.getX(), e.getY());
                paper().drawPath(stroke, ink);
                stroke.reset();
                if (listener != null) listener.onSignature(this, bitmap);
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    private Canvas paper() {
        if (canvas == null) {
            bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            canvas = new Canvas(bitmap);
        }
        return canvas;
    }

    @Override
    protected void onDraw(Canvas c) {
        if (bitmap != null) c.drawBitmap(bitmap, 0, 0, null);
        c.drawPath(stroke, ink);
    }
}
