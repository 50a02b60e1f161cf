/*
 * Retries the session's websocket connection. A task runs at once and then repeats with a fixed
 * delay of the reconnect interval between runs. While the session is RECONNECTING, each run calls
 * initWebSocket. Once the reconnect timeout since construction has passed, it closes the session
 * as FAILED instead. When the session leaves RECONNECTING, the task cancels itself.
 */
package oracle.wsc.android.session;

import java.io.IOException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ReConnectScheduler {
    private static final Logger log = LoggerFactory.getLogger(ReConnectScheduler.class);

    private final Future<?> future;

    ReConnectScheduler(final WSCSession wscSession, ScheduledExecutorService scheduler) {
        // The start time is taken at construction, so the timeout counts from here rather than
        // from the first attempt.
        final long startTime = System.currentTimeMillis();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (SessionState.RECONNECTING != wscSession.getSessionState()) {
                    future.cancel(true);
                } else {
                    long now = System.currentTimeMillis();
                    // With a 60000 ms timeout, any run at 60000 ms or later closes the session
                    // instead of retrying.
                    if (now >= startTime + wscSession.getReConnectTimeout()) {
                        log.error("Reconnect timeout of {} ms reached. Closing session.", wscSession.getReConnectTimeout());
                        wscSession.close(SessionState.FAILED);
                    } else {
                        log.debug("Trying to reconnect websocket..");
                        try {
                            wscSession.initWebSocket();
                        } catch (IOException e) {
                            // A failed attempt is only logged, and the next run retries after the
                            // interval.
                            log.debug("Reconnect attempt failed. Will keep trying", e);
                        }
                    }
                }
            }
        };
        this.future = scheduler.scheduleWithFixedDelay(runnable, 0, wscSession.getReConnectInterval(), TimeUnit.MILLISECONDS);
    }
}
