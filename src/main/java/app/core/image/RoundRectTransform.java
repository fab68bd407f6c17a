/*
 * Picasso transformation that centers a bitmap on a square as large as its longer side and clips
 * it to the shared rounded-square shape. key() names it for Picasso's cache.
 */
package app.core.image;

import com.squareup.picasso.Transformation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public class RoundRectTransform implements Transformation {
    public static RoundRectTransform INSTANCE = new RoundRectTransform();
    public static final Paint PAINT = new Paint();

    static {
        PAINT.setAntiAlias(true);
        PAINT.setColor(0xFFFFFFFF);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();

        // Square output sized to the larger side
        if (width > height) {
            height = width;
        } else {
            width = height;
        }

        final Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        // srcRect covers the whole square output. A 200 by 100 source gives a 200 by 200 output,
        // with the image placed at y=50.
        final Rect srcRect = new Rect(0, 0, width, height);

        int x = (width - source.getWidth()) / 2;
        int y = (height - source.getHeight()) / 2;
        final Rect dstRect = new Rect(x, y, x + source.getWidth(), y + source.getHeight());

        BaseIconDrawable.drawRoundedBackground(canvas, srcRect, PAINT);

        // SRC_ATOP draws the source only over the white rounded background, so the corners stay
        // transparent and any uncovered part of the square stays white.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(source, null, dstRect, paint);
        // The source is recycled because the new bitmap replaces it.
        source.recycle();

        return output;
    }

    @Override
    public String key() {
        return "roundrect";
    }
}
