/*
 * Runs a loopback call inside one process. Two peer connections, a caller and a callee, are built
 * from the same ICE server list and exchange their offer and answer directly, with no signaling
 * server. Each PeerConnectionObserver forwards only relay candidates to the opposite connection,
 * so each side learns only the other's relay addresses; it reports a failure when gathering ends
 * without one. OfferAnswerSdpObserver drives the exchange as a chain of callbacks and uses the
 * shared status field to choose the next step. Callers set the failure and data channel observers
 * before start(), and end() closes both connections.
 */
package oracle.wsc.android.utils;

import java.util.ArrayList;
import java.util.List;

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

public class CallImpl implements Call {
    private static final Logger log = LoggerFactory.getLogger(CallImpl.class);
    /**
     * Filled once in the constructor and shared by both peer connections.
     */
    private List<PeerConnection.IceServer> iceServers = new ArrayList<>();
    private CallFailureObserver callFailureObserver;
    /**
     * pc1 is the caller that adds the local stream and creates the offer; pc2 is the callee that
     * answers it.
     */
    private PeerConnection pc1, pc2;
    /**
     * Kbps value written into the answer as a b=AS line. It stays 0 unless setMaxVideoBitRate is
     * called before the answer is created.
     */
    private int maxVideoBitRateInKbps;
    private boolean hasRelay = false;
    private PeerConnectionObserver pcObserver1, pcObserver2;
    private MediaStream localStream;
    private SessionDescription offer;
    private SessionDescription answer;
    private DataChannelObserver dataChannelObserver;

    private enum OfferAnswerStatus{
        NONE,
        OFFER_CREATE_SUCCESS,
        ANSWER_CREATE_SUCCESS,
        CALLER_SET_LOCAL_SDP_SUCCESS,
        CALLEE_SET_REMOTE_SDP_SUCCESS,
        CALLEE_SET_LOCAL_SDP_SUCCESS,
        CALLER_SET_REMOTE_SDP_SUCCESS
    }

    /**
     * Shared progress of the offer/answer exchange. Each value names the step that has just
     * completed, and each SDP callback reads it to pick the next step. It is never reset, so the
     * exchange runs once per CallImpl.
     */
    private OfferAnswerStatus status = OfferAnswerStatus.NONE;
    
    /**
     * constructor
     * 
     * @param iceServerConfig contains the Turn server's ip and port, username, password
     */
    public CallImpl(List<IceServerConfig.IceServer> iceServerConfig) {
        // Each configured server becomes one PeerConnection.IceServer with its URL and
        // credentials. An empty list gives no relay server, so no relay candidate appears and
        // gathering completion reports an error.
        for (IceServerConfig.IceServer iceServer: iceServerConfig) {
            iceServers.add(new PeerConnection.IceServer(iceServer.getUrl(), iceServer.getUsername(), iceServer.getPassword()));
        }
        pcObserver1 = new PeerConnectionObserver();
        pc1 = RTCHelper.createPeerConnection(iceServers, pcObserver1);
        // Each observer needs its own connection for the closed-state check and the other
        // connection to hand relay candidates to. The targets are set only after both connections
        // exist, because each depends on the other.
        pcObserver1.setPeerConnection(pc1);
        pcObserver2 = new PeerConnectionObserver();
        pc2 = RTCHelper.createPeerConnection(iceServers, pcObserver2);
        pcObserver2.setPeerConnection(pc2);
        pcObserver1.setTargetPeerConnection(pc2);
        pcObserver2.setTargetPeerConnection(pc1);
    }

    @Override
    public void start() {
        // Only the caller sends media. The offer's success callback then drives the rest of the
        // exchange through OfferAnswerSdpObserver.
        localStream = RTCHelper.getLocalMediaStreams();
        pc1.addStream(localStream);
        pc1.createOffer(new OfferAnswerSdpObserver(), RTCHelper.createMediaConstraints());
        if (log.isDebugEnabled()) {
            log.debug("pc1 create offer successfully!");
        }
    }

    @Override
    public void end() {
        // The caller closes at once on this thread. MyRunnable closes the callee about one second
        // later on a new thread, so end() returns without waiting.
        RTCHelper.closePeerConnection(pc1);

        Thread thread = new Thread(new MyRunnable(pc2));
        thread.start();
    }

    @Override
    public void setMaxVideoBitRate(int maxVideoBitRate) {
        this.maxVideoBitRateInKbps = maxVideoBitRate;
    }

    @Override
    public PeerConnection getSenderPeerConnection() {
        return pc1;
    }

    @Override
    public PeerConnection getReceiverPeerConnection() {
        return pc2;
    }

    @Override
    public void setCallFailureObserver(CallFailureObserver observer) {
        this.callFailureObserver = observer;
    }

    @Override
    public void setDataChannelObserver(DataChannelObserver observer) {
        this.dataChannelObserver = observer;
    }


    /**
     * Callbacks for one of the two connections. Only gathering changes, new candidates and
     * incoming data channels have any effect; the other callbacks are empty or only log.
     */
    private class PeerConnectionObserver implements PeerConnection.Observer {
        private PeerConnection pc;
        private PeerConnection targetPeerConnection;
        /**
         * Per-connection flag, set once this connection produces a relay candidate and read when
         * gathering completes.
         */
        private boolean hasRelay;

        public void setTargetPeerConnection(PeerConnection pc) {
            targetPeerConnection = pc;
        }

        public void setPeerConnection(PeerConnection pc) {
            this.pc = pc;
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            log.debug("PeerConnection ICE connection state: {}", iceConnectionState);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            log.debug("onIceGatheringChange: {}", iceGatheringState);
            // Gathering events after close are ignored, so a closed call does not report a missing
            // relay.
            if (pc.signalingState() == PeerConnection.SignalingState.CLOSED) {
                // the peer connection is already closed.
                return;
            }
            // Only relay candidates are exchanged, so completing without one leaves no usable
            // path. The call is then failed through callFailureObserver, which must be set before
            // start().
            if (iceGatheringState == PeerConnection.IceGatheringState.COMPLETE) {
                if (!hasRelay) {
                    String msg = "No relay candidate is got before end of candidates";
                    log.warn(msg);
                    TestNetworkException e = new TestNetworkException(msg);
                    callFailureObserver.onError(e);
                }
            }
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            // Only relay candidates are passed on to the other peer connection.
            RTCHelper.CandidateInfo candidate = RTCHelper.parseSdp(iceCandidate.sdp);
            // The candidate type comes from the parsed SDP line. Host and server-reflexive
            // candidates are only logged and never reach the other connection.
            if (candidate.protocol != null && candidate.type.equals("relay")) {
                if (log.isDebugEnabled()) {
                    log.debug("Got a relay candidate: " + iceCandidate);
                }
                hasRelay = true;
                // Both connections live in this process, so the candidate is handed directly to
                // the other connection instead of travelling over a network.
                targetPeerConnection.addIceCandidate(iceCandidate);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Got a non-relay candidate: " + iceCandidate);
                }
            }
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

        }

        @Override
        public void onAddStream(MediaStream mediaStream) {

        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {

        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
            // Fires on the connection that did not create the channel, here the callee.
            // dataChannelObserver is dereferenced here, so it must be set through
            // setDataChannelObserver first.
            log.debug("onDataChannel, will register datachannel observer");
            dataChannel.registerObserver(dataChannelObserver);
            // The observer keeps the channel so that its callbacks can compare it with the sender
            // channel.
            dataChannelObserver.setDataChannel(dataChannel);

        }

        @Override
        public void onRenegotiationNeeded() {

        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

        }
    }


    /**
     * This class takes care of creating SDP offer and answer. It tracks the SDP exchange
     * progress and triggers the peerconnections to set the created SDP as their local and remote descriptions.
     * */
    private class OfferAnswerSdpObserver implements SdpObserver {
        /**
         * One observer instance is passed to every create and set call, so status alone tells
         * whether this result is the offer or the answer.
         */
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            switch(status) {
                case NONE:
                    // the status must be OFFER
                    status = OfferAnswerStatus.OFFER_CREATE_SUCCESS;
                    offer = sessionDescription;
                    // When the caller's local description has been set, onSetSuccess runs in the
                    // OFFER_CREATE_SUCCESS case.
                    pc1.setLocalDescription(this, offer);
                    if (log.isDebugEnabled()) {
                        log.debug("Offer created successfully: " + sessionDescription.description);
                        log.debug("Trying to set the caller local sdp");
                    }
                break;
                case CALLEE_SET_REMOTE_SDP_SUCCESS:
                    // the status must be ANSWER
                    status = OfferAnswerStatus.ANSWER_CREATE_SUCCESS;
                    String sdp = sessionDescription.description;
                    // Inserts a bandwidth line after every video media id line. With 2000 kbps,
                    // "a=mid:video\r\n" becomes "a=mid:video\r\nb=AS:2000\r\n". Only the answer is
                    // edited, and SDP without that exact line passes through unchanged.
                    sdp = sdp.replaceAll("a=mid:video\r\n", "a=mid:video\r\nb=AS:" + maxVideoBitRateInKbps + "\r\n");
                    answer = new SessionDescription(sessionDescription.type, sdp);
                    // The edited answer is used for both the callee's local and the caller's
                    // remote description, so both sides see the same bandwidth line.
                    pc2.setLocalDescription(this, answer);
                    if (log.isDebugEnabled()) {
                        log.debug("Answer is created successfully." + answer.description);
                        log.debug("Trying to set the callee local sdp.");
                    }
                default:
            }
        }

        @Override
        public void onSetSuccess() {
            // Each completed set call advances status and issues the next step, in this order:
            // caller local, callee remote, callee answer, callee local, caller remote.
            switch(status) {
                case OFFER_CREATE_SUCCESS:
                    // set caller local description successfully
                    status = OfferAnswerStatus.CALLER_SET_LOCAL_SDP_SUCCESS;
                    // The offer reaches the callee only after the caller's local description is in
                    // place.
                    pc2.setRemoteDescription(this, offer);
                    if (log.isDebugEnabled()) {
                        log.debug("Caller set local sdp successfully");
                        log.debug("Trying to set callee remote sdp.");
                    }
                    break;
                case CALLER_SET_LOCAL_SDP_SUCCESS:
                    // set callee remote description successfully
                    status = OfferAnswerStatus.CALLEE_SET_REMOTE_SDP_SUCCESS;
                    // The callee can create the answer only once it holds the remote offer. The
                    // result comes back in onCreateSuccess in the CALLEE_SET_REMOTE_SDP_SUCCESS
                    // case.
                    pc2.createAnswer(this, RTCHelper.createMediaConstraints());
                    if (log.isDebugEnabled()) {
                        log.debug("Callee set remote sdp successfully");
                        log.debug("Callee create answer.");
                    }
                    break;
                case ANSWER_CREATE_SUCCESS:
                    // set the callee local description
                    status = OfferAnswerStatus.CALLEE_SET_LOCAL_SDP_SUCCESS;
                    // Final step: the caller applies the edited answer, and its success arrives in
                    // the CALLEE_SET_LOCAL_SDP_SUCCESS case.
                    pc1.setRemoteDescription(this, answer);
                    if (log.isDebugEnabled()) {
                        log.debug("Caller set remote sdp successfully.");
                        log.debug("Caller trying to set remote sdp.");
                    }
                    break;
                case CALLEE_SET_LOCAL_SDP_SUCCESS:
                    // set caller remote description.
                    status = OfferAnswerStatus.CALLER_SET_REMOTE_SDP_SUCCESS;
                    if (log.isDebugEnabled()) {
                        log.debug("Caller set remote sdp successfully.");
                    }
                    break;
                case CALLER_SET_REMOTE_SDP_SUCCESS:
                    // nothing to do.
                default:
            }
        }

        @Override
        public void onCreateFailure(String s) {
            // A failed create or set at any step is reported the same way. status does not
            // advance, so no further step runs.
            String msg = "onCreateFailure: " + s;
            log.error(msg);
            TestNetworkException e = new TestNetworkException(msg);
            callFailureObserver.onError(e);
        }

        @Override
        public void onSetFailure(String s) {
            String msg = "onSetFailure: " + s;
            log.error(msg);
            TestNetworkException e = new TestNetworkException(msg);
            callFailureObserver.onError(e);
        }
    }

    /**
     * Closes the given connection after sleeping one second. If the sleep is interrupted, the
     * stack trace is printed and the close still happens.
     */
    public class MyRunnable implements Runnable {

        PeerConnection pc;
        public MyRunnable(PeerConnection pc) {
            this.pc = pc;
        }
        @Override
        public void run() {
            try {
                Thread.sleep(1000);
            } catch (java.lang.InterruptedException e) {
                e.printStackTrace();
            }
            RTCHelper.closePeerConnection(pc);
        }
    }
}
