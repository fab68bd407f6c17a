/*
 * Collects style and theme resource ids as static int fields. Each field copies the R style of the
 * same name.
 */
package app.core;

/**
 * Style and theme resource ids. Each value is the packaged resource's id.
 */
final public class StyleIds {

    public static final int NotCloseableTransparentDialog = R.style.NotCloseableTransparentDialog;
    public static final int Theme_IPTV = R.style.Theme_IPTV;
    public static final int Theme_IPTV_Light = R.style.Theme_IPTV_Light;
    public static final int Theme_IPTV_Light_NoActionBar = R.style.Theme_IPTV_Light_NoActionBar;
    /**
     * A style removed or renamed in resources breaks compilation here, which keeps this list in
     * step with the styles.
     */
    public static final int Theme_IPTV_Light_NoActionBar_TransparentStatusBar = R.style.Theme_IPTV_Light_NoActionBar_TransparentStatusBar;
    public static final int Theme_IPTV_NoActionBar = R.style.Theme_IPTV_NoActionBar;
    public static final int Theme_IPTV_NoActionBar_TransparentStatusBar = R.style.Theme_IPTV_NoActionBar_TransparentStatusBar;
    public static final int TransparentDialog = R.style.TransparentDialog;
    public static final int Widget_AppCompat_Toolbar = R.style.Widget_AppCompat_Toolbar;
}
