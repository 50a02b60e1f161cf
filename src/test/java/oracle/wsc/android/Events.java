/*
 * Collects what the SDK reports to a session observer and a connection callback as short strings,
 * for example "state:CONNECTED", "success" or "failure:<code>", in a list kept in arrival order.
 * Tests call await or waitFor to block until an expected string shows up. add and list share the
 * object's monitor so SDK threads can add while a test thread reads. Waiting is done by polling
 * every 20 ms, not by waiting on that monitor.
 */
package oracle.wsc.android;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import oracle.wsc.android.constants.StatusCode;
import oracle.wsc.android.session.SessionState;
import oracle.wsc.android.session.WSCSession;

/**
 * Records what the SDK's callbacks report, as text in arrival order, and waits for it.
 */
public class Events extends WSCSession.Observer implements WSCSession.ConnectionCallback {
    private final List<String> events = new ArrayList<>();

    public synchronized void add(String event) {
        events.add(event);
        notifyAll();
    }

    public synchronized List<String> list() {
        // A copy is returned so callers can scan it while callbacks keep adding.
        return new ArrayList<>(events);
    }

    /** Waits until the event has been recorded, failing after 20 s. */
    public void await(String event) {
        // The failure text is built when await is called, so on timeout it shows the events
        // recorded at the start of the wait, not at the end.
        waitFor(() -> list().contains(event), 20000, "event " + event + " in " + this);
    }

    public static void waitFor(BooleanSupplier condition, long millis, String what) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so it is always tested at least once, and
        // a condition that turns true just before the check still wins.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void stateChanged(SessionState newState) {
        add("state:" + newState);
    }

    @Override
    public void onSuccess() {
        add("success");
    }

    @Override
    public void onFailure(StatusCode code) {
        add("failure:" + code);
    }

    @Override
    public synchronized String toString() {
        return events.toString();
    }
}
