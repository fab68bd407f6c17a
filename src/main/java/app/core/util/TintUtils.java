/*
 * Tints drawables, menu icons and progress bars with colors resolved from the current theme's
 * colorControlNormal and colorControlActivated attributes. It also picks a list item background by
 * SDK level and tv mode. Icons are wrapped with DrawableCompat and mutated before tinting, while
 * progress bar layers get SRC_IN color filters through setTintColor. Color lookups go through
 * resolveColorAttr, which, like tintProgressBar, works on the shared static tempAttr and
 * typedValue buffers.
 */
package app.core.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import app.core.AttrIds;
import app.core.DrawableIds;

public class TintUtils {
    /**
     * Scratch buffers shared by all calls, so each call overwrites their contents.
     */
    public static final int[] tempAttr = new int[1];
    public static final TypedValue typedValue = new TypedValue();

    public static Drawable tintDrawable(Drawable drawable, Context context) {
        int tintColor = getTintColor(context);
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        // mutate keeps the tint from spreading to other drawables that share the same constant
        // state, such as other uses of the same resource.
        drawable.mutate();
        DrawableCompat.setTint(wrappedDrawable, tintColor);
        return wrappedDrawable;
    }

    public static void tintMenuIcons(Menu menu, int tintColor) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            Drawable drawable = menuItem.getIcon();
            if (drawable != null) {
                Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
                drawable.mutate();
                DrawableCompat.setTint(wrappedDrawable, tintColor);
                menuItem.setIcon(wrappedDrawable);
            }
        }
    }

    /**
     * The item's own icon takes the toolbar context's color, while submenu icons take the popup
     * context's, since the popup can be themed differently.
     */
    public static void tintMenuItem(MenuItem menuItem, Context toolbarContext, Context popupContext) {
        Drawable drawable;
        int tintColor = getTintColor(toolbarContext);
        drawable = menuItem.getIcon();
        if (drawable != null) {
            Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
            drawable.mutate();
            DrawableCompat.setTint(wrappedDrawable, tintColor);
            menuItem.setIcon(wrappedDrawable);
        }
        SubMenu subMenu = menuItem.getSubMenu();
        if (subMenu != null) {
            tintColor = TintUtils.getTintColor(popupContext);
            tintMenuIcons(subMenu, tintColor);
        }
    }

    public static void tintProgressBar(ProgressBar progressBar) {
        Drawable progressDrawable = progressBar.getProgressDrawable();
        Context context = progressBar.getContext();
        // Only a LayerDrawable is tinted; any other progress drawable is left as it is.
        if (progressDrawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) progressDrawable;

            int controlNormal = resolveColorAttr(context, AttrIds.colorControlNormal);
            int controlActivated = resolveColorAttr(context, AttrIds.colorControlActivated);

            Resources.Theme theme = context.getTheme();
            theme.resolveAttribute(android.R.attr.disabledAlpha, typedValue, true);
            float disabledAlpha = typedValue.getFloat();

            Drawable background = layerDrawable.findDrawableByLayerId(android.R.id.background);
            // The background keeps colorControlNormal but scales its alpha by the theme's
            // disabledAlpha: with alpha 255 and disabledAlpha 0.3, 255 * 0.3 = 76.5 rounds to 77.
            int desaturatedColor = ColorUtils.setAlphaComponent(
                    controlNormal, Math.round(Color.alpha(controlNormal) * disabledAlpha));
            setTintColor(background, desaturatedColor);

            // Secondary progress uses the activated color dimmed in the same way, and the main
            // progress layer uses that color at full strength.
            Drawable secondaryProgress = layerDrawable.findDrawableByLayerId(android.R.id.secondaryProgress);
            desaturatedColor = ColorUtils.setAlphaComponent(
                    controlActivated, Math.round(Color.alpha(controlActivated) * disabledAlpha));
            setTintColor(secondaryProgress, desaturatedColor);

            Drawable progress = layerDrawable.findDrawableByLayerId(android.R.id.progress);
            setTintColor(progress, controlActivated);
        }
    }

    public static int getTintColor(Context context) {
        return resolveColorAttr(context, AttrIds.colorControlNormal);
    }

    public static int resolveColorAttr(Context context, int colorAttr) {
        int[] tempAttr = TintUtils.tempAttr;
        tempAttr[0] = colorAttr;
        // getColor yields 0, which is fully transparent, when the attribute does not resolve. The
        // recycle call in finally releases the TypedArray even if getColor throws.
        TypedArray a = context.obtainStyledAttributes(null, tempAttr);
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    public static void setTintColor(Drawable drawable, int tintColor) {
        if (drawable != null) {
            // SRC_IN keeps the drawable's shape and alpha but replaces its colors with tintColor;
            // null layers are skipped.
            drawable.setColorFilter(
                    AppCompatDrawableManager.getPorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
        }
    }

    public static void setSelectableBackground(View view, Context context) {
        int backgroundId;
        // Devices below Lollipop and devices in tv mode both get the tv background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !AppPrefs.getInstance(context).isTvMode()) {
            backgroundId = DrawableIds.selectable_list_item_background;
        } else {
            backgroundId = DrawableIds.selectable_list_item_background_tv;
        }
        view.setBackgroundResource(backgroundId);
    }
}
