/*
 * Completion work handed to ApplySortOrderTask; when run, it clears the selected holder on the
 * drag listener's action-mode callback, which onMove had set.
 */
package app.channel.list;

import androidx.recyclerview.widget.RecyclerView;

import ru.bellevio.android.iptv.common.ChannelsDragListener;

public class ClearSelectionTask implements Runnable {
    public final ReorderHelper.ReorderCallback callback;
    public final RecyclerView.ViewHolder holder;

    public ClearSelectionTask(ReorderHelper.ReorderCallback callback, RecyclerView.ViewHolder holder) {
        this.callback = callback;
        this.holder = holder;
    }

    @Override
    public void run() {
        ChannelsDragListener l = (ChannelsDragListener)callback.getHelper().listener;
        l.actionModeCallback.selectedHolder = null;
    }
}
