package app.epg.sync;

public class EpgUpdateNotifier {
    public interface UpdateListener {
        void onUpdate();
    }
    
    public static final java.util.ArrayList<UpdateListener> listeners = new java.util.ArrayList<>();
    
    /**
     * Listeners run on the calling thread under the class lock, over a copy of the list, so a
     * listener may add or remove listeners from onUpdate.
     */
    public static synchronized void notifyUpdate() {
        for (UpdateListener l : new java.util.ArrayList<>(listeners)) {
            l.onUpdate();
        }
    }
    
    public static synchronized void addListener(UpdateListener listener) {
        // Adding the same listener twice has no effect.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    public static synchronized void removeListener(UpdateListener listener) {
        listeners.remove(listener);
    }
}
