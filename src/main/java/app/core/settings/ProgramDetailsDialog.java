/*
 * Shows one guide program in a bottom sheet and offers a play button when a catch-up recording of
 * it can still be played. newInstance packs the playlist, the channel's playback options and the
 * program into the arguments. onAttach resolves the play listener, onCreateView inflates the
 * layout, and onViewCreated reads the arguments back, fills the views and builds the catch-up
 * parameters. If any argument cannot be read the sheet dismisses itself; a tap on play goes
 * through PlayClickListener, which dismisses the sheet and reports the command to the listener.
 */
package app.core.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;

import app.catchup.CatchupHelper;
import app.catchup.CatchupParams;
import app.core.LayoutIds;
import app.core.ProgramManager;
import app.core.ResourceIds;
import app.core.image.ColorGenerator;
import app.core.image.IconLoader;
import app.core.util.TintUtils;
import app.playback.model.PlayCommand;
import app.playback.model.PlaybackRequest;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.tvg.ProgramDetails;

public class ProgramDetailsDialog extends BottomSheetDialogFragment {

    /**
     * Receives the command built when play is tapped; the host must implement it, since onAttach
     * casts the parent fragment or the activity to this type.
     */
    public interface PlayListener {
        void onPlayRequested(PlayCommand command);
    }

    public TextView title;
    public TextView time;
    public ProgressBar progress;
    public ImageView icon;
    public TextView subtitle;
    public TextView description;
    /**
     * Row of category chips; children already in it are reused, and any beyond the current
     * category count are hidden.
     */
    public LinearLayoutCompat categories;
    public Button playButton;

    public PlayListener listener;
    public com.squareup.picasso.Picasso imageLoader;

    /**
     * Paired with the zero peek height set in the layout listener: dragging the sheet down to the
     * collapsed state closes it, so it never rests collapsed.
     */
    public final BottomSheetBehavior.BottomSheetCallback bottomSheetCallback =
            new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        dismissAllowingStateLoss();
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) { }
            };

    /**
     * Runs on every global layout of the content view, not only the first, so each pass forces the
     * sheet expanded, sets peek height to zero and installs the collapse callback again, replacing
     * any callback set before. The cast holds because BottomSheetDialogFragment creates a
     * BottomSheetDialog.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    BottomSheetDialog dialog = (BottomSheetDialog) ProgramDetailsDialog.this.getDialog();
                    FrameLayout bottomSheet = dialog.findViewById(ResourceIds.design_bottom_sheet);
                    BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    behavior.setPeekHeight(0);
                    behavior.setBottomSheetCallback(bottomSheetCallback);
                }
            };

    /**
     * Playlist and program travel as parcelables; the playback request is written into an empty
     * Intent and that intent's extras are stored, to be rebuilt through PlaybackRequest.fromIntent
     * in onViewCreated.
     */
    public static ProgramDetailsDialog newInstance(@NonNull Playlist playlist,
                                                   PlaybackRequest channelOptions,
                                                   @NonNull ProgramDetails program) {
        ProgramDetailsDialog dialog = new ProgramDetailsDialog();

        Bundle args = new Bundle();
        args.putParcelable("playlist", playlist);

        Intent intent = new Intent();
        channelOptions.writeToIntent(intent);
        args.putBundle("channel_options", intent.getExtras());

        args.putParcelable("program", program);

        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        imageLoader = IconLoader.getPicasso(context);

        // The parent fragment wins, so a sheet shown through a child fragment manager reports to
        // that fragment; otherwise the activity is used. A host implementing neither fails here
        // with a ClassCastException.
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) listener = (PlayListener) parentFragment;
        else listener = (PlayListener) context;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        title = view.findViewById(ResourceIds.title);
        time = view.findViewById(ResourceIds.time);
        progress = view.findViewById(ResourceIds.progress);
        TintUtils.tintProgressBar(progress);
        // Progress is counted in thousandths of the program's duration.
        progress.setMax(1000);
        icon = view.findViewById(ResourceIds.icon);
        subtitle = view.findViewById(ResourceIds.subtitle);
        description = view.findViewById(ResourceIds.description);
        categories = view.findViewById(ResourceIds.categories);
        playButton = view.findViewById(ResourceIds.schedule_play);

        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // Playlist, program and channel options must all be present and the request must be
        // rebuilt; any missing piece falls through to the dismissal at the end of the method.
        Bundle args = getArguments();
        if (args != null) {
            Playlist playlist = args.getParcelable("playlist");
            if (playlist != null) {
                ProgramDetails programData = args.getParcelable("program");
                if (programData != null) {
                    Bundle channelOptions = args.getBundle("channel_options");
                    PlaybackRequest request = channelOptions != null ?
                            PlaybackRequest.fromIntent(new Intent().putExtras(channelOptions),
                                    getContext()) : null;
                    if (request != null) {
                        setTextOrHide(title, programData.title);
                        long startedAt = programData.startTime;
                        long now = System.currentTimeMillis();

                        // Formats times with the device's locale and 12- or 24-hour setting for
                        // the start to end range.
                        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(
                                getActivity());

                        time.setText(timeFormat.format(new Date(programData.startTime)) +
                                " - " +
                                timeFormat.format(new Date(programData.endTime)));

                        // Only a program airing now gets a bar, with start inclusive and end
                        // exclusive.
                        boolean hasProgress = startedAt <= now && programData.endTime > now;
                        if (hasProgress) {
                            int progressMax = progress.getMax();
                            int progressValue;
                            // The value is the elapsed share of the program: start 10:00, end
                            // 11:00, now 10:15 gives 15 min × 1000 / 60 min = 250; the subtraction
                            // and product stay in long before the cast to int.
                            if (now <= programData.startTime) progressValue = 0;
                            else if (now >= programData.endTime) progressValue = progressMax;
                            else progressValue = (int) ((now - programData.startTime) * progressMax /
                                        (programData.endTime - programData.startTime));

                            progress.setProgress(progressValue);
                            progress.setVisibility(View.VISIBLE);
                        } else {
                            progress.setVisibility(View.GONE);
                        }

                        // With no URL, any pending load into this view is cancelled before it is
                        // hidden, so a late image cannot appear.
                        if (programData.iconUrl != null) {
                            imageLoader.load(programData.iconUrl).into(icon, null);
                            icon.setVisibility(View.VISIBLE);
                        } else {
                            imageLoader.cancelRequest(icon);
                            icon.setVisibility(View.GONE);
                        }

                        setTextOrHide(subtitle, programData.subtitle);
                        setTextOrHide(description, programData.description);

                        List<String> programCategories = programData.categories;
                        // categories must be non-null; an empty list hides the whole category row.
                        if (programCategories.isEmpty()) {
                            categories.setVisibility(View.GONE);
                        } else {
                            LayoutInflater inflater = getLayoutInflater();

                            // Adds chips until there is one per category; each inflate attaches
                            // the new chip to the row.
                            while (categories.getChildCount() < programCategories.size())
                                inflater.inflate(LayoutIds.item_schedule_category, categories);

                            for (int i = 0; i < programCategories.size(); i++) {
                                TextView category = (TextView) categories.getChildAt(i);
                                String categoryName = programCategories.get(i);
                                setTextOrHide(category, categoryName);
                                // mutate gives this chip its own drawable state, so setting its
                                // color does not recolor other chips inflated from the same
                                // background; the color is chosen from the category name.
                                GradientDrawable background = (GradientDrawable) category.getBackground().mutate();
                                background.setColor(ColorGenerator.MATERIAL.getColor(categoryName));
                            }

                            for (int i = programCategories.size(); i < categories.getChildCount(); i++) {
                                setTextOrHide((TextView) categories.getChildAt(i), null);
                            }
                            categories.setVisibility(View.VISIBLE);
                        }

                        // Catch-up parameters come from the program's start and end relative to
                        // now; a null result hides the play button below.
                        CatchupParams program = CatchupHelper.createCatchup(playlist, request,
                                programData.startTime,programData.startTime,programData.endTime, now);

                        // Playable only if the recording has already started and, when days is
                        // positive, began within that many days: with days = 3 and now at noon on
                        // the 10th, the start must be no earlier than noon on the 7th. Zero or
                        // negative days sets no age limit.
                        if (program != null && program.start < now &&
                            (program.days <= 0 || program.start >= now - program.days * DateUtils.DAY_IN_MILLIS)) {
                            playButton.setOnClickListener(new PlayClickListener(this, request, program));
                            playButton.setVisibility(View.VISIBLE);
                            // Focus moves to play so it can be activated without first moving
                            // focus there.
                            playButton.requestFocus();
                        } else {
                            playButton.setVisibility(View.GONE);
                        }
                        // Returning here skips the dismissal below, which is reached only when an
                        // argument is missing or the request cannot be rebuilt.
                        return;
                    }
                }
            }
        }

        dismissAllowingStateLoss();
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflates through a copy of the inflater wrapped in the context's own theme, so the
        // layout is styled by that theme.
        Context context = requireContext();

        LayoutInflater styledInflater = inflater.cloneInContext(
                new ContextThemeWrapper(context, context.getTheme()));

        return styledInflater.inflate(LayoutIds.fragment_program_details, container, false);
    }

    @Override
    public void onDetach() {
        // Dropping the listener and image loader releases the host after detach; the next attach
        // sets both again.
        listener = null;
        imageLoader = null;
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // For a retained instance, clearing the dismiss message keeps the view teardown from
        // delivering a dismissal while the fragment itself lives on.
        if (dialog != null && getRetainInstance()) dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Null and empty text both hide the view; the text is still set, so a hidden view keeps no
     * earlier value.
     */
    public static void setTextOrHide(TextView textView, String text) {
        textView.setText(text);
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

}
