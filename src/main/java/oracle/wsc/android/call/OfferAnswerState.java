/*
 * Drives one call's SDP offer/answer exchange over a WebRTC PeerConnection, moving a State value
 * from INITIAL through the creating, sent and received phases and back to INITIAL when the
 * exchange is acked or declined. Offers and answers are built asynchronously through SdpObserver
 * callbacks, and the local SDP goes out in a call frame either as soon as it is applied, when
 * trickling, or once ICE gathering completes. Local ICE candidates are buffered per media line and
 * flushed as trickle messages only while no exchange is pending. A PendingState holds the config,
 * headers, remote SDP and any replaced peer connection until acked commits them or declined
 * reverts them. An ICE failure handler updates the call to recover a failed connection, and the
 * state and buffered candidates can be written to and read back from JSON.
 */
package oracle.wsc.android.call;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import oracle.wsc.android.constants.StatusCode;
import oracle.wsc.android.data.Action;
import oracle.wsc.android.data.Control;
import oracle.wsc.android.data.Frame;
import oracle.wsc.android.session.IceServerConfig;
import oracle.wsc.android.session.JSONHandler;
import oracle.wsc.android.session.SessionState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Encapsulates the SDP O/A state.
 */
final class OfferAnswerState {

    private static final Logger log = LoggerFactory.getLogger(OfferAnswerState.class);

    /**
     * Phases of one exchange. A local offer runs INITIAL, OFFER_CREATING, OFFER_SENT,
     * ANSWER_RECEIVED; a remote offer runs INITIAL, OFFER_RECEIVED, ANSWER_CREATING, ANSWER_SENT.
     * acked returns either path to INITIAL, and declined returns from OFFER_SENT or
     * OFFER_RECEIVED.
     */
    public enum State {
        /** Initial state, no offer pending. */
        INITIAL("Initial state"),
        /** Local SDP offer creating. */
        OFFER_CREATING("Offer creating"),
        /** Local SDP offer sent. */
        OFFER_SENT("Offer sent"),
        /** Remote SDP offer received. */
        OFFER_RECEIVED("Offer received"),
        /** Local SDP answer creating. */
        ANSWER_CREATING("Answer creating"),
        /** Local SDP answer sent. */
        ANSWER_SENT("Answer sent"),
        /** Remote SDP answer received. */
        ANSWER_RECEIVED("Answer received");

        /**
         * Filled once in the static block and keyed by toString, which returns the display text,
         * not name().
         */
        private static Map<String, State> stateMap;
        private String value;
        static {
            stateMap = new HashMap<String, State>();
            for(State state : State.values()) {
                stateMap.put(state.toString(), state);
            }
        }

        State(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        /**
         * Returns null for any text that matches no display value, and onRehydration relies on
         * that to fall back to INITIAL. Example: getState("Offer sent") yields OFFER_SENT, while
         * getState("OFFER_SENT") yields null.
         */
        public static State getState(String state) {
            return stateMap.get(state);
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Enum#toString()
         */
        @Override
        public String toString() {
            return this.value;
        }
    }

    /**
     * Owning call; supplies session settings and trickle mode, and receives call state changes,
     * frames to send and media stream events.
     */
    private final Call call;

    /**
     * Config of the last completed exchange; only PendingState.commit replaces it, and only when
     * the pending config is non-null.
     */
    private CallConfig callConfig = new CallConfig();

    /**
     * Replaced by a fresh instance on every commit or revert, so values set during one exchange
     * never carry into the next.
     */
    private PendingState pendingState = new PendingState();

    /**
     * Null until the first offer or answer creates it through initPeerConnection;
     * getPeerConnection throws while it is null.
     */
    private PeerConnectionWrapper peerConnection;

    /**
     * Set per exchange. For an offer it is set when the trickle mode is FULL. For an answer it is
     * set when the remote offer advertises trickle support and the mode is not OFF. While true,
     * candidates go out in trickle messages and the SDP is sent as soon as the local description
     * is set.
     */
    private boolean isTrickling = false;

    // Must be ordered Map but no duplicates.
    private final Map<String, List<String>> trickledCandidatesMap = new LinkedHashMap<String, List<String>>();

    /**
     * Cleared when an offer or answer starts and set by onIceGatheringChange. When not trickling,
     * the local SDP is sent only once this is true, so that the SDP carries the gathered
     * candidates.
     */
    private boolean iceComplete;

    /**
     * Read once from the session property. When true, every new offer or answer builds a new peer
     * connection and parks the old one in the pending state.
     */
    private final boolean forceNewPeerConnection;

    // Only for data channel.
    private final Map<String, DataTransfer> dataTransferMap = new HashMap<String, DataTransfer>();

    /**
     * Current phase. Only setState changes it, except onRehydration, which assigns it directly.
     */
    private OfferAnswerState.State state = OfferAnswerState.State.INITIAL;

    /**
     * JSON key of the buffered candidates, used by both toJSON and onRehydration.
     */
    private static final String TRICKLED_CANDIDATES_MAP = "trickledCandidatesMap";
    private static final String MASTER_STATE = "masterState";

    private static final String SLAVE_STATE = "slaveState";
    private static final String TYPE = "type";
    private static final String MODE = "mode";
    private static final String PORT = "port";
    /**
     * Fixed text that toJSON writes as the master state. It matches no State display value, so
     * onRehydration maps it to INITIAL.
     */
    private static final String ACK_SENT = "Ack sent";

    /**
     * Default constructor.
     *
     * @param call Call handle.
     */
    public OfferAnswerState(Call call) {
        this.call = call;

        // An absent property means true. When the property is present, only a Boolean TRUE counts,
        // so a String "true" or any other object yields false.
        Object prop = call.getPackage().getSession()
                .getProperty(Call.PROP_PEER_CONNECTION_FORCE_NEW);

        this.forceNewPeerConnection = prop != null ? Boolean.TRUE.equals(prop) : true;
    }

    /**
     * Gets data transfer by label.
     */
    public DataTransfer getDataTransfer(String label) {
        // Returns null for a label that has no channel, either one created by createOffer or one
        // received in onDataChannel.
        return this.dataTransferMap.get(label);
    }

    /**
     * @return Call configuration.
     */
    public CallConfig getCallConfig() {
        return this.callConfig;
    }

    /**
     * @return Local streams or {@code null} if no peer connection has been created yet.
     */
    public MediaStream[] getLocalStreams() {
        // Returns an array copy of the wrapper's tracked streams, so callers cannot change that
        // list through it.
        return this.peerConnection == null ? null : this.peerConnection.getLocalStreams();
    }

    /**
     * @return Peer connection.
     * @throws IllegalStateException if the peer connection has not been created yet.
     */
    public PeerConnection getPeerConnection() {
        // The peer connection exists only after createOffer or createAnswer has run
        // initPeerConnection, which is why the message ties it to local media.
        if (this.peerConnection == null) {
            throw new IllegalStateException("Peer connection is not available until local media is ready");
        }

        return this.peerConnection.getDelegate();
    }

    /**
     * Disposes associated resources. E.g. the peer connection.
     */
    public void dispose() {
        // Revert runs first: an uncommitted replacement connection is disposed and the previous
        // one restored. The dispose below then releases the last committed connection together
        // with its streams.
        this.pendingState.revert();

        if (this.peerConnection != null) {
            this.peerConnection.dispose();
        }
    }

    /**
     * Prepares the peer connection for an exchange with the given local streams. With forceNew, an
     * existing connection is parked in pendingState for commit or revert and a new one is built.
     * Otherwise the existing connection is reused, and each of its local streams missing from
     * newStreams is removed and disposed. Example: old streams {A, B} and new {B, C} without
     * forceNew: A is removed and disposed, B stays, and C is added.
     */
    private void initPeerConnection(MediaStream[] newStreams, boolean forceNew) {
        List<MediaStream> newStreamsList = Arrays.asList(newStreams);
        if (this.peerConnection != null) {
            if (forceNew) {
                this.pendingState.oldPeerConnection = this.peerConnection;
                this.peerConnection = null;
            } else {
                // Remove the old MediaStream not needed anymore.
                for (MediaStream activeStream : this.peerConnection.getLocalStreams()) {
                    if (!newStreamsList.contains(activeStream)) {
                        this.peerConnection.removeStream(activeStream, true);
                        log.debug("PeerConnection: MediaStream.dispose()");
                        activeStream.dispose();
                        log.debug("PeerConnection: MediaStream.dispose() done!");
                    }
                }
            }
        }

        // Reached on first use or after the old connection was parked. The ICE servers merge the
        // user's config with the session's system servers.
        if (this.peerConnection == null) {
            log.debug("Creating peer connection");

            IceServerConfig userIceServerConfig = this.call.getPackage().getSession()
                    .getIceServerConfig();
            List<IceServerConfig.IceServer> systemIceServers = this.call.getPackage().getSession()
                    .getSystemIceServers();
            List<PeerConnection.IceServer> iceServers = RTCHelper.getIceServers(
                    userIceServerConfig, systemIceServers);

            this.peerConnection = new PeerConnectionWrapper(iceServers, new MyObserver());
        }

        // addStream ignores streams the wrapper already holds, so on a reused connection only new
        // streams are added and announced as LOCAL_STREAM_ADDED.
        for (MediaStream newStream : newStreams) {
            this.peerConnection.addStream(newStream, true);
        }
    }

    /**
     * Starts a local offer. It is valid only in INITIAL and moves to OFFER_CREATING, sets up the
     * peer connection and data channels, then asks the peer connection for an offer. The SDP is
     * sent later, from an observer callback or from ICE gathering completion, which moves the
     * state to OFFER_SENT.
     */
    public void createOffer(final MediaStream[] localMediaStreams, final CallConfig config,
            Map<String, ?> extHeaders) {
        if (this.state != OfferAnswerState.State.INITIAL) {
            log.error("Unexpected create offer in state {}", this.state);
            throw new IllegalStateException(this.state.name());
        }

        // Runs before the state changes, so if it throws, the state is still INITIAL.
        RTCHelper.assertValidStreams(config, localMediaStreams);

        // Wait for "end of candidates" before sending.
        this.iceComplete = false;

        setState(OfferAnswerState.State.OFFER_CREATING);

        // The same observer receives the create result and, because it is also passed to
        // setLocalDescription, the set result. So onSetSuccess below fires once the rewritten
        // offer has been applied.
        SdpObserver observer = new MySdpObserver() {
            /*
             * (non-Javadoc)
             *
             * @see org.webrtc.SdpObserver#onCreateSuccess(org.webrtc.SessionDescription)
             */

            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                log.trace("offer SdpObserver: onCreateSuccess");

                // The offer is rewritten for the call config and trickle mode before it is
                // applied, so the SDP that is applied and later sent is the rewritten one.
                String offerSdp = RTCHelper.changeSdpByCallConfig(sdp.description, config,
                        OfferAnswerState.this.call.getTrickleIceMode());

                SessionDescription offer = new SessionDescription(sdp.type, offerSdp);
                log.debug("PeerConnection: setLocalDescription({})", offer.description);
                getPeerConnection().setLocalDescription(this, offer);
                log.debug("PeerConnection: setLocalDescription(...) done!");
            }

            /*
             * (non-Javadoc)
             *
             * @see org.webrtc.SdpObserver#onSetSuccess()
             */

            @Override
            public void onSetSuccess() {
                log.trace("offer SdpObserver: onSetSuccess");
                // When not trickling and gathering has not completed, nothing is sent here;
                // onIceGatheringChange sends the SDP once gathering reaches COMPLETE. If gathering
                // completed first, this call sends it.
                if (OfferAnswerState.this.iceComplete || OfferAnswerState.this.isTrickling) {
                    sendSdpFromLocalDescription();
                }
            }
        };

        // Kept for commit and for the frame that is sent once the SDP is ready.
        this.pendingState.callConfig = config;
        this.pendingState.extensionHeaders = extHeaders;

        // An offerer cannot yet know whether the remote side supports trickle, so only FULL mode
        // trickles here, unlike the answer path, which also checks the remote offer.
        this.isTrickling = this.call.getTrickleIceMode() == Call.TrickleIceMode.FULL;

        // Must precede data channel creation and createOffer, which both go through
        // getPeerConnection.
        initPeerConnection(localMediaStreams, this.forceNewPeerConnection);

        // Data channels are created before createOffer so that the offer describes them. An
        // existing DataTransfer with the same label is reused and bound to the new channel, and
        // the call is notified each time.
        if ((config.getDataChannelConfigs() != null) && (config.getDataChannelConfigs().length > 0)) {
            for (DataChannelConfig dataChannelConfig : config.getDataChannelConfigs()) {
                DataTransfer dataTransfer = this.dataTransferMap.get(dataChannelConfig.getLabel());
                if (dataTransfer == null) {
                    dataTransfer = new DataTransfer(this.call);
                    this.dataTransferMap.put(dataChannelConfig.getLabel(), dataTransfer);
                }

                if (this.call != null) {
                    this.call.onDataTransfer(dataTransfer);
                }

                // The channel options are copied field by field into the WebRTC init structure.
                DataChannelOption dataChannelOption = dataChannelConfig.getDataChannelOption();
                DataChannel.Init dataChannelInit = new DataChannel.Init();
                dataChannelInit.ordered = dataChannelOption.isOrdered();
                dataChannelInit.maxRetransmitTimeMs = dataChannelOption.getMaxRetransmitTimeMs();
                dataChannelInit.maxRetransmits = dataChannelOption.getMaxRetransmits();
                dataChannelInit.protocol = dataChannelOption.getProtocol();
                dataChannelInit.negotiated = dataChannelOption.isNegotiated();
                dataChannelInit.id = dataChannelOption.getId();

                DataChannel dataChannel = getPeerConnection().createDataChannel(
                        dataChannelConfig.getLabel(), dataChannelInit);
                dataTransfer.initDataChannel(dataChannel);
            }

            log.debug("DataChannel is initiated");
        }

        log.debug("PeerConnection: createOffer(...)");
        // Media constraints come from the config; the result arrives asynchronously in the
        // observer above.
        getPeerConnection().createOffer(observer, RTCHelper.createMediaConstraints(config));
        log.debug("PeerConnection: createOffer(...) done!");
    }

    /**
     * Answers the offer stored by setRemoteOffer. It is valid only in OFFER_RECEIVED and moves to
     * ANSWER_CREATING, sets up the peer connection, applies the remote offer, and from that
     * success creates and applies the local answer. Sending works as in createOffer and moves the
     * state to ANSWER_SENT.
     */
    public void createAnswer(final MediaStream[] localMediaStreams, final CallConfig config,
            Map<String, ?> extHeaders) {

        if (this.state != OfferAnswerState.State.OFFER_RECEIVED) {
            log.error("Unexpected create answer in state {}", this.state);
            throw new IllegalStateException(this.state.name());
        }

        // Checks the new config against the one stored with the remote offer, before the stored
        // one is overwritten below.
        RTCHelper.assertValidCallConfig(this.pendingState.callConfig, config);
        RTCHelper.assertValidStreams(config, localMediaStreams);

        // Wait for "end of candidates" before sending.
        this.iceComplete = false;

        setState(OfferAnswerState.State.ANSWER_CREATING);

        // Callback chain: success of setRemoteDescription calls createAnswer with this same
        // observer, and its onCreateSuccess then applies the answer.
        SdpObserver observer = new MySdpObserver() {
            /*
             * (non-Javadoc)
             *
             * @see org.webrtc.SdpObserver#onSetSuccess()
             */

            @Override
            public void onSetSuccess() {
                log.trace("answer SdpObserver: onSetSuccess setRemoteDescription");
                log.debug("PeerConnection: createAnswer(...)");
                getPeerConnection().createAnswer(this, RTCHelper.createMediaConstraints(config));
                log.debug("PeerConnection: createAnswer(...) done!");
            }

            /*
             * (non-Javadoc)
             *
             * @see org.webrtc.SdpObserver#onCreateSuccess(org.webrtc.SessionDescription)
             */

            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                log.trace("answer SdpObserver: onCreateSuccess createAnswer");

                String answerSdp = RTCHelper.changeSdpByCallConfig(sdp.description, config,
                        OfferAnswerState.this.call.getTrickleIceMode());

                SessionDescription answer = new SessionDescription(sdp.type, answerSdp);

                log.debug("PeerConnection: setLocalDescription({})", answer.description);
                // A separate observer is used for setLocalDescription. Passing this one would run
                // its onSetSuccess again and create a second answer.
                getPeerConnection().setLocalDescription(new MySdpObserver() {
                    @Override
                    public void onSetSuccess() {
                        log.trace("answer SdpObserver: onSetSuccess setLocalDescription");

                        if (OfferAnswerState.this.iceComplete || OfferAnswerState.this.isTrickling) {
                            sendSdpFromLocalDescription();
                        }
                    }
                }, answer);
                log.debug("PeerConnection: setLocalDescription(...) done!");
            }
        };

        // The stored remote SDP is applied only here, after initPeerConnection, because when the
        // offer arrived the peer connection might not exist yet or might still be replaced.
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, this.pendingState.remoteSdp);

        this.pendingState.callConfig = config;
        this.pendingState.extensionHeaders = extHeaders;

        // Remote trickle support is detected by the attribute text appearing anywhere in the
        // offer. With the mode OFF, no trickling happens even when the remote side supports it.
        boolean isTrickleSupportedRemote = offer.description.contains(RTCHelper.TRICKLE_ICE_SDP_ATTRIBUTE);
        this.isTrickling =
                isTrickleSupportedRemote && (this.call.getTrickleIceMode() != Call.TrickleIceMode.OFF);

        initPeerConnection(localMediaStreams, this.forceNewPeerConnection);

        log.debug("PeerConnection: setRemoteDescription({})", offer.description);
        getPeerConnection().setRemoteDescription(observer, offer);
        log.debug("PeerConnection: setRemoteDescription(...) done!");
    }

    /**
     * Only records the remote offer and its config and moves to OFFER_RECEIVED; the peer
     * connection is not touched until createAnswer. Valid only in INITIAL.
     */
    public void setRemoteOffer(String sdp, CallConfig config) throws IllegalStateException {
        if (this.state != OfferAnswerState.State.INITIAL) {
            log.error("Unexpected remote SDP offer in state {}", this.state);
            throw new IllegalStateException(this.state.name());
        }

        setState(OfferAnswerState.State.OFFER_RECEIVED);

        this.pendingState.remoteSdp = sdp;
        this.pendingState.callConfig = config;
    }

    /**
     * Applies the remote answer to the offer sent earlier. It is valid only in OFFER_SENT, and the
     * state moves to ANSWER_RECEIVED before the answer is applied.
     */
    public void setRemoteAnswer(String sdp, boolean provisional) throws IllegalStateException {
        if (this.state != OfferAnswerState.State.OFFER_SENT) {
            log.error("Unexpected remote SDP answer in state {}", this.state);
            throw new IllegalStateException(this.state.name());

        }

        setState(OfferAnswerState.State.ANSWER_RECEIVED);

        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, sdp);

        SdpObserver answerObserver = new MySdpObserver() {
            @Override
            public void onSetSuccess() {
                log.debug("SDP answer successfully set");
            }
        };

        // An existing remote description means a renegotiation on a reused peer connection. The
        // new answer must then carry the same SDP session id as the previous remote SDP; otherwise
        // an IllegalArgumentException is thrown and the answer is not applied.
        if (getPeerConnection().getRemoteDescription() != null) {
            String oldRemoteSdp = getPeerConnection().getRemoteDescription().description;

            if (!isSessionIdMatching(oldRemoteSdp, answer.description)) {
                String msg = "Updated remote SDP has mismatching session id. " +
                        "Likely the remote peer created a new PeerConnection instead of reusing the previous one. " +
                        "Workaround by configuring SDK to force recreation of peer connection.";
                log.error(msg);

                throw new IllegalArgumentException(msg);
            }
        }

        log.debug("PeerConnection: setRemoteDescription({})", answer.description);

        // Success only logs; a failure fails the call through MySdpObserver.
        getPeerConnection().setRemoteDescription(answerObserver, answer);

        log.debug("PeerConnection: setRemoteDescription(...) done!");
    }

    /**
     * Abandons a pending offer in either direction. The state returns to INITIAL and the pending
     * state is reverted, which restores a replaced peer connection. Any other state throws.
     */
    public void declined() {
        switch (this.state) {
            case OFFER_SENT:
            case OFFER_RECEIVED:
                setState(OfferAnswerState.State.INITIAL);
                this.pendingState.revert();
                break;
            default:
                throw new IllegalStateException("No pending offer. State: " + this.state);
        }
    }

    /**
     * Completes an exchange after an answer was sent or received. The state returns to INITIAL and
     * the pending state is committed, which disposes a replaced peer connection and adopts the
     * pending config.
     */
    public void acked() {
        switch (this.state) {
            case ANSWER_RECEIVED:
            case ANSWER_SENT:
                setState(OfferAnswerState.State.INITIAL);
                this.pendingState.commit();
                // Candidates buffered while the exchange was pending can only go out now, since
                // sendTrickleCandidates sends only in INITIAL.
                sendTrickleCandidates();
                break;
            default:
                throw new IllegalStateException("No pending answer. State: " + this.state);
        }
    }

    public boolean isPending() {
        return this.state != OfferAnswerState.State.INITIAL;
    }

    @Override
    public String toString() {
        return this.state.name();
    }

    private void setState(OfferAnswerState.State newState) {
        log.info("OfferAnswerState -> {}", newState);
        this.state = newState;
    }

    /**
     * Sends the current local description as the offer or the answer, at most once per exchange.
     * It is called from the observers' onSetSuccess and from ICE gathering completion; the first
     * caller that arrives in a creating state sends.
     */
    private void sendSdpFromLocalDescription() {
        // When not trickling, this runs after gathering has completed, so the local description
        // already includes the gathered candidates.
        String sdp = getPeerConnection().getLocalDescription().description;
        // Nothing is sent once the call has reached a final state.
        if (!this.call.getStateHolder().isFinalState()) {
            // The state check makes repeated calls harmless. The first call moves to OFFER_SENT or
            // ANSWER_SENT, so a second trigger from gathering completion or onSetSuccess sends
            // nothing. The state moves before the frame goes out, as the reply may be handled on
            // another thread before this one goes on.
            if (this.state == OfferAnswerState.State.OFFER_CREATING) {
                setState(OfferAnswerState.State.OFFER_SENT);
                sendOfferSDP(this.call, sdp, this.pendingState.extensionHeaders);
            } else if (this.state == OfferAnswerState.State.ANSWER_CREATING) {
                setState(OfferAnswerState.State.ANSWER_SENT);
                sendAnswerSDP(this.call, sdp, this.pendingState.extensionHeaders);
            }
        }
    }

    /**
     * Only a call still in its initial state moves to STARTED, so a re-offer on a running call
     * keeps its call state. The offer travels in a start request frame.
     */
    private static void sendOfferSDP(Call call, String sdp, Map<String, ?> extHeaders) {
        if (call.getStateHolder().isInitialState()) {
            call.setCallState(CallState.STARTED, extHeaders);
        }

        Frame frame = CallFrameFactory.createStartRequest(call, extHeaders);
        frame.getPayload().setSdp(sdp);
        call.send(frame);
    }

    /**
     * Sends the local answer as a final response to the START action, and returns without sending
     * if the call ended in the meantime.
     */
    private static void sendAnswerSDP(Call call, String sdp, Map<String, ?> extHeaders) {
        if (call.getStateHolder().isFinalState()) {
            if (log.isWarnEnabled()) {
                log.warn("Call has ended while sending answer " + call.getCallState());
            }

            return;
        }

        Frame frame = CallFrameFactory.createResponse(call, Action.START, extHeaders);
        Control control = frame.getControl();
        control.setMessageState(Control.MessageState.FINAL);
        frame.getPayload().setSdp(sdp);

        // Enter the RESPONDED state with the ANSWER, before it goes out, as the counterpart's
        // COMPLETE may be handled on another thread first.
        if (call.getStateHolder().getState() == CallState.STARTED) {
            call.setCallState(CallState.RESPONDED, extHeaders);
        }
        call.send(frame);
    }

    /**
     * Builds one TRICKLE message whose candidates payload is each mid line followed by its
     * candidate lines, in map order, skipping mids with no lines. Example: {"a=mid:0\r\n":
     * ["a=candidate:X\r\n"], "a=mid:1\r\n": []} yields "a=mid:0\r\na=candidate:X\r\n". An empty
     * payload sends nothing.
     */
    public static void sendTrickleUpdate(Call call, Map<String, List<String>> candidates,
            Map<String, ?> extensionHeaders) {
        log.debug("sending trickle update");
        Frame frame = CallFrameFactory.createMessage(call, Action.TRICKLE, extensionHeaders);

        StringBuilder sb = new StringBuilder();
        for (String key : candidates.keySet()) {
            if (!candidates.get(key).isEmpty()) {
                sb.append(key);
                for (String value : candidates.get(key)) {
                    sb.append(value);
                }
            }
        }

        String payload = sb.toString();

        if ( !payload.isEmpty()) {
            frame.getPayload().setCandidates(payload);

            call.send(frame);
        }
    }

    // Implements PeerConnection.Observer as wrapper.
    private class MyObserver implements PeerConnection.Observer {
        /**
         * One handler per observer, and so per peer connection; a replacement connection starts
         * with its own retry counter.
         */
        private final IceFailureHandler iceFailureHandler = new IceFailureHandler();

        /*
         * (non-Javadoc)
         *
         * @see org.webrtc.PeerConnection.Observer#onAddStream(org.webrtc.MediaStream)
         */
        @Override
        public void onAddStream(MediaStream mediaStream) {
            // Remote stream additions and removals pass straight to the call as events.
            OfferAnswerState.this.call.fireMediaStreamEvent(MediaStreamEvent.REMOTE_STREAM_ADDED,
                    mediaStream);
        }

        /*
         * (non-Javadoc)
         *
         * @see org.webrtc.PeerConnection.Observer#onRemoveStream(org.webrtc.MediaStream)
         */
        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            OfferAnswerState.this.call.fireMediaStreamEvent(MediaStreamEvent.REMOTE_STREAM_REMOVED,
                    mediaStream);
        }

        /*
         * (non-Javadoc)
         *
         * @see org.webrtc.PeerConnection.Observer#onDataChannel(org.webrtc.DataChannel)
         */
        @Override
        public void onDataChannel(DataChannel dataChannel) {
            // Handles a data channel opened by the remote side.
            log.error("Data channel is received");

            String label = dataChannel.label();

            boolean dataChannelExisted = false;
            DataChannelConfig[] dataChannelConfigs = OfferAnswerState.this.call.getCallConfig()
                    .getDataChannelConfigs();

            // The label is added, with default options, to the call's config unless an entry there
            // already has that label; a null label never matches an entry.
            if (dataChannelConfigs != null) {
                for (DataChannelConfig dataChannelConfig : dataChannelConfigs) {
                    if (label != null) {
                        if (label.equals(dataChannelConfig.getLabel())) {
                            dataChannelExisted = true;
                        }
                    }
                }
            }

            if (!dataChannelExisted) {
                DataChannelConfig dataChannelConfig = new DataChannelConfig(label,
                        new DataChannelOption());
                OfferAnswerState.this.call.getCallConfig().addDataChannelConfigs(dataChannelConfig);
            }

            dataChannelExisted = false;

            // The same registration is done on the pending config, when one exists, so the config
            // adopted on ack also lists the channel.
            if (OfferAnswerState.this.pendingState.callConfig != null) {
                dataChannelConfigs = OfferAnswerState.this.pendingState.callConfig
                        .getDataChannelConfigs();
                if (dataChannelConfigs != null) {
                    for (DataChannelConfig dataChannelConfig : dataChannelConfigs) {
                        if (label != null) {
                            if (label.equals(dataChannelConfig.getLabel())) {
                                dataChannelExisted = true;
                            }
                        }
                    }
                }

                if (!dataChannelExisted) {
                    DataChannelConfig dataChannelConfig = new DataChannelConfig(label,
                            new DataChannelOption());
                    OfferAnswerState.this.pendingState.callConfig
                    .addDataChannelConfigs(dataChannelConfig);
                }
            }

            // A DataTransfer already created for this label, for example by createOffer, is reused
            // and bound to the new channel.
            DataTransfer dataTransfer = OfferAnswerState.this.dataTransferMap
                    .get(label);
            if (dataTransfer == null) {
                dataTransfer = new DataTransfer(OfferAnswerState.this.call);

                if (log.isDebugEnabled()) {
                    log.debug("The dataTransfer object with label " + label + " is created");
                }
                OfferAnswerState.this.dataTransferMap.put(label, dataTransfer);
            } else {
                log.debug("Data channel is updating.");
            }

            dataTransfer.initDataChannel(dataChannel);

            if (OfferAnswerState.this.call != null) {
                OfferAnswerState.this.call.onDataTransfer(dataTransfer);
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see org.webrtc.PeerConnection.Observer#onIceCandidate(org.webrtc.IceCandidate)
         */
        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {

            log.debug("PeerConnection local ICE candidate: {}", iceCandidate);

            // When not trickling, candidates are not buffered; they reach the remote side inside
            // the local SDP.
            if (OfferAnswerState.this.isTrickling && (iceCandidate != null)) {
                handleNewIceCandidate(iceCandidate);
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see org.webrtc.PeerConnection.Observer#onIceCandidatesRemoved(org.webrtc.IceCandidate[])
         */
        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
            log.debug("PeerConnection ice candidates removed");
        }

        /*
         * (non-Javadoc)
         *
         * @see org.webrtc.PeerConnection.Observer#onIceConnectionChange(org.webrtc.PeerConnection
         * .IceConnectionState)
         */
        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            log.debug("PeerConnection ICE connection state: {}", iceConnectionState);
            // Every ICE connection state change re-checks whether a call update is needed to
            // recover from ICE failure.
            this.iceFailureHandler.updateIceConnectionState();
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            log.debug("PeerConnection ICE receiving change: {}", receiving);
        }

        /*
         * (non-Javadoc)
         *
         * @see org.webrtc.PeerConnection.Observer#onIceGatheringChange(org.webrtc.PeerConnection
         * .IceGatheringState)
         */
        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState event) {
            log.debug("PeerConnection ICE gathering state: {}", event);

            // Any state other than COMPLETE clears the flag, so a new gathering round waits again.
            OfferAnswerState.this.iceComplete = (event == PeerConnection.IceGatheringState.COMPLETE);
            if (OfferAnswerState.this.iceComplete) {
                // With trickling, an end-of-candidates line is appended under each buffered mid
                // and the buffer is flushed. Without trickling, the complete SDP is sent now,
                // subject to the state check in sendSdpFromLocalDescription.
                if (OfferAnswerState.this.isTrickling) {

                    String endOfCandidatesLine = "a=end-of-candidates\r\n";
                    for (Map.Entry<String, List<String>> entry : OfferAnswerState.this.trickledCandidatesMap
                            .entrySet()) {
                        if (entry.getValue() == null) {
                            entry.setValue(Arrays.asList(endOfCandidatesLine));
                        } else {
                            entry.getValue().add(endOfCandidatesLine);
                        }
                    }
                    // The flush happens only in INITIAL. While an exchange is pending, the markers
                    // wait with the other lines until acked.
                    sendTrickleCandidates();
                } else {
                    sendSdpFromLocalDescription();
                }
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see org.webrtc.PeerConnection.Observer#onRenegotiationNeeded()
         */
        @Override
        public void onRenegotiationNeeded() {
            log.debug("PeerConnection renegotiation needed");
        }

        /*
         * (non-Javadoc)
         *
         * @see org.webrtc.PeerConnection.Observer#onSignalingChange(org.webrtc.PeerConnection
         * .SignalingState)
         */
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            log.debug("PeerConnection SignalingState: {}", signalingState);
        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
            log.debug("PeerConnection::onAddTrack");
        }
    }

    /**
     * Buffers a local candidate under its mid line and then tries a flush. A candidate without
     * sdpMid or sdp is dropped, but the flush is still attempted.
     */
    private void handleNewIceCandidate(IceCandidate iceCandidate) {
        String sdpMid = null;
        if (iceCandidate.sdpMid != null) {
            sdpMid = "a=mid:" + iceCandidate.sdpMid + "\r\n";
        }

        // Use only sdpMid, ignore sdpMLineIndex altogether.
        if ((sdpMid != null) && (iceCandidate.sdp != null)) {
            List<String> candidatesArray = this.trickledCandidatesMap.get(sdpMid);
            if (candidatesArray == null) {
                candidatesArray = new ArrayList<String>();
                this.trickledCandidatesMap.put(sdpMid, candidatesArray);
            }

            String candidate;
            // Normalises the text to a full attribute line: "candidate:1 1 udp ..." becomes
            // "a=candidate:1 1 udp ...\r\n". Text that already starts with "a=" and ends with CRLF
            // is kept as it is.
            if (!iceCandidate.sdp.startsWith("a=") || !iceCandidate.sdp.endsWith("\r\n")) {
                candidate = "a=" + iceCandidate.sdp + "\r\n";
            } else {
                candidate = iceCandidate.sdp;
            }
            candidatesArray.add(candidate);
        }

        sendTrickleCandidates();
    }

    /**
     * Sends the buffered candidates only when no exchange is pending and something is buffered.
     */
    private void sendTrickleCandidates() {
        synchronized (this.trickledCandidatesMap) {
            if (this.state == OfferAnswerState.State.INITIAL && ! this.trickledCandidatesMap.isEmpty()) {
                if(log.isTraceEnabled()) {
                    log.trace("trickle map: " + this.trickledCandidatesMap);
                }

                sendTrickleUpdate(this.call, trickledCandidatesMap, null);
                // After gathering has completed, the whole buffer is dropped. Otherwise only the
                // lines are cleared and the mid keys are kept, so mids keep their first-seen order
                // in later messages.
                if (this.iceComplete) {
                    this.trickledCandidatesMap.clear();
                } else {
                    for (Map.Entry<String, List<String>> entry : OfferAnswerState.this.trickledCandidatesMap.entrySet()) {
                        entry.getValue().clear();
                    }
                }
            }
        }
    }


    /**
     * Compare session id in two SDP.
     *
     * @param sdp1 SDP 1
     * @param sdp2 SDP 2
     *
     * @return {@code true} if the session ID are the same, otherwise {@code false}.
     */
    private boolean isSessionIdMatching(String sdp1, String sdp2) {
        // A session id that fails to parse on either side counts as a mismatch, so two SDPs
        // without readable session ids do not match.
        String id1 = SDP.parseSessionId(sdp1);
        String id2 = SDP.parseSessionId(sdp2);

        boolean result = id1 != null && id2 != null && id1.equals(id2);

        if (!result) {
            log.warn("SDP session id mismatch. " + "Current: {}, New: {}", id1, id2);
        }

        return result;
    }

    /**
     * Base observer with no-op success callbacks for the anonymous subclasses. Its failure
     * callbacks are final, so every create or set failure in this class fails the call with an
     * UNKNOWN status.
     */
    private class MySdpObserver implements SdpObserver {

        /*
         * (non-Javadoc)
         *
         * @see org.webrtc.SdpObserver#onCreateSuccess(org.webrtc.SessionDescription)
         */
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
        }

        /*
         * (non-Javadoc)
         *
         * @see org.webrtc.SdpObserver#onSetSuccess()
         */
        @Override
        public void onSetSuccess() {
        }

        /*
         * (non-Javadoc)
         *
         * @see org.webrtc.SdpObserver#onCreateFailure(java.lang.String)
         */
        @Override
        public final void onCreateFailure(String error) {
            log.error("Failed to create SDP: {}", error);

            OfferAnswerState.this.call.setCallState(CallState.FAILED, new Cause(StatusCode.UNKNOWN), null);
        }

        /*
         * (non-Javadoc)
         *
         * @see org.webrtc.SdpObserver#onSetFailure(java.lang.String)
         */
        @Override
        public final void onSetFailure(String error) {
            log.error("Failed to set SDP: {}", error);

            OfferAnswerState.this.call.setCallState(CallState.FAILED, new Cause(StatusCode.UNKNOWN), null);
        }
    }

    /**
     * Wraps the native peer connection and keeps its own list of local streams, so add and remove
     * are idempotent and the streams can be listed, detached and disposed together.
     */
    private final class PeerConnectionWrapper {
        private final PeerConnection delegate;

        private final List<MediaStream> localStreams = new LinkedList<MediaStream>();

        public PeerConnectionWrapper(List<PeerConnection.IceServer> iceServerConfig, MyObserver myObserver) {
            this.delegate = RTCHelper.createPeerConnection(iceServerConfig, myObserver);
        }

        public PeerConnection getDelegate() {
            return this.delegate;
        }

        /**
         * Iterates over an array copy, so removing each stream inside the loop is allowed. Each
         * stream still tracked is disposed together with the connection, which is why commit and
         * revert first detach the streams that are shared.
         */
        public void dispose() {
            for (final MediaStream stream : getLocalStreams()) {
                removeStream(stream, true);
                log.debug("PeerConnection: MediaStream.dispose({})", stream.label());
                stream.dispose();
                log.debug("PeerConnection: MediaStream.dispose() done!");
            }

            log.debug("PeerConnection: dispose()");
            this.delegate.dispose();
            log.debug("PeerConnection: dispose() done!");
        }

        /**
         * Does nothing for a stream not tracked here, so removing a stream twice is harmless. With
         * notify false, no LOCAL_STREAM_REMOVED event fires, as when streams are moved between
         * connections.
         */
        public void removeStream(MediaStream stream, boolean notify) {
            if (this.localStreams.remove(stream)) {
                log.debug("PeerConnection: removeStream({})", stream.label());
                this.delegate.removeStream(stream);
                log.debug("PeerConnection: removeStream() done!");

                if (notify) {
                    OfferAnswerState.this.call.fireMediaStreamEvent(
                            MediaStreamEvent.LOCAL_STREAM_REMOVED, stream);
                }
            }
        }

        public void addStream(MediaStream stream, boolean notify) {
            // A stream that is already tracked is neither added again nor announced again.
            if (!this.localStreams.contains(stream)) {
                log.debug("PeerConnection: addStream({})", stream.label());
                this.delegate.addStream(stream);
                log.debug("PeerConnection: addStream() done!");

                this.localStreams.add(stream);

                if (notify) {
                    OfferAnswerState.this.call.fireMediaStreamEvent(
                            MediaStreamEvent.LOCAL_STREAM_ADDED, stream);
                }
            }
        }

        public MediaStream[] getLocalStreams() {
            return this.localStreams.toArray(new MediaStream[this.localStreams.size()]);
        }
    }

    /**
     * Values of the exchange in progress, which become current only on commit and are discarded on
     * revert. oldPeerConnection is set only when initPeerConnection replaced an existing
     * connection.
     */
    private final class PendingState {

        CallConfig callConfig;

        String remoteSdp;

        Map<String, ?> extensionHeaders;

        PeerConnectionWrapper oldPeerConnection;

        PendingState() {
        }

        /**
         * Streams now held by the new connection are detached from the old one, without events,
         * before the old one is disposed. Otherwise the old connection's dispose would also
         * dispose those shared streams.
         */
        public void commit() {
            if (this.oldPeerConnection != null) {
                for (MediaStream newStream : OfferAnswerState.this.peerConnection.getLocalStreams()) {
                    this.oldPeerConnection.removeStream(newStream, false);
                }

                this.oldPeerConnection.dispose();
            }

            if (this.callConfig != null) {
                OfferAnswerState.this.callConfig = this.callConfig;
            }

            OfferAnswerState.this.pendingState = new PendingState();
        }

        /**
         * Mirror of commit: streams the old connection also holds are detached from the new one,
         * the new connection and its remaining streams are disposed, and the old connection
         * becomes current again.
         */
        public void revert() {
            if (this.oldPeerConnection != null) {
                for (MediaStream oldStream : this.oldPeerConnection.getLocalStreams()) {
                    OfferAnswerState.this.peerConnection.removeStream(oldStream, false);
                }

                OfferAnswerState.this.peerConnection.dispose();
                OfferAnswerState.this.peerConnection = this.oldPeerConnection;
            }

            OfferAnswerState.this.pendingState = new PendingState();
        }
    }

    /**
     * Watches ICE connection changes. While the call is ESTABLISHED and ICE has failed, it waits
     * for session activity and then updates the call, at most MAX_UPDATE_NUMBER times between two
     * CONNECTED states.
     */
    private final class IceFailureHandler  {

        private final int MAX_UPDATE_NUMBER = 3;

        private int updateCounter;

        /**
         * @param isDoubleCheck whether this call re-checks the latest ICE connection state.
         * @return "true" when ICE connection state is in "failed"; otherwise "false". When the call
         *         of this method is a double check, this method returns "true" if ICE connection
         *         state is in "failed" or "closed", or if the peer connection is unavailable.
         */
        private boolean needUpdateCall(boolean isDoubleCheck) {
            // A double check with no peer connection asks for an update without reading any ICE
            // state.
            if (isDoubleCheck == true
                    && (OfferAnswerState.this.peerConnection == null || OfferAnswerState.this.peerConnection
                            .getDelegate() == null)) {
                // Double-check the state with latest connection state when the first
                // non-connected state is received.
                log.debug("The call may need to be updated.");
                return true;
            }

            PeerConnection.IceConnectionState iceConnectionState = null;
            if (OfferAnswerState.this.peerConnection != null
                    && OfferAnswerState.this.peerConnection.getDelegate() != null) {
                iceConnectionState = OfferAnswerState.this.peerConnection.getDelegate()
                        .iceConnectionState();
            }

            // Reaching CONNECTED resets the retry budget, so three more recovery updates are
            // allowed after a later failure.
            if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED && this.updateCounter > 0) {
                log.debug("ICE connection state gets to 'connected', reset the counter to 0.");
                this.updateCounter = 0;
            }

            // Example: after three updates with no CONNECTED state in between, further failures
            // are ignored.
            if (this.updateCounter >= this.MAX_UPDATE_NUMBER) {
                log.debug("No more updating. Have updated call to restore ICE failure for "
                        + this.updateCounter + " times.");
                return false;
            }

            // && binds tighter than ||, so FAILED qualifies in either check, while CLOSED
            // qualifies only on a double check.
            return iceConnectionState == PeerConnection.IceConnectionState.FAILED
                            || isDoubleCheck
                            && iceConnectionState == PeerConnection.IceConnectionState.CLOSED;
        }

        /**
         * @return True if current call state is "Established".
         */
        private boolean isCallStable() {
            // Recovery updates are tried only for an established call.
            return OfferAnswerState.this.call.getStateHolder().getState() == CallState.ESTABLISHED;
        }

        /**
         * Invokes call update to resolve ICE recovery failure.
         */
        private void updateCall() {
            // The retry number shown is the counter plus one, because the counter is raised only
            // after the check below passes.
            String info = "Call state: " + OfferAnswerState.this.call.getCallState()
                    + ", ICE connection" + "state: "
                    + ((OfferAnswerState.this.peerConnection != null && OfferAnswerState.this.peerConnection
                            .getDelegate() != null)
                            ? OfferAnswerState.this.peerConnection.getDelegate()
                                    .iceConnectionState()
                                    : "peerConnection is null") + ", Retry number: " + (this.updateCounter + 1);
                    // Re-checks the latest state after the wait, since the connection may have
                    // recovered or the call may have changed in the meantime. The counter is
                    // raised before the update call, so it counts attempts.
                    if (isCallStable() && needUpdateCall(true)) {
                        this.updateCounter++;
                        if (OfferAnswerState.this.peerConnection != null) {
                            log.debug("Do call update to fix the ICE failure. " + info);
                            OfferAnswerState.this.call.update(OfferAnswerState.this.call.getCallConfig(),
                                    OfferAnswerState.this.peerConnection.getLocalStreams());
                        }
                    } else {
                        log.debug("No update is needed to fix the ICE failure. " + info);
                    }
                }

        /**
         * Polls once a second, up to 60 times, and calls {@link #updateCall()} once the session
         * has received a new message and its state is CONNECTED.
         */
        private void onSessionWebSocketActive() {
            log.debug("Session state: "
                    + OfferAnswerState.this.call.getPackage().getSession().getSessionState()
                    + ", waiting for session state CONNECTED.");

            // Captured before scheduling, so the task can tell whether any message arrived after
            // the failure was seen.
            final long lastActiveTime = OfferAnswerState.this.call.getPackage().getSession()
                    .getLastActiveTime();

            // The first run is immediate, then one per second. An update waits for a message newer
            // than lastActiveTime and a CONNECTED session, and the task gives up after 60 runs,
            // roughly 60 s. Each call starts a new Timer, which ends with the task.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                private int counter;

                @Override
                public void run() {
                    SessionState sessionState = OfferAnswerState.this.call.getPackage()
                            .getSession().getSessionState();

                    if (lastActiveTime != OfferAnswerState.this.call.getPackage().getSession()
                            .getLastActiveTime() && sessionState == SessionState.CONNECTED) {
                        updateCall();
                        timer.cancel();
                    }

                    this.counter++;

                    int maxCount = 60;
                    if (this.counter >= maxCount) {
                        timer.cancel();
                    }
                }
            }, 0, 1000);
        }

        /**
         * Checks whether a call update is needed to restore ICE connection recovery failure during
         * the call and, if so, waits for session activity before trying a call update.
         */
        private void updateIceConnectionState() {
            // The first check uses the state reported at this moment; the double check follows
            // later, after session activity.
            if (!needUpdateCall(false)) {
                return;
            }

            if (!isCallStable()) {
                return;
            }

            log.debug("Waiting for receiving any message from session web socket... ");
            onSessionWebSocketActive();
        }
    }

    /**
     * Restores buffered candidates and the state from JSON produced by toJSON; a null object is
     * ignored. Entries are put into the existing map, which replaces the lists of matching mid
     * keys and keeps the other buffered ones.
     */
    @SuppressWarnings("unused")
    protected void onRehydration(JSONObject json) throws JSONException {
        if (json == null) {
            return;
        }

        Map<String, JSONArray> jsonTrickledCandidates = JSONHandler.getJSONArrayMap(json, OfferAnswerState.TRICKLED_CANDIDATES_MAP);

        Iterator<Map.Entry<String, JSONArray>> jsonTrickledCandidatesIt = jsonTrickledCandidates.entrySet().iterator();
        while (jsonTrickledCandidatesIt.hasNext()) {
            Map.Entry<String, JSONArray> jsonTrickledCandidatesEntry = jsonTrickledCandidatesIt.next();
            String jsonTrickledCandidatesKey = jsonTrickledCandidatesEntry.getKey();
            // Copied into an ArrayList so that later candidates and end markers can be appended to
            // it.
            String[] trickledCandidates = JSONHandler.getStringArray(jsonTrickledCandidatesEntry.getValue());
            List<String> trickledCandidatesList = new ArrayList<String>();
            for (String trickledCandidate : trickledCandidates) {
                trickledCandidatesList.add(trickledCandidate);
            }

            this.trickledCandidatesMap.put(jsonTrickledCandidatesKey, trickledCandidatesList);
        }

        // The state is looked up by display text. An absent or unknown value, including the fixed
        // text that toJSON writes, yields INITIAL.
        this.state = State.getState(JSONHandler.getString(json, OfferAnswerState.MASTER_STATE));
        if (this.state == null) {
            this.state = State.INITIAL;
        }
    }

    /**
     * Serialises the buffered candidates together with fixed master and slave state values, not
     * the current state.
     */
    protected JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        JSONHandler.set(jsonObject, OfferAnswerState.TRICKLED_CANDIDATES_MAP, JSONHandler.getJSONObjectFromListMap(this.trickledCandidatesMap));

        JSONHandler.set(jsonObject, OfferAnswerState.MASTER_STATE, ACK_SENT);

        JSONHandler.set(jsonObject, OfferAnswerState.SLAVE_STATE, State.INITIAL);

        return jsonObject;
    }
}
