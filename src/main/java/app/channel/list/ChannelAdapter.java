/*
 * Loads channel rows from the channels content provider through a CursorLoader built from a
 * SelectionBuilder, and binds each row to a view holder that a subclass creates. When a cursor is
 * swapped in, its column indexes are cached, so swapCursor has to run before any of the read
 * helpers are used; the index fields are 0 until then. Every adapter position goes through
 * toCursorPosition, which maps it through ReorderHelper's order list while manual reordering is
 * on, so a drag changes what is shown without a new query. The selection helpers work out favorite
 * and lock fill levels over cursor positions, and readChannel turns the current row into a
 * PlaybackRequest, falling back to app preferences where a column is NULL.
 */
package app.channel.list;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;
import androidx.loader.content.CursorLoader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.core.factory.Utils;
import app.core.image.LockDrawable;
import app.core.image.IconLoader;
import app.core.util.AppPrefs;
import app.core.util.CollationUtils;
import app.core.util.FillLevel;
import app.playback.model.PlaybackRequest;
import app.playback.model.VideoOptions;
import app.playback.model.VideoOptions.AspectRatio;
import app.playback.model.VideoOptions.Codec;
import app.playlist.db.ChannelStore;
import app.playlist.db.SetParentalControlTask;
import app.tvg.playlist.PlaylistType;
import app.tvg.playlist.SourceKey;
import app.tvg.query.SelectionBuilder;
import e.a.a.a.a.parentalcontrol.LockTimer;

import java.util.ArrayList;
import java.util.List;

import static app.core.util.FillLevel.EMPTY;
import static app.core.util.FillLevel.FULL;
import static app.core.util.FillLevel.PARTIALLY;

/**
 * Adapter for channels RecyclerView.
 */
public abstract class ChannelAdapter<VH extends ChannelViewHolder>
        extends CursorRecyclerAdapter {

    /**
     * Projection for every channel query. swapCursor and readChannel look columns up by these
     * names, so removing a name makes getColumnIndexOrThrow throw; favorite, parental_control,
     * sort_id and http_user_agent use getColumnIndex instead and would get -1.
     */
    public static String[] CHANNEL_COLUMNS = {BaseColumns._ID,
            "playlist_id",
            "url",
            "number", "name",
            "http_user_agent",
            "logo",
            "tvg_id",
            "tvg_name",
            "tvg_shift",
            "favorite",
            "parental_control",
            "sort_id",
            "codec",
            "chromecast_codec",
            "aspect_ratio",
            "scale",
            "audio_track",
            "subtitles_track",
            "catchup_type",
            "catchup_template",
            "catchup_days"};

    /**
     * Set once in the constructor and shared with subclasses for inflating rows, loading logos and
     * drawing the lock badge.
     */
    public final Context context;
    public final IconLoader iconLoader;
    public final LockDrawable lockDrawable;
    public final LayoutInflater inflater;

    /**
     * May be null; when set, it receives every logo URL read by readChannel and by subclass
     * binding.
     */
    public LogoListener logoListener;
    public ItemClickListener itemClickListener;

    /**
     * When true, formatName puts the channel number in front of the name.
     */
    public boolean showNumbers;
    /**
     * loadChannels overwrites favoritesOnly and category; favoritesOnly also decides whether
     * updateReorderHelper creates a reorder helper.
     */
    public boolean favoritesOnly;
    public String category;

    /**
     * Cached by swapCursor for each new non-null cursor; when the cursor becomes null they keep
     * their old values.
     */
    public int nameIndex;
    public int playlistIdIndex;
    public int urlIndex;
    public int logoIndex;
    public int numberIndex;
    public int favoriteIndex;
    public int parentalControlIndex;
    public int sortIdIndex;
    public int userAgentIndex;
    public int tvgIdIndex;
    public int tvgNameIndex;
    public int tvgShiftIndex;
    public int codecIndex;
    public int chromecastCodecIndex;
    public int aspectRatioIndex;
    public int scaleIndex;
    public int audioTrackIndex;
    public int subtitlesTrackIndex;

    /**
     * ReorderHelper.attach adds its dragListener here; teardown in updateReorderHelper and
     * onDetachedFromRecyclerView remove it.
     */
    public List<ItemDragListener<VH>> itemDragListeners = new ArrayList<>();

    // Drag is allowed in all four directions.
    public int getDragFlags() {
        return ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
    }

    /**
     * Set in onAttachedToRecyclerView and cleared on detach, so a reorder helper created later can
     * attach itself at once.
     */
    public RecyclerView recyclerView;

    public ChannelAdapter(Context context, boolean showNumbers, boolean favoritesOnly, String category) {
        // Starts with no cursor. Because portrait is false, updateReorderHelper creates no helper
        // here, so reordering stays off until a caller passes true.
        super(null);

        this.context = context;
        inflater = LayoutInflater.from(context);
        iconLoader = IconLoader.getInstance(context);
        lockDrawable = new LockDrawable(context);
        this.showNumbers = showNumbers;
        this.favoritesOnly = favoritesOnly;
        this.category = category;

        updateReorderHelper(false);
    }

    /**
     * Saves the filter flags and builds a WHERE clause in which each condition has its argument
     * added right after it, keeping the placeholders and args in step. favoritesOnly overrides
     * category: with favoritesOnly true and category "News", only favorite=? with "1" is added.
     */
    public CursorLoader loadChannels(long playlistId,
                              boolean favoritesOnly,
                              String category,
                              String query,
                              Consumer<SelectionBuilder> additionalCondition) {

        this.favoritesOnly = favoritesOnly;
        this.category = category;

        SelectionBuilder builder = new SelectionBuilder();

        Utils.addPlaylistIdFilter(builder, playlistId);

        if (favoritesOnly) {
            builder.addCondition("favorite=?");
            builder.args.add("1");
        } else if (category != null) {
            builder.addCondition("category=?");
            builder.args.add(category);
        }

        // Locked rows are hidden only when the preference is on and the long lock timer has
        // expired. In SQLite, IS NOT treats NULL as a value, so rows whose parental_control is
        // NULL still match.
        if (AppPrefs.getInstance(context).prefs.getBoolean("hide_parental_lock_channels", false)
                && LockTimer.getLongLockInstance(context).isExpired()) {
            builder.addCondition("parental_control is not ?");
            builder.args.add("1");
        }

        // The query is normalized with sortKey before matching normalized_name. If normalizing
        // leaves nothing, no name filter is added. A key k without its terminating zero bytes
        // becomes the GLOB pattern *k*, which matches k anywhere in the name.
        if (!TextUtils.isEmpty(query)) {
            query = CollationUtils.sortKey(query);
            if (!TextUtils.isEmpty(query)) {
                query = "*" + query.replaceAll("(00)+$", "") + "*";

                builder.addCondition("channels.normalized_name GLOB ?");
                builder.args.add(query);
            }
        }

        // Runs after the built-in filters, so the caller can add further conditions and args in
        // order.
        if (additionalCondition != null) {
            additionalCondition.accept(builder);
        }

        // The sort mode is read per list kind, which lets favorites and full lists sort
        // differently.
        builder.sortOrder = AppPrefs.getInstance(context).getChannelsSortMode(favoritesOnly).orderBy;
        return createLoader(builder);
    }

    @NonNull
    public CursorLoader createLoader(SelectionBuilder builder) {
        // Uses the full projection with the builder's selection, args and sort order against the
        // channels URI.
        return new CursorLoader(
                context,
                Utils.providerUris.channelsUri(),
                CHANNEL_COLUMNS,
                builder.getSelection(),
                builder.getArgs(),
                builder.sortOrder
        );
    }

    @Override
    public long getItemId(int position) {
        // Maps the position first, so each ID belongs to the row rather than the slot. This keeps
        // IDs stable during a drag and lets ReorderHelper find holders with
        // findViewHolderForItemId.
        return super.getItemId(toCursorPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(toCursorPosition(position));
    }

    /**
     * The first reachable row sets FULL (locked) or EMPTY. A later row with the other state turns
     * the result into PARTIALLY, which never changes back. Positions are cursor rows; rows
     * moveToPosition cannot reach are skipped, and an empty list gives EMPTY. Example: locked,
     * unlocked, locked gives FULL, then PARTIALLY, then stays PARTIALLY.
     */
    public FillLevel parentalSelectionState(List<Integer> positions) {
        FillLevel temp = null;

        Cursor cursor = this.cursor;

        for (int position: positions) {
            if (cursor.moveToPosition(position)) {
                if (isLocked(cursor)) {
                    if (temp == null) {
                        temp = FULL;
                    } else if (temp == EMPTY){
                        temp = PARTIALLY;
                    }
                } else {
                    if (temp == null) {
                        temp = EMPTY;
                    } else if (temp == FULL) {
                        temp = PARTIALLY;
                    }
                }
            }
        }

        return temp == null ? EMPTY : temp;
    }

    public void toggleParentalControl(List<Integer> positions) {
        Cursor cursor = this.cursor;

        // Unlocks everything only when every row is already locked. EMPTY or PARTIALLY means lock
        // all: a mixed selection first becomes fully locked.
        boolean lock = parentalSelectionState(positions) != FULL;

        for (int position: positions) {
            if (cursor.moveToPosition(position)) {
                String name = cursor.getString(nameIndex);

                // Only rows whose state differs post a background task. Each task is keyed by the
                // channel name read from the row.
                if (isLocked(cursor) != lock) {
                    ChannelStore channels = new ChannelStore(context);
                    ChannelStore.backgroundHandler.post(new SetParentalControlTask(channels, lock, name));
                }
            }
        }
    }

    /**
     * Same fill-level rules as parentalSelectionState, applied to the favorite column.
     */
    public FillLevel favoriteSelectionState(List<Integer> positions) {
        FillLevel temp = null;

        Cursor cursor = this.cursor;

        for (int position: positions) {
            if (cursor.moveToPosition(position)) {
                if (isFavorite(cursor)) {
                    if (temp == null) {
                        temp = FULL;
                    } else if (temp == EMPTY){
                        temp = PARTIALLY;
                    }
                } else {
                    if (temp == null) {
                        temp = EMPTY;
                    } else if (temp == FULL) {
                        temp = PARTIALLY;
                    }
                }
            }
        }

        return temp == null ? EMPTY : temp;
    }

    public Cursor swapCursor(Cursor cursor) {
        // Indexes are recomputed only for a new non-null cursor. The name, URL, number, TVG and
        // video columns are required and throw if absent.
        if (cursor != null && cursor != this.cursor) {
            nameIndex = cursor.getColumnIndexOrThrow("name");
            playlistIdIndex = cursor.getColumnIndexOrThrow("playlist_id");
            urlIndex = cursor.getColumnIndexOrThrow("url");
            logoIndex = cursor.getColumnIndexOrThrow("logo");
            favoriteIndex = cursor.getColumnIndex("favorite");
            parentalControlIndex = cursor.getColumnIndex("parental_control");
            sortIdIndex = cursor.getColumnIndex("sort_id");
            userAgentIndex = cursor.getColumnIndex("http_user_agent");
            numberIndex = cursor.getColumnIndexOrThrow("number");
            tvgIdIndex = cursor.getColumnIndexOrThrow("tvg_id");
            tvgNameIndex = cursor.getColumnIndexOrThrow("tvg_name");
            tvgShiftIndex = cursor.getColumnIndexOrThrow("tvg_shift");
            codecIndex = cursor.getColumnIndexOrThrow("codec");
            chromecastCodecIndex = cursor.getColumnIndexOrThrow("chromecast_codec");
            aspectRatioIndex = cursor.getColumnIndexOrThrow("aspect_ratio");
            scaleIndex = cursor.getColumnIndexOrThrow("scale");
            audioTrackIndex = cursor.getColumnIndexOrThrow("audio_track");
            subtitlesTrackIndex = cursor.getColumnIndexOrThrow("subtitles_track");
        }

        Cursor oldCursor = this.cursor;
        // Swapping in the same cursor returns null and skips notifyDataSetChanged. Positions are
        // still reloaded below. A different cursor is returned as the old one and is not closed
        // here.
        if (cursor == oldCursor) {
            oldCursor = null;
        } else {
            this.cursor = cursor;
            if (cursor != null) {
                idColumn = cursor.getColumnIndexOrThrow("_id");
                dataValid = true;
            } else {
                idColumn = -1;
                dataValid = false;
            }
            notifyDataSetChanged();
        }

        // Resets the order to identity for the new item count, so the order list always matches
        // getItemCount; a drag order still on screen is dropped.
        if (reorderHelper != null) {
            reorderHelper.reloadPositions();
        }

        return oldCursor;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Turns the display slot into the cursor row before the base class moves the cursor and
        // binds.
        position = toCursorPosition(position);

        super.onBindViewHolder((VH) viewHolder, position);
    }

    public abstract VH createViewHolder(ViewGroup parent);

    /**
     * The default click target is the whole row; subclasses can return an inner view instead.
     */
    public View getClickableView(VH viewHolder) {
        return viewHolder.itemView;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Click and long-click listeners are attached once per holder when it is created, not on
        // every bind.
        VH viewHolder = createViewHolder(parent);

        View view = getClickableView(viewHolder);
        view.setOnClickListener(new ChannelClickListener(this, viewHolder));
        view.setOnLongClickListener(new ChannelLongClickListener(this, viewHolder));
        view.setLongClickable(true);

        return viewHolder;
    }

    public final Integer toCursorPosition(int position) {
        // With a helper, the order list decides the row. Example: order [2,0,1] maps position 0 to
        // cursor row 2. Without one, the position passes through unchanged.
        return reorderHelper != null ? reorderHelper.order.get(position) : position;
    }

    public String getName(Cursor cursor) {
        return cursor.getString(nameIndex);
    };

    public final String formatName(String name, Cursor cursor) {
        // The number comes from the cursor's current row, so the cursor has to be positioned on
        // the same channel as name.
        return showNumbers ? Utils.numberedLabel(cursor.getInt(numberIndex), name) : name;
    }

    public int getNumber(Cursor cursor) {
        return cursor.getInt(numberIndex);
    }

    public boolean isLocked(Cursor cursor) {
        // A null cursor or a NULL column counts as unlocked; any nonzero value counts as locked.
        return cursor != null && !cursor.isNull(parentalControlIndex) &&
                cursor.getInt(parentalControlIndex) != 0;
    }

    public boolean isParentalLockActive(Cursor cursor) {
        // A locked channel is treated as locked only while the long lock timer has expired;
        // otherwise it shows and plays as unlocked.
        return isLocked(cursor)
                && LockTimer.getLongLockInstance(context).isExpired();
    }

    public boolean isFavorite(Cursor cursor) {
        return cursor != null && !cursor.isNull(favoriteIndex) &&
               cursor.getInt(favoriteIndex) != 0;
    }

    @NonNull
    public PlaybackRequest readChannel(String category, boolean favoritesOnly, Cursor cursor) {

        String channelUrl = cursor.getString(urlIndex);
        String customUserAgent = cursor.getString(userAgentIndex);
        if (customUserAgent == null) {
            AppPrefs prefs = AppPrefs.getInstance(context);
            customUserAgent = prefs.prefs.getString("user_agent", prefs.getUserAgent());
        }

        String tvgId = cursor.isNull(tvgIdIndex) ? null : cursor.getString(tvgIdIndex);
        String tvgName = cursor.getString(tvgNameIndex);
        int tvgShift = cursor.getInt(tvgShiftIndex);

        // A NULL playlist id becomes -1.
        long playlistId = cursor.isNull(playlistIdIndex) ? -1 : cursor.getInt(playlistIdIndex);
        // The cursor position is already a cursor row, so this calls super.getItemId directly and
        // skips the toCursorPosition mapping in this class's getItemId.
        long channelId = super.getItemId(cursor.getPosition());

        String channelName = cursor.getString(nameIndex);
        int channelNumber = cursor.getInt(numberIndex);
        int channelPosition = cursor.getPosition();
        String logo = cursor.getString(logoIndex);
        if (logoListener != null) {
            logoListener.onLogoLoaded(logo);
        }

        boolean parentalControl = isParentalLockActive(cursor);

        // A per-channel codec overrides the global decode mode; the Chromecast codec falls back to
        // AUTO.
        Codec decodeMode = !cursor.isNull(codecIndex) ?
                Codec.fromCode(cursor.getInt(codecIndex)) :
                AppPrefs.getInstance(context).getDecodeMode();

        Codec chromecastCodec = !cursor.isNull(chromecastCodecIndex) ?
                Codec.fromCode(cursor.getInt(chromecastCodecIndex)) :
                Codec.AUTO;

        AspectRatio aspectRatio;
        if (!cursor.isNull(aspectRatioIndex)) {
            aspectRatio = AspectRatio.fromCode(cursor.getInt(aspectRatioIndex));
        } else {
            AppPrefs prefs = AppPrefs.getInstance(context);
            aspectRatio = AspectRatio.BEST_FIT;
            try {
                // The preference holds the lowercase enum name and is uppercased for valueOf. A
                // missing value gives "best_fit", which becomes BEST_FIT.
                aspectRatio = AspectRatio.valueOf(prefs.prefs.getString("default_aspect_ratio",
                        "BEST_FIT".toLowerCase()).toUpperCase());
            } catch (Exception e) {
                // an unknown stored value keeps BEST_FIT
            }
        }

        // A NULL scale means 100, and a NULL audio or subtitle track means -1.
        int scale = !cursor.isNull(scaleIndex) ? cursor.getInt(scaleIndex) : 100;

        int audioTrack = !cursor.isNull(audioTrackIndex) ? cursor.getInt(audioTrackIndex) : -1;

        int subtitlesTrack = !cursor.isNull(subtitlesTrackIndex) ? cursor.getInt(subtitlesTrackIndex) : -1;

        VideoOptions videoOptions = new VideoOptions(decodeMode, chromecastCodec, aspectRatio, scale, audioTrack, subtitlesTrack);

        SourceKey catchupSource;

        // Catchup column indexes are looked up on every call rather than cached in swapCursor. A
        // NULL catchup_type means no catchup source.
        int typeIndex = cursor.getColumnIndexOrThrow("catchup_type");
        if (cursor.isNull(typeIndex)) {
            catchupSource = null;
        } else {
            PlaylistType type = PlaylistType.fromCode(cursor.getInt(typeIndex));

            String template = cursor.getString(cursor.getColumnIndexOrThrow("catchup_template"));

            int catchupDays = cursor.getInt(cursor.getColumnIndexOrThrow("catchup_days"));

            catchupSource = new SourceKey(type, template, catchupDays);
        }

        return new PlaybackRequest(
                playlistId, channelId, channelUrl, channelUrl,
                category, favoritesOnly, channelName, channelNumber, channelPosition,
                tvgId, tvgName, tvgShift, logo, customUserAgent,
                null, parentalControl, videoOptions, catchupSource, null);
    }

    /**
     * Non-null only while manual reordering is on; toCursorPosition and swapCursor check it.
     */
    public ReorderHelper<VH> reorderHelper;

    public void updateReorderHelper(boolean portrait) {
        // All four must hold: favorites list, portrait, not TV mode, and manual sort mode. If any
        // of them fails, an existing helper is torn down.
        boolean needReorderHelper = favoritesOnly && portrait &&
                !AppPrefs.getInstance(context).isTvMode() &&
                AppPrefs.getInstance(context)
                        .getChannelsSortMode(favoritesOnly) == AppPrefs.SortMode.Manual;

        if (needReorderHelper) {
            // An existing helper is kept, so repeated calls do not reset a drag order.
            if (reorderHelper == null) {
                reorderHelper = new ReorderHelper<>(context, this);
                // Attaches now only if the adapter is already attached; otherwise
                // onAttachedToRecyclerView does it.
                if (recyclerView != null) reorderHelper.attach(recyclerView);
                reorderHelper.reloadPositions();
            }
        } else {
            if (reorderHelper != null) {
                // Teardown detaches the touch helper before dropping it. It also removes the drag
                // listener so a later drag cannot reach a null touchHelper. A detached adapter
                // has no touch helper left.
                if (reorderHelper.touchHelper != null) reorderHelper.touchHelper.attachToRecyclerView(null);
                reorderHelper.touchHelper = null;
                reorderHelper.adapter.itemDragListeners.remove(reorderHelper.dragListener);
                reorderHelper.recyclerView = null;
                reorderHelper = null;
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // A helper that already exists is attached to the new RecyclerView, which builds a new
        // touch helper.
        if (reorderHelper != null) reorderHelper.attach(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // Unhooks the helper as teardown does but keeps the helper object, so a later attach can
        // reuse it with its order list.
        if (reorderHelper != null) {
            reorderHelper.touchHelper.attachToRecyclerView(null);
            reorderHelper.touchHelper = null;
            reorderHelper.adapter.itemDragListeners.remove(reorderHelper.dragListener);
            reorderHelper.recyclerView = null;
        }
        this.recyclerView = null;
    }

    public interface LogoListener {
        void onLogoLoaded(String logoUrl);
    }

    /**
     * onItemClick gets the display position of the clicked row.
     */
    public interface ItemClickListener {
        void onItemClick(int position, View view);
        boolean onBindMoreButton(Cursor cursor, View moreButton);
    }

    /**
     * ReorderHelper's implementation starts a drag and returns true from onStartDrag, and returns
     * false from onItemTouch.
     */
    public interface ItemDragListener<VH> {
        boolean onStartDrag(VH holder);
        boolean onItemTouch(VH holder, View view);
    }
}
