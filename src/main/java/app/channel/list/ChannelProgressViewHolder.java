/*
 * Extends the channel row with the current program's title and a progress bar. bindProgress shows
 * both when the schedule has a current program and hides both otherwise. It then calls
 * updateExtras, which subclasses override to adjust further views.
 */
package app.channel.list;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.core.ResourceIds;
import app.core.settings.ProgramSchedule;
import app.core.util.TintUtils;
import app.core.epg.ProgramSpan;

public class ChannelProgressViewHolder extends ChannelViewHolder {

    public final TextView description;
    public final ProgressBar progressBar;

    public ChannelProgressViewHolder(View itemView, Drawable lockLogo, ChannelAdapter.ItemClickListener listener) {
        super(itemView, lockLogo, listener);

        this.description = itemView.findViewById(ResourceIds.description);
        this.progressBar = itemView.findViewById(ResourceIds.progress);
        TintUtils.tintProgressBar(this.progressBar);

        // With a maximum of 1000, progress is in thousandths: a getProgress value of 250 fills a
        // quarter of the bar.
        progressBar.setMax(1000);
    }

    public final void bindProgress(ProgramSchedule schedule) {
        final ProgramSpan span = schedule == null ? null : schedule.getCurrent();
        if (span == null) {
            progressBar.setVisibility(View.GONE);
            this.description.setVisibility(View.GONE);
        } else {
            this.description.setVisibility(View.VISIBLE);
            this.description.setText(span.title);

            long currentTime = System.currentTimeMillis();
            // Progress is recomputed from the wall clock at each bind, so it reflects the time the
            // row was last bound.
            schedule.updateProgress(currentTime);

            progressBar.setProgress(schedule.getProgress());
            progressBar.setVisibility(View.VISIBLE);
        }

        // Runs in both branches, so overrides must accept a null schedule.
        updateExtras(schedule);
    }

    public void updateExtras(ProgramSchedule schedule) {}
}
