/*
 * Base for icon drawables that all paint with one shared anti-aliased, center-aligned Paint.
 * draw() skips empty bounds and passes the bounds and that Paint to the subclass's drawContent.
 * The subclass sets its own colors and applies the stored alpha, and can use drawRoundedBackground
 * for the common rounded square.
 */
package app.core.image;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public abstract class BaseIconDrawable extends Drawable {
    public static final RectF TMP_RECT = new RectF();
    public static final Paint DEFAULT_PAINT = new Paint();

    /**
     * Stored by setAlpha and read by subclasses whenever they color the shared paint.
     */
    public int alpha = 0xFF;

    static {
        DEFAULT_PAINT.setTextAlign(Paint.Align.CENTER);
        DEFAULT_PAINT.setAntiAlias(true);
    }

    public abstract void drawContent(Canvas canvas,
                                     Rect bounds, Paint paint);

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }

        drawContent(canvas, bounds, DEFAULT_PAINT);
    }

    public static void drawRoundedBackground(Canvas canvas, Rect bounds, Paint paint) {
        TMP_RECT.set(bounds);

        // The corner radius is one sixteenth of the width, so a 64-pixel-wide icon gets 4-pixel
        // corners.
        float r = TMP_RECT.width() / 16;
        canvas.drawRoundRect(TMP_RECT, r, r, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public int getAlpha() {
        return alpha;
    }
}
