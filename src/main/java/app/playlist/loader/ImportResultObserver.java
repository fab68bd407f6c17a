/*
 * Forwards each change of an observed list to a MediatorLiveData, publishing only the entry
 * ImportTvgWorker.latestWorkInfo picks from that list.
 */
package app.playlist.loader;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import java.util.List;

import ru.bellevio.android.iptv.common.loader.ImportService;
import ru.bellevio.android.iptv.common.loader.ImportTvgWorker;

public class ImportResultObserver implements Observer {
    public final MediatorLiveData liveData;

    public ImportResultObserver(ImportService importService, MediatorLiveData liveData) {
        this.liveData = liveData;
    }

    @Override
    public void onChanged(Object o) {
        List list = (List) o;
        // setValue must run on the main thread, which is where LiveData calls onChanged.
        liveData.setValue(ImportTvgWorker.latestWorkInfo(list));
    }
}
