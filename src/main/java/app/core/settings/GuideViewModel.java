/*
 * Keeps the guide screen's state across configuration changes. It holds a selected index that
 * starts at -1 and a live value with a channel number, title, playlist id and channel id. The
 * state counts as loaded once that value is set.
 */
package app.core.settings;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class GuideViewModel extends ViewModel {
   public int selectedIndex = -1;
   public MutableLiveData<GuideViewModel.GuideInfo> guideState = new MutableLiveData<>();

   public boolean isLoaded() {
      return this.guideState.getValue() != null;
   }

   public static class GuideInfo {
      public int channelNumber;
      public String title;
      public long playlistId;
      public long channelId;
   }
}
