/*
 * Shows a white lock icon centered on a gray rounded square. The background follows alpha, which
 * starts at 210, while the icon keeps the 210 set in the constructor.
 */
package app.core.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import app.core.DrawableIds;

public class LockDrawable extends BaseIconDrawable {
    public final Drawable icon;

    public LockDrawable(Context context) {
        icon = ContextCompat.getDrawable(context, DrawableIds.ic_lock_white_36dp);
        alpha = 210;
        icon.setAlpha(210);
    }

    @Override
    public void drawContent(Canvas canvas, Rect bounds, Paint paint) {
        paint.setColor(0xFF888888);
        paint.setAlpha(alpha);
        drawRoundedBackground(canvas, bounds, paint);

        icon.draw(canvas);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // Offsets come from the size alone, so a 40-wide icon in a 100-wide box gets x = 30 and
        // spans 30 to 70 from the origin.
        int x = (right - left - icon.getIntrinsicWidth()) / 2;
        int y = (bottom - top - icon.getIntrinsicHeight()) / 2;
        icon.setBounds(x, y, x + icon.getIntrinsicWidth(),
                y + icon.getIntrinsicHeight());
    }
}
