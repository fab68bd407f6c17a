/*
 * Draws a placeholder icon: a white rounded square, a circle colored from the name by
 * ColorGenerator, and the name's first letter or digit in white upper case. The paint is shared,
 * so color and alpha are set again before each stage.
 */
package app.core.image;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.util.StringUtils;

public class LetterDrawable extends BaseIconDrawable {
    public static final Rect TEXT_BOUNDS = new Rect();
    public static float TEXT_SCALE = 0.67f;
    public static final char[] CHAR_BUFFER = new char[1];
    public String name;

    public LetterDrawable(String name) {
        this.name = name;
    }

    @Override
    public void drawContent(Canvas canvas, Rect bounds, Paint paint) {
        paint.setColor(0xFFFFFFFF);
        paint.setAlpha(alpha);

        drawRoundedBackground(canvas, bounds, paint);

        int c = ColorGenerator.DEFAULT.getColor(name);
        paint.setColor(c);
        paint.setAlpha(alpha);

        final float size = Math.min(bounds.width(), bounds.height());
        // The circle spans 80 percent of the shorter side. Text size is radius times TEXT_SCALE
        // times 2, so a 100-pixel icon gets radius 40 and text size 53.6.
        float radius = size * 0.4f;
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, paint);

        if (!StringUtils.isEmpty(name)) {
            char[] buf = CHAR_BUFFER;

            char ch = ' ';
            for (int i = 0; i < name.length(); i++) {
                char ch1 = name.charAt(i);
                if (Character.isLetterOrDigit(ch1)) {
                    ch = ch1;
                    break;
                }
            }

            // A name with no letter or digit falls back to its first character.
            if (ch == ' ') {
                ch = name.charAt(0);
            }

            buf[0] = Character.toUpperCase(ch);

            paint.setTextSize(radius * TEXT_SCALE * 2);
            paint.getTextBounds(CHAR_BUFFER, 0, 1, TEXT_BOUNDS);
            paint.setColor(0xFFFFFFFF);
            paint.setAlpha(alpha);
            // The paint's center alignment centers the text horizontally. Because y is the
            // baseline, it is lowered by half the glyph height.
            canvas.drawText(CHAR_BUFFER, 0, 1, bounds.centerX(),
                    bounds.centerY() + TEXT_BOUNDS.height() / 2, paint);
        }
    }
}
