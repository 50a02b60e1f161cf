/*
 * Checks, under Robolectric, how UnACKedMsgQueue tracks its lower and upper sequence numbers as
 * frames are added and acknowledged, and that a register CONNECT frame is kept out of that queue.
 */
package oracle.wsc.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import oracle.wsc.android.data.Action;
import oracle.wsc.android.data.Control;
import oracle.wsc.android.data.Frame;
import oracle.wsc.android.data.FrameFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {
    /**
     * Builds a messaging SEND frame of the given control type and forces its sequence number, so
     * each test picks the numbers it checks.
     */
    private static Frame sequenced(Control.Type type, int sequence) {
        Frame frame = FrameFactory.createFrame(type, Action.SEND.getValue(), "messaging", "s", "sub", null);
        frame.getControl().setSequence(sequence);
        return frame;
    }

    @Test
    public void unackedQueueAcksFromTheHead() {
        UnACKedMsgQueue queue = new UnACKedMsgQueue(4);
        // Built with 4, the queue starts with lower 5 and upper 4: lower sits one past the given
        // number and above upper while nothing is held.
        assertEquals(5, (int) queue.getLowerSeq());
        assertEquals(4, (int) queue.getUpperSeq());

        queue.add(sequenced(Control.Type.REQUEST, 5));
        queue.add(sequenced(Control.Type.REQUEST, 6));
        // The ACKNOWLEDGEMENT frame at 7 is not held, so only three frames remain unacked.
        queue.add(sequenced(Control.Type.ACKNOWLEDGEMENT, 7));
        queue.add(sequenced(Control.Type.REQUEST, 8));
        assertEquals(3, queue.getUnacked().size());
        assertEquals(5, (int) queue.getLowerSeq());
        assertEquals(8, (int) queue.getUpperSeq());

        // Acking 6 drops both 5 and 6, and lower jumps to 8, the oldest frame still held, past 7,
        // which was never held.
        queue.ack(6);
        assertEquals(1, queue.getUnacked().size());
        assertEquals(8, (int) queue.getLowerSeq());
        queue.ack(8);
        assertTrue(queue.getUnacked().isEmpty());
        assertEquals(9, (int) queue.getLowerSeq());
    }

    @Test
    public void reconnectFramesAreNotSequenced() {
        Frame connect = FrameFactory.createFrame(Control.Type.REQUEST, Action.CONNECT.getValue(), "register", "s", null, null);
        assertTrue(RegisterPackage.isReconnect(connect, 2));
        assertEquals(false, RegisterPackage.isReconnect(connect, 1));
        UnACKedMsgQueue queue = new UnACKedMsgQueue(4);
        connect.getControl().setSequence(5);
        // The CONNECT frame is not queued even though it carries sequence 5.
        queue.add(connect);
        assertTrue(queue.getUnacked().isEmpty());
    }
}
