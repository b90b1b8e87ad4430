package fr.zalritia.core.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Surface on which a signature is drawn with a finger. The strokes are painted in black on a white
 * bitmap of the view's size; getBitmap() returns that bitmap, and setImageBitmap() paints a stored
 * signature into it.
 */
public class SignatureView extends ImageView {

    /**
     * Told when a stroke starts and ends, so that a scrolling parent can be locked meanwhile.
     */
    public interface OnSignatureEventListener {
        void onTouchStarted();

        void onTouchEnded();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Bitmap bitmap;
    private Canvas canvas;
    private boolean hasBitmap = false;
    private OnSignatureEventListener listener;

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnSignatureEventListener(OnSignatureEventListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            Bitmap old = bitmap;
            createBitmap(w, h);
            if (old != null && hasBitmap) {
                canvas.drawBitmap(old, null, new Rect(0, 0, w, h), null);
            }
        }
    }

    private void createBitmap(int w, int h) {
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        canvas = new Canvas(bitmap);
    }

    private Canvas getCanvas() {
        if (canvas == null) {
            createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1));
        }
        return canvas;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path.reset();
                path.moveTo(x, y);
                if (listener != null) {
                    listener.onTouchStarted();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                getCanvas().drawPath(path, paint);
                hasBitmap = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                path.lineTo(x, y);
                getCanvas().drawPath(path, paint);
                hasBitmap = true;
                path.reset();
                if (listener != null) {
                    listener.onTouchEnded();
                }
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas viewCanvas) {
        if (bitmap != null) {
            viewCanvas.drawBitmap(bitmap, 0, 0, null);
        } else {
            super.onDraw(viewCanvas);
        }
    }

    /**
     * Paints a stored signature over the whole surface; it counts as drawn.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        if (bm == null) {
            ClearCanvas();
            return;
        }
        Canvas c = getCanvas();
        c.drawColor(Color.WHITE);
        c.drawBitmap(bm, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
        hasBitmap = true;
        invalidate();
    }

    /**
     * Erases the signature.
     */
    public void ClearCanvas() {
        path.reset();
        if (bitmap != null) {
            bitmap.eraseColor(Color.WHITE);
        }
        hasBitmap = false;
        invalidate();
    }

    /**
     * Whether anything has been drawn (or set) since the last clear.
     */
    public boolean hasBitmap() {
        return hasBitmap;
    }

    /**
     * The signature as drawn, black on white, at the view's size.
     */
    public Bitmap getBitmap() {
        getCanvas();
        return bitmap;
    }
}
