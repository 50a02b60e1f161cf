/*
 * Sends keep-alive pings at the session's ping interval and detects inactivity. On each run while
 * the session is CONNECTED, it sends a ping and then calls the session's activity-timeout handler
 * if no activity has been seen for four intervals. The task stops itself once the session leaves
 * CONNECTED.
 */
package oracle.wsc.android.session;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PingPongSender {
    private static final Logger log = LoggerFactory.getLogger(PingPongSender.class);

    private final WSCSession wscSession;
    private final ScheduledExecutorService scheduler;
    private Future<?> pingPongFuture;

    PingPongSender(WSCSession session, ScheduledExecutorService scheduler) {
        this.wscSession = session;
        this.scheduler = scheduler;
    }

    public void stop() {
        if (pingPongFuture != null) {
            log.debug("Stopping PingPong sender...");
            pingPongFuture.cancel(true);
            pingPongFuture = null;
        }
    }

    public void start() {
        Runnable pinger = new Runnable() {
            @Override
            public void run() {
                if (wscSession.getSessionState() != SessionState.CONNECTED) {
                    stop();
                } else {
                    log.debug("Sending ping");
                    try {
                        wscSession.sendPing();
                        // The inactivity check runs only after the ping is sent. If sendPing
                        // throws a RuntimeException, both the check and the timeout call are
                        // skipped for this run.
                        if (!isAlive()) {
                            wscSession.onActivityTimeout();
                        }
                    } catch (RuntimeException e) {
                        // Ignore, will handle next time
                        log.warn("Failed to send ping");
                    }
                }
            }
        };

        // Any running schedule is cancelled first, so calling start twice leaves a single pinger.
        stop();

        int period = wscSession.getPingInterval();
        // The first ping waits a full interval instead of firing at once.
        int initialDelay = wscSession.getPingInterval();
        log.debug("Scheduling Ping-Pong with interval {}", period);
        pingPongFuture = scheduler.scheduleAtFixedRate(pinger, initialDelay, period, TimeUnit.MILLISECONDS);
    }

    private boolean isAlive() {
        long timeSinceActivity = System.currentTimeMillis() - wscSession.getLastActiveTime();
        // wscSession pingInterval multiplied by 4. So, if 4 responses are missed we send a socket timeout
        long timeout = wscSession.getPingInterval() * 4;

        // With a 30000 ms interval the timeout is 120000 ms, so 120001 ms without activity returns
        // false.
        if (timeSinceActivity > timeout) {
            log.error("Timeout! No web socket activity for {} ms", timeSinceActivity);
            return false;
        }

        return true;
    }
}
