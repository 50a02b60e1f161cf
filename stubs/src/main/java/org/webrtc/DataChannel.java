/*
 * Stand-in for the WebRTC engine (Google's org.webrtc Android API): plain Java, only the members
 * the SDK calls. See PeerConnection for what it does.
 */
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One end of a channel. Once the connections connect, it is paired with the far end of the same
 * label; send() queues a copy for the far end, delivered in order on the signalling thread once
 * the far end has an observer.
 */
public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        public boolean negotiated = false;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final String label;
    private final PeerConnectionFactory factory;
    private final AtomicLong buffered = new AtomicLong();
    private final Queue<Buffer> pending = new ConcurrentLinkedQueue<>();
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;
    volatile DataChannel far;

    DataChannel(String label, PeerConnectionFactory factory) {
        this.label = label;
        this.factory = factory;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
        factory.signaling.execute(this::deliver);
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public long bufferedAmount() {
        return buffered.get();
    }

    public boolean send(Buffer buffer) {
        final DataChannel to = far;
        if (state != State.OPEN || to == null) {
            return false;
        }
        final ByteBuffer copy = ByteBuffer.allocate(buffer.data.remaining());
        copy.put(buffer.data.duplicate()).flip();
        final boolean binary = buffer.binary;
        buffered.addAndGet(copy.remaining());
        to.factory.data.execute(() -> {
            try {
                // The link: about one message a millisecond.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            buffered.addAndGet(-copy.remaining());
            to.pending.add(new Buffer(copy, binary));
            to.factory.signaling.execute(to::deliver);
        });
        return true;
    }

    /**
     * On the signalling thread, as state changes are: hands what arrived to the observer, oldest
     * first, once there is one.
     */
    private void deliver() {
        Observer o = observer;
        while (o != null && state == State.OPEN && !pending.isEmpty()) {
            o.onMessage(pending.poll());
        }
    }

    /** Sets the state and tells the observer on the signalling thread. */
    void changeState(State newState) {
        if (state == newState || state == State.CLOSED) {
            return;
        }
        state = newState;
        factory.signaling.execute(() -> {
            Observer o = observer;
            if (o != null) {
                o.onStateChange();
            }
        });
    }
}
