/*
 * Stand-in for the WebRTC engine (Google's org.webrtc Android API): plain Java, only the members
 * the SDK calls. See PeerConnection for what it does.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Owns the threads: one signalling thread for every callback, one thread that delivers data
 * channel messages, and a pool for candidate gathering (network I/O).
 */
public class PeerConnectionFactory {
    final ExecutorService signaling = Executors.newSingleThreadExecutor(r -> daemon(r, "webrtc-signaling"));
    final ExecutorService data = Executors.newSingleThreadExecutor(r -> daemon(r, "webrtc-data"));
    final ExecutorService network = Executors.newCachedThreadPool(r -> daemon(r, "webrtc-network"));

    public PeerConnectionFactory() {
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
            MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(this, iceServers, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread thread = new Thread(r, name);
        thread.setDaemon(true);
        return thread;
    }
}
