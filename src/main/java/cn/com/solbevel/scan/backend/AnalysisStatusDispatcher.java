/*
 * Fans each analysis event out to every registered listener.
 */
package cn.com.solbevel.scan.backend;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells registered listeners how far the back end's analysis has come.
 */
public class AnalysisStatusDispatcher {

    public enum Event {
        PHASE_ZERO_COMPLETE,
        ANALYSIS_SCANNED,
    }

    public interface Listener {
        void eventFired(Event event);
    }

    // Listeners may register while an event is being fired.
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void registerListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Listeners are called in registration order on the calling thread. The loop walks a snapshot,
     * so a listener registered during a firing does not get that event, and an exception from one
     * listener stops the ones after it.
     */
    public void fireEvent(Event event) {
        for (Listener listener : listeners) {
            listener.eventFired(event);
        }
    }
}
