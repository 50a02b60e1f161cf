package oracle.wsc.android.call;

import java.util.EnumMap;
import java.util.Map;

import oracle.wsc.android.constants.StatusCode;
import oracle.wsc.android.data.Frame;
import oracle.wsc.android.session.JSONHandler;
import oracle.wsc.android.session.SubSession;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

/**
 * This is the class responsible for handling the client-side representation of a
 * Call session.
 * <p>
 * See <code>Call.Observer</code> for the defined <code>Call</code> events.
 * @see CallPackage
 * @see oracle.wsc.android.session.SubSession
 */
public class Call extends SubSession {
    /**
     * Property that controls the forcing to create a new PeerConnection for each
     * update received.
     * <p>
     * Type: Boolean
     * <p>
     * If not set defaults to false.
     * <p>
     */
    public static final String PROP_PEER_CONNECTION_FORCE_NEW = "wsc.android.call.peerconnection.forceNew";

    private static final Logger log = LoggerFactory.getLogger(Call.class);
    /**
     * Handlers are looked up by the current state, so every CallState constant needs an entry
     * here. A missing one makes getHandler() return null, and every public action would then throw
     * a NullPointerException. STARTED and RESPONDED get separate instances of the same early-state
     * handler.
     */
    private static final Map<CallState, CallStateHandler> STATE_HANDLERS = new EnumMap<CallState, CallStateHandler>(CallState.class);

    static {
        STATE_HANDLERS.put(CallState.NONE, new AbstractCallState.CallStateNone());
        STATE_HANDLERS.put(CallState.STARTED, new AbstractCallState.CallStateEarly());
        STATE_HANDLERS.put(CallState.RESPONDED, new AbstractCallState.CallStateEarly());
        STATE_HANDLERS.put(CallState.ESTABLISHED, new AbstractCallState.CallStateActive());
        STATE_HANDLERS.put(CallState.FAILED, new AbstractCallState.FinalCallState());
        STATE_HANDLERS.put(CallState.REJECTED, new AbstractCallState.FinalCallState());
        STATE_HANDLERS.put(CallState.ENDED, new AbstractCallState.FinalCallState());
    }

    /**
     * Describes the trickling configuration in the <code>Call</code>.
     */
    public enum TrickleIceMode {
        OFF,
        HALF,
        FULL
    };

    /**
     * This is the <code>Call</code> observer interface definition.
     * <p>
     * Applications can register for <code>Call</code> specific events by
     * extending this class and implementing its abstract methods defined for each event.
     */
    public static abstract class Observer {
        /**
         * Called when call state changes.
         * @param callState The current call state. See <code>CallState</code> specification.
         * @param cause The cause.
         * @param extHeaders Headers retrieved from the signaling server.
         */
        public abstract void stateChanged(CallState callState, Cause cause, Map<String, ?> extHeaders);

        /**
         *   Implement this method to receive media events.
         *  @param eventType The media event.
         *  @param mediaStream The media stream.
         */
        public abstract void mediaStateChanged(MediaStreamEvent eventType, MediaStream mediaStream);

        /**
         * Called when the call is updated during a session (either added or removed streams or data channel).
         * @param callUpdateType The call update event.
         * @param prevCallConfig The call config passed with the update event.
         * @param cause The cause.
         * @param extHeaders Headers retrieved from the signaling server.
         */
        public abstract void callUpdated(CallUpdateEvent callUpdateType, CallConfig prevCallConfig, Cause cause, Map<String, ?> extHeaders);

        /**
         * Called when a <code>DataTransfer</code> object is created.
         * @param dataTransfer The created <code>DataTransfer</code> object.
         */
        public abstract void onDataTransfer(DataTransfer dataTransfer);
    }

    /**
     * Final and set only by the constructors. onRehydration never changes caller or callee.
     */
    private final String caller;
    private final String callee;
    private final CallStateHolder stateHolder = new CallStateHolder();
    private final OfferAnswerState offerAnswerState = new OfferAnswerState(this);
    /**
     * Correlation id of the latest server REQUEST or RESPONSE. Responses, PRACKs and errors built
     * by CallFrameFactory echo it. MESSAGE and ERROR frames leave it unchanged.
     */
    private String lastServerCorrelationId;
    /**
     * Set when the start request frame is built. MESSAGE frames sent afterwards reuse it as their
     * correlation id.
     */
    private String startReqCorrId;
    private Observer callObserver;
    private TrickleIceMode trickleIceMode = TrickleIceMode.OFF;

    // JSON keys used for call persistence.
    private static final String CALLER = "caller";
    private static final String CALLEE = "callee";
    private static final String CALL_CONFIG = "callConfig";
    private static final String CALL_STATE = "callState";
    private static final String SUBSESSION_ID = "subSessionId";
    private static final String OFFER_ANSWER_MANAGER = "offerAnswerManager";

    /**
     * Used for outgoing calls, where the session generates the sub-session id. Incoming calls use
     * the four-argument form with the id taken from the frame.
     */
    Call(CallPackage pack, String caller, String callee) {
        this(pack, caller, callee, pack.getSession().generateSubSessionId());
    }

    Call(CallPackage pack, String caller, String callee, String subSessionId) {
        super(pack, subSessionId);
        this.caller = caller;
        this.callee = callee;
    }

    /**
     * Call only when the session is active (in state ESTABLISHED).
     * If data channel is configured make sure to retrieve the appropriate dataTransfer by its label.
     * @param label The data transfer label.
     * @return The data transfer. Returns null if no data transfer found.
     */
    public DataTransfer getDataTransfer(String label) {
        return offerAnswerState.getDataTransfer(label);
    }

    /**
     * Get the caller of the call.
     *
     * @return The caller.
     */
    public String getCaller() {
        return caller;
    }

    /**
     * Get the callee of the call.
     *
     * @return The callee.
     */
    public String getCallee() {
        return callee;
    }

    /**
     * Get the call state of the call.
     *
     * @return The call state enum. See also <code>CallState</code>.
     */
    public CallState getCallState() {
        return stateHolder.getState();
    }

    /**
     * Get call configuration data.
     *
     * @return CallConfig.
     */
    public CallConfig getCallConfig() {
        return offerAnswerState.getCallConfig();
    }

    /**
     * Get the native WebRTC <code>PeerConnection</code> connection object.
     * @see PeerConnection
     * @return The native peer connection.
     */
    public PeerConnection getPeerConnection() {
        return offerAnswerState.getPeerConnection();
    }

    /**
     * Get the <code>PeerConnectionFactory</code> object.
     * @see PeerConnectionFactory
     * @return The peer connection factory.
     */
    public PeerConnectionFactory getPeerConnectionFactory() {
        // Hide the RTCHelper class, keeping it as an implementation detail.
        return RTCHelper.getPeerConnectionFactory();
    }

    /**
     * Set the wrapper for the WebRTC native observer which implements all <code>Call</code> related callbacks received
     * from the signaling server application.
     * @param observer The call observer.
     */
    public void setObserver(Observer observer) {
        this.callObserver = observer;
    }

    /**
     * Call this method before making/accepting a call if the application wants to create its own
     * <code>PeerConnectionFactory</code> object.
     * @see PeerConnectionFactory
     * @param pcf The peer connection factory object.
     */
    public void setPeerConnectionFactory(PeerConnectionFactory pcf)  {
        // Hide the RTCHelper class, keeping it as an implementation detail.
        RTCHelper.setPeerConnectionFactory(pcf);
    }

    /**
     * This specifies the trickle ICE mode for this <code>Call</code>.
     *
     * @param trickleIceMode The <code>TrickleIceMode</code>.
     */
     public void setTrickleIceMode(TrickleIceMode trickleIceMode) {
        this.trickleIceMode = trickleIceMode;
    }


     /**
      * Get the trickle mode.
      * @return TrickleIceMode.
      */
    public TrickleIceMode getTrickleIceMode() {
        return trickleIceMode;
    }

    /**
     * Accept an incoming call.
     *
     * @param callConfig Call configuration data.
     * @param localStreams Zero or more <code>MediaStream</code> to attach. See also the CallConfig.
     * @throws IllegalArgumentException If arguments are invalid or the call state is not EARLY, or the package is not the correct type.
     */
    public void accept(CallConfig callConfig, MediaStream... localStreams) throws IllegalArgumentException {
        accept(callConfig, null, localStreams);
    }

    /**
     * Accept an incoming call.
     *
     * @param callConfig Call configuration data.
     * @param extHeaders Extension headers.
     * @param localStreams Zero or more <code>MediaStream</code> to attach. See also the CallConfig.
     * @throws IllegalArgumentException If arguments are invalid or the call state is not EARLY, or the package is not the correct type.
     */
    public void accept(CallConfig callConfig, Map<String, ?> extHeaders, MediaStream... localStreams) throws IllegalArgumentException {
        log.info("{} - accept() - config: {}", getId(), callConfig);
        // The effect depends on the handler for the state at the time of the call. The same action
        // therefore behaves differently before and after establishment.
        getHandler().doAccept(this, callConfig, extHeaders, localStreams);
    }

    /**
     * Decline an incoming call.
     *
     * @param statusCode The status code.
     */
    public void decline(int statusCode) {
        decline(statusCode, null);
    }

    /**
     * Decline an incoming call.
     *
     * @param statusCode The status code.
     * @param extHeaders Extension headers.
     */
    public void decline(int statusCode, Map<String, ?> extHeaders) {
        log.info("{} - decline()", getId());
        getHandler().doDecline(this, statusCode, extHeaders);
    }

    /**
     * Start an outgoing call.
     *
     * @param callConfig Call configuration data.
     * @param localStreams Zero or more <code>MediaStream</code> to attach. See also the CallConfig.
     * @throws IllegalArgumentException If arguments are invalid or the call state is not NONE, or the package is not the correct type.
     */
    public void start(CallConfig callConfig, MediaStream... localStreams) throws IllegalArgumentException {
        start(callConfig, null, localStreams);
    }

    /**
     * Start an outgoing call.
     *
     * @param callConfig Call configuration data.
     * @param extHeaders Extension headers.
     * @param localStreams Zero or more <code>MediaStream</code> to attach. See also the CallConfig.
     * @throws IllegalArgumentException If arguments are invalid or the call state is not NONE, or the package is not the correct type.
     */
    public void start(CallConfig callConfig, Map<String, ?> extHeaders, MediaStream... localStreams) throws IllegalArgumentException {
        log.info("{} - start()", getId());
        getHandler().doStart(this, callConfig, extHeaders, localStreams);
    }

    /**
     * Update a call by specifying new call configuration data and adding additional
     * <code>MediaStream</code> streams to be added or removed.
     *
     * @param callConfig Call configuration data.
     * @param localStreams Zero or more <code>MediaStream</code> to attach. See also the CallConfig.
     * @throws IllegalArgumentException If arguments are invalid or the call state is not ESTABLISHED, or the package is not the correct type.
     */
    public void update(CallConfig callConfig, MediaStream... localStreams) {
        update(callConfig, null, localStreams);
    }

    /**
     * Update a call by specifying new call configuration data and adding additional
     * <code>MediaStream</code> streams to be added or removed.
     *
     * @param callConfig Call configuration data.
     * @param extHeaders Extension headers.
     * @param localStreams Zero or more <code>MediaStream</code> to attach. See also the CallConfig.
     * @throws IllegalArgumentException If arguments are invalid or the call state is not ESTABLISHED, or the package is not the correct type.
     */
    public void update(CallConfig callConfig, Map<String, ?> extHeaders, MediaStream... localStreams) {
        log.info("{} - update()", getId());
        getHandler().doUpdate(this, callConfig, extHeaders, localStreams);
    }

    /**
     * End an incoming or outgoing call.
     */
    public void end() {
        end(null);
    }

    /**
     * End an incoming or outgoing call.
     *
     * @param extHeaders Extension headers.
     */
    public void end(Map<String, ?> extHeaders) {
        log.info("{} - end()", getId());
        getHandler().doEnd(this, extHeaders);
    }

    @Override
    public CallPackage getPackage() {
        // The cast holds because every constructor takes a CallPackage.
        return (CallPackage) super.getPackage();
    }

    @Override
    protected void dispose() {
        log.info("{} - dispose()", getId());
        // Only the offer/answer state is released. The state holder and the observer are left as
        // they are.
        offerAnswerState.dispose();
    }

    //-------------------------------------------------------------------------
    //-----------------------INTERNAL CALL METHODS-----------------------------
    //-------------------------------------------------------------------------

    @Override
    public String toString() {
        return "id=" + getId() + ", state=" + stateHolder.getState();
    }

    void send(Frame frame) {
        this.sendMessage(frame);
    }

    @Override
    protected void onMessage(Frame frame) {
        try {
            switch (frame.getControl().getType()) {
                case REQUEST:
                    // Recorded before the handler runs, so any response or error the handler
                    // builds carries this correlation id.
                    lastServerCorrelationId = frame.getControl().getCorrelationId();
                    getHandler().doRequest(this, frame);
                    break;
                case RESPONSE:
                    lastServerCorrelationId = frame.getControl().getCorrelationId();
                    getHandler().doResponse(this, frame);
                    break;
                case MESSAGE:
                    getHandler().doMessage(this, frame);
                    break;
                case ERROR:
                    getHandler().doError(this, frame);
                    break;
                default:
                    log.debug("{} ignored ", frame.getControl().getType());
                    break;
            }
        } catch (RuntimeException ex) {
            // Any runtime failure in a handler ends the call as FAILED with UNKNOWN status, and
            // setCallState then removes it from the package. If the call is already FAILED with
            // that status, the observer is not told again.
            log.error("Runtime exception processing frame. Tearing down call.", ex);
            setCallState(CallState.FAILED, new Cause(StatusCode.UNKNOWN), null);
        }
    }

    @Override
    protected void handleRelayFailed() {
          // After a relay failure the call re-offers its current configuration and local streams.
          // This goes through the same state-dependent update path as an application update.
          update(getCallConfig(), offerAnswerState.getLocalStreams());
    }

    CallStateHolder getStateHolder() {
        return stateHolder;
    }

    OfferAnswerState getOfferAnswerState() {
        return offerAnswerState;
    }

    /**
     * Notifies the observer that a <code>DataTransfer</code> has been created.
     *
     * @param dataTransfer The DataTransfer.
     */
    void onDataTransfer(DataTransfer dataTransfer) {
        log.info("{} - dataTransfer is created", getId());
        // A missing observer is allowed. Exceptions thrown by the observer are logged and
        // swallowed, so application code cannot abort frame handling or the state change.
        if (callObserver != null) {
            try {
                callObserver.onDataTransfer(dataTransfer);
            } catch (RuntimeException ex) {
                log.error("Exception thrown by observer", ex);
            }
        }
    }

    void setCallState(CallState callState, Map<String, ?> extHeaders) {
        // Transitions given no explicit cause report StatusCode.OK.
        setCallState(callState, new Cause(StatusCode.OK), extHeaders);
    }

    void setCallState(CallState callState, Cause cause, Map<String, ?> extHeaders) {
        // Fires only when the state or its status code changes, so repeating the same pair does
        // nothing. Example: setting ESTABLISHED with OK twice yields one stateChanged.
        if ((stateHolder.getState() != callState) ||
                stateHolder.getStatusCode()!= cause.getStatusCode()) {
            log.info("{} - state -> {}", getId(), callState);
            stateHolder.setCallState(callState, cause.getStatusCode());
            // A final state unregisters the call from its package before the observer runs. The
            // observer therefore sees a call the package no longer holds.
            if(getStateHolder().isFinalState()) {
                getPackage().onDestroyCall(this);
            }
            if (callObserver != null) {
                try {
                    callObserver.stateChanged(stateHolder.getState(), cause, extHeaders);
                } catch (RuntimeException ex) {
                    log.error("Exception thrown by observer", ex);
                }
            }
        }
    }

    void fireCallUpdateEvent(CallUpdateEvent callUpdateEvent, CallConfig prevCallConfig, Cause cause, Map<String, ?> extHeaders) {
        log.info("{} - update event -> {}", getId(), callUpdateEvent);
        if (callObserver != null) {
            try {
                callObserver.callUpdated(callUpdateEvent, prevCallConfig, cause, extHeaders);
            } catch (RuntimeException ex) {
                log.error("Exception thrown by observer", ex);
            }
        }
    }

    void fireMediaStreamEvent(MediaStreamEvent mediaStreamEvent, MediaStream mediaStream) {
        log.info("{} - media state -> {}", getId(), mediaStreamEvent);
        if (callObserver != null) {
            try {
                callObserver.mediaStateChanged(mediaStreamEvent, mediaStream);
            } catch (RuntimeException ex) {
                log.error("Exception thrown by observer", ex);
            }
        }
    }

    String getLastServerCorrelationId() {
        return lastServerCorrelationId;
    }

    String getStartReqCorrId() {
        return startReqCorrId;
    }

    void setStartReqCorrId(String startReqCorrId) {
        this.startReqCorrId = startReqCorrId;
    }

    private CallStateHandler getHandler() {
        // The handler follows the state at lookup time. A transition made inside a handler affects
        // only the next action.
        return STATE_HANDLERS.get(getCallState());
    }

    @Override
    protected void onRehydration(JSONObject jsonObject) throws JSONException {
        // A null snapshot leaves the call untouched.
        if (jsonObject == null) {
            return;
        }

        // Restores in order: configuration, state, then offer/answer state. Caller, callee and
        // sub-session id are not read here; they come through the constructor.
        CallConfig callConfig = offerAnswerState.getCallConfig();
        callConfig.onRehydration(JSONHandler.getJSONObject(jsonObject, CALL_CONFIG));
        stateHolder.onRehydration(JSONHandler.getJSONObject(jsonObject, CALL_STATE));
        offerAnswerState.onRehydration(JSONHandler.getJSONObject(jsonObject, OFFER_ANSWER_MANAGER));
    }

    @Override
    protected JSONObject toJSON() throws JSONException {
        // Keys must match those onRehydration reads for configuration, state and offer/answer
        // state.
        JSONObject jsonObject = new JSONObject();
        JSONHandler.set(jsonObject, CALLER, caller);
        JSONHandler.set(jsonObject, CALLEE, callee);
        JSONHandler.set(jsonObject, CALL_CONFIG, offerAnswerState.getCallConfig().toJSON());
        JSONHandler.set(jsonObject, CALL_STATE, stateHolder.toJSON());
        JSONHandler.set(jsonObject, SUBSESSION_ID, getId());
        JSONHandler.set(jsonObject, OFFER_ANSWER_MANAGER, offerAnswerState.toJSON());

        return jsonObject;
    }
}
