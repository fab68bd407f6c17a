/*
 * Collects view ids used by the shared fragment layouts as static int fields copied from R.
 */
package app.core;

/**
 * View ids of the shared fragment layouts. Each value is the packaged resource's id.
 */
final public class ViewIds {

    /**
     * A view id only needs to be unique within the hierarchy that findViewById searches. The same
     * id can therefore appear in several layouts, and the lookup returns the first match under the
     * view it starts from.
     */
    public static final int empty_text = R.id.empty_text;
    public static final int empty_text_container = R.id.empty_text_container;
    public static final int import_button = R.id.import_button;
    public static final int import_file_text = R.id.import_file_text;
    public static final int import_select_file_button = R.id.import_select_file_button;
    public static final int pager = R.id.pager;
    public static final int progress_container = R.id.progress_container;
    public static final int rb_merge = R.id.rb_merge;
    public static final int rb_place_first = R.id.rb_place_first;
    public static final int rb_place_last = R.id.rb_place_last;
    public static final int recycler = R.id.recycler;
    public static final int rg_import_sort = R.id.rg_import_sort;
    public static final int tabs = R.id.tabs;
    public static final int toolbar = R.id.toolbar;
}
