/*
 * Base fragment that inflates a layout holding an ImprovedRecyclerView, keeps it in recyclerView
 * and hands it to subclasses through onRecyclerCreated before the view is returned.
 */
package app.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import ru.bellevio.android.iptv.common.widget.recycler.ImprovedRecyclerView;

public abstract class RecyclerFragment extends Fragment {

    public ImprovedRecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(LayoutIds.fragment_recycler, container, false);
        recyclerView = view.findViewById(ViewIds.recycler);
        // recyclerView is assigned first, so subclasses may read the field inside the callback.
        onRecyclerCreated(recyclerView);
        return view;
    }

    public abstract void onRecyclerCreated(RecyclerView recyclerView);
}
