/*
 * Checks whether a TURN relay can be reached over one transport. It builds a peer connection whose
 * ICE servers are the configured TURN URLs rewritten to that transport, then creates and sets a
 * local offer so that ICE gathering starts. The first relay candidate reports connected. Gathering
 * that completes without one, or the 20-second timer, reports not connected, and an SDP failure
 * reports an error. Each outcome cancels the timer and closes the connection before notifying the
 * observer, so setObserver must be called before test.
 */
package oracle.wsc.android.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import oracle.wsc.android.session.IceServerConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

class NetworkConnectivityTester implements Tester {
    private static final Logger log = LoggerFactory.getLogger(NetworkConnectivityTester.class);

    /**
     * Filled once by modifyIceServer from the constructor and holds TURN entries only; it stays
     * empty when no configured URL starts with turn.
     */
    private List<PeerConnection.IceServer> iceServers = new ArrayList<>();
    /**
     * Set only when a relay candidate arrives; read when gathering completes to decide whether a
     * not-connected report is still due.
     */
    private boolean isConnected;
    private String protocol;
    private Timer timer;
    private MediaStream localStream;
    private PeerConnection pc;
    private Observer observer;
    private PeerConnectionObserver pcObserver;
    private MySdpObserver sdpObserver;
    /**
     * Set by CancelTask so that the gathering-complete path can tell that the timeout has already
     * closed the connection and reported.
     */
    private boolean isTimeout;

    public NetworkConnectivityTester(List<IceServerConfig.IceServer> iceServerConfig, String protocol) {
        // Runs before the protocol field is assigned, so modifyIceServer works from its parameter,
        // not the field.
        modifyIceServer(iceServerConfig, protocol);
        this.protocol = protocol;
        this.pcObserver = new PeerConnectionObserver();
        this.sdpObserver = new MySdpObserver();
    }

    @Override
    public void test() {
        timer = new Timer();
        // After 20000 ms CancelTask reports not connected unless a relay candidate, gathering
        // completion or an SDP failure cancels the timer first.
        timer.schedule(new CancelTask(), 20000);
        pc = RTCHelper.createPeerConnection(iceServers, pcObserver);
        localStream = RTCHelper.getLocalMediaStreams();
        pc.addStream(localStream);
        // The offer is created last, after the stream is added, so the constraints apply to a
        // connection that already carries the local stream. Success leads to setLocalDescription
        // in MySdpObserver, which makes ICE gathering feed onIceCandidate and
        // onIceGatheringChange.
        pc.createOffer(sdpObserver, RTCHelper.createMediaConstraints());
    }

    public void setObserver(Observer observer) {
        this.observer = observer;
    }

    /**
     * onSuccess carries the protocol given to the constructor, so one observer class can serve
     * both the UDP and the TCP tester.
     */
    public abstract static class Observer {
        public abstract void onSuccess(String protocol, boolean isConnected);

        public abstract void onError(TestNetworkException e);
    }

    /**
     * Runs on the Timer's own thread, so it can fire while WebRTC callbacks are running on other
     * threads and shares isTimeout with them.
     */
    private class CancelTask extends TimerTask {
        @Override
        public void run() {
            if (log.isDebugEnabled()) {
                log.debug("Timer expired, will close the peer connection.");
            }
            // Set before closing so that a later gathering-complete event does not close the
            // connection or report a second time.
            isTimeout = true;
            RTCHelper.closePeerConnection(pc, localStream);
            observer.onSuccess(protocol, false);
        }
    }

    private class PeerConnectionObserver implements org.webrtc.PeerConnection.Observer {

        @Override
        public void onSignalingChange(org.webrtc.PeerConnection.SignalingState newState) {

        }

        @Override
        public void onIceConnectionChange(org.webrtc.PeerConnection.IceConnectionState newState) {
            log.debug("PeerConnection ICE connection state: {}", newState);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {

        }

        @Override
        public void onIceGatheringChange(org.webrtc.PeerConnection.IceGatheringState newState) {
            log.debug("onIceGatheringChange: {}", newState);
            // Events that arrive after closePeerConnection see the CLOSED state and are ignored,
            // so a late COMPLETE neither closes nor reports again.
            if (pc.signalingState() == PeerConnection.SignalingState.CLOSED) {
                return;
            }
            if (newState == org.webrtc.PeerConnection.IceGatheringState.COMPLETE) {
                if (!isConnected) {
                    log.warn("No relay candidate is got before end of candidates");
                    // Skip the close and the report when the timer task has already done them.
                    if (!isTimeout) {
                        timer.cancel();
                        RTCHelper.closePeerConnection(pc, localStream);
                        observer.onSuccess(protocol, false);
                    }
                }
            }
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            if (candidate != null) {
                RTCHelper.CandidateInfo candidateInfo = RTCHelper.parseSdp(candidate.sdp);

                // protocol and type are assigned together by parseSdp, so a non-null protocol
                // means type is non-null too and equals cannot throw. A line whose eighth
                // whitespace-separated token is relay passes.
                if (candidateInfo.protocol != null && candidateInfo.type.equals("relay")) {
                    if (log.isDebugEnabled()) {
                        log.debug("Got a relay candidate: " + candidate);
                    }
                    // The first relay candidate ends the test; setting isConnected keeps a later
                    // gathering-complete event from reporting not connected.
                    isConnected = true;
                    timer.cancel();
                    RTCHelper.closePeerConnection(pc, localStream);

                    observer.onSuccess(protocol, true);
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Got a non-relay candidate: " + candidate);
                    }
                }
            }
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {

        }

        @Override
        public void onAddStream(MediaStream stream) {

        }

        @Override
        public void onRemoveStream(MediaStream remoteStream) {

        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {

        }

        @Override
        public void onRenegotiationNeeded() {

        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

        }
    }

    private class MySdpObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            if (log.isDebugEnabled()) {
                log.debug("got offer: " + sessionDescription);
            }
            // Passes this same observer, so a failed set goes to onSetFailure, and a successful
            // set only logs while gathering proceeds.
            pc.setLocalDescription(this, sessionDescription);
        }

        @Override
        public void onSetSuccess() {
            if (log.isDebugEnabled()) {
                log.debug("SDP set successfully.");
            }
        }

        @Override
        public void onCreateFailure(String s) {
            if (log.isDebugEnabled()) {
                log.debug("SDP created failed: " + s);
            }
            // Both SDP failure paths cancel the timeout and close before reporting, so the
            // observer gets onError and no timeout onSuccess.
            timer.cancel();
            RTCHelper.closePeerConnection(pc, localStream);
            observer.onError(new TestNetworkException("SDP created failed: " + s));
        }

        @Override
        public void onSetFailure(String s) {
            if (log.isDebugEnabled()) {
                log.debug("SDP set failed: " + s);
            }
            timer.cancel();
            RTCHelper.closePeerConnection(pc, localStream);
            observer.onError(new TestNetworkException("SDP set failed: " + s));
        }
    }

    private void modifyIceServer(List<IceServerConfig.IceServer> iceServerConfig, String protocol) {
        // Example for protocol udp: turn:h:3478 becomes turn:h:3478?transport=udp, and
        // turn:h:3478?transport=tcp becomes turn:h:3478?transport=udp. A URL that already contains
        // transport=udp is kept as is.
        String transport = "transport=" + protocol;
        for (IceServerConfig.IceServer iceServer : iceServerConfig) {
            String url = iceServer.getUrl();

            if (url.indexOf(transport) == -1) {
                if (url.startsWith("turn") && url.indexOf("?transport=") == -1) {
                    // add transport=protocol
                    url = url + "?" + transport;
                } else if (url.startsWith("turn") && url.indexOf("?transport=") != -1) {
                    // modify transport with protocol
                    url = url.substring(0, iceServer.getUrl().indexOf("?transport")) + "?" + transport;
                }
            }

            // Only URLs starting with turn, which includes turns, are kept, so STUN entries never
            // reach the peer connection.
            if (url.startsWith("turn")) {
                iceServers.add(new PeerConnection.IceServer(url, iceServer.getUsername(), iceServer.getPassword()));
            }
        }
    }
}
