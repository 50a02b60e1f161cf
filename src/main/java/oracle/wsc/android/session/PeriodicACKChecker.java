/*
 * Periodically acknowledges inbound messages. Once started, it runs at a fixed rate of the
 * session's ACK interval, beginning immediately. Each run sends an ACK frame for the session's
 * last unacknowledged inbound message, but only if that message's sequence is higher than the last
 * one acked. It stops itself once the session is no longer CONNECTED.
 */
package oracle.wsc.android.session;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import oracle.wsc.android.data.Frame;
import oracle.wsc.android.data.FrameFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PeriodicACKChecker {
    private static final Logger log = LoggerFactory.getLogger(PeriodicACKChecker.class);

    private final WSCSession wscSession;
    private final ScheduledExecutorService scheduler;
    private Future<?> future;
    /**
     * Starts at -1, so the first message with sequence 0 or higher is acked.
     */
    private int lastACKSequence = -1;

    PeriodicACKChecker(WSCSession session, ScheduledExecutorService scheduler) {
        this.wscSession = session;
        this.scheduler = scheduler;
    }

    public void stop() {
        if (future != null) {
            log.debug("Stopping Ack checker...");
            future.cancel(true);
            future = null;
        }
    }

    private void check() {
        if (this.wscSession.getSessionState() != SessionState.CONNECTED) {
            stop();
        } else {
            Frame msgToACK = this.wscSession.getLastUnACKedInboundMsg();
            // Skips null frames, frames without a sequence, and sequences already acked. For
            // example, with lastACKSequence 5, a message with sequence 5 is not acked again, while
            // one with sequence 7 is.
            if ((msgToACK != null) && (msgToACK.getControl().getSequence() != null) && (msgToACK.getControl().getSequence() > lastACKSequence)) {
                ack(msgToACK);
                this.lastACKSequence = msgToACK.getControl().getSequence();
                log.debug("Acked message in sequence {}", msgToACK.getControl().getSequence());
            }
        }
    }

    private void ack(Frame msgToACK) {
        log.debug("Acking....");
        Frame ackMessage = FrameFactory.createAck(msgToACK);
        wscSession.sendMessage(ackMessage);
    }

    public void start() {
        // Calling start while the checker is running does nothing. After stop clears future, start
        // schedules a new task.
        if(this.future == null){
            Runnable acker = new Runnable() {
                public void run() {
                    check();
                }
            };
            // The ACK interval is read only once, here at start.
            this.future = this.scheduler.scheduleAtFixedRate(acker, 0, this.wscSession.getAckInterval(), TimeUnit.MILLISECONDS);
        }
    }
}
