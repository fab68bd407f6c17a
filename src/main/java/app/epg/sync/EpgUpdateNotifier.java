package app.epg.sync;

public class EpgUpdateNotifier {
    public interface UpdateListener {
        void onUpdate();
    }
    
    public static final java.util.ArrayList<UpdateListener> listeners = new java.util.ArrayList<>();
    
    /**
     * Listeners run on the calling thread under the class lock. Adding or removing a listener from
     * onUpdate would modify the list during iteration.
     */
    public static synchronized void notifyUpdate() {
        for (UpdateListener l : listeners) {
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
