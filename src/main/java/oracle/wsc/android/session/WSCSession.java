package oracle.wsc.android.session;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import oracle.wsc.android.call.Call;
import oracle.wsc.android.call.CallPackage;
import oracle.wsc.android.constants.StatusCode;
import oracle.wsc.android.data.Action;
import oracle.wsc.android.data.Control;
import oracle.wsc.android.data.Frame;
import oracle.wsc.android.data.HibernatedState;
import oracle.wsc.android.platform.PlatformFactory;
import oracle.wsc.android.platform.PlatformUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the primary interface to the WebSocket Signaling server. It supports session
 * multiplexing - multiple interleaved calls on a single WebSocket connection.
 * 
 * It provides the following functionality: - WebSocket connection management. - Ping/Pong management, to
 * detect broken connections. - Transparent ACK / Sequence management. Detects out of order messages and
 * re-sends pending messages - Session look-up as incoming messages are delivered.
 * 
 * This is NOT thread-safe and should be used only on the executor thread.
 * 
 * User should use the {@link #sendMessage(Frame)} method only.
 */
public final class WSCSession {

    private static final Logger log = LoggerFactory.getLogger(WSCSession.class);

    /**
     * Protocol version set on outgoing messages.
     */
    private static final String VERSION_ID = "3.0";

    /**
     * Default minimum value for configurable settings. A lesser value will be overriden to the min.
     */
    private static final int MINIMAL_INTERVAL = 1000;
    /**
     * Default interval in millis for sending an explicit ACK. 60 sec.
     */
    public static final String PROP_ACK_INTERVAL = "wsc.android.session.ack_interval";
    private static final int DEFAULT_ACK_INTERVAL = 60 * MINIMAL_INTERVAL;
    /**
     * Default interval in millis for sending a ping if there are active sub sessions. 10 sec.
     */
    public static final String PROP_BUSY_PING_INTERVAL = "wsc.android.session.busy_ping_interval";
    private static final int DEFAULT_BUSY_PING_INTERVAL = 10 * MINIMAL_INTERVAL;
    /**
     * Default interval in millis for sending a ping if there are NO active sub sessions. 20 sec.
     * <p>
     * Change this if your network doesn't support long idle connections.
     */
    public static final String PROP_IDLE_PING_INTERVAL = "wsc.android.session.idle_ping_interval";
    private static final int DEFAULT_IDLE_PING_INTERVAL = 20 * MINIMAL_INTERVAL;
    /**
     * Default interval in millis between reconnect attempts. 10 sec.
     */
    public static final String PROP_RECONNECT_INTERVAL = "wsc.android.session.reconnect_interval";
    private static final int DEFAULT_RECONNECT_INTERVAL = 10 * MINIMAL_INTERVAL;
    /**
     * Default total time in millis to reconnect if we encounter issues with the web socket. 60 sec.
     * <p>
     * If the web-socket is broken for this long the session will be closed.
     */
    public static final String PROP_RECONNECT_TIME = "wsc.android.session.reconnect_time";
    private static final int DEFAULT_RECONNECT_TIME = 60 * MINIMAL_INTERVAL;

    private static final String EXECUTOR_THREAD_PREFIX = "WSCExecutorThread";

    /**
     * Initial state of the session
     */
    private SessionState sessionState = SessionState.NONE;

    /**
     * Thread factory for the single threaded executor
     */
    private final ThreadFactory threadFactory = new LocalThreadFactory();
    /**
     * The executor service, all signaling events processed in a single thread in order to avoid
     * synchronization issues.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, threadFactory);
    /**
     * Periodic task for ping/pong messages back to the server
     */
    private final PingPongSender pingPongScheduler = new PingPongSender(this, scheduler);
    /**
     * Periodic task to check whether there are unACKed messages, if so it will send an explicit ACK to the
     * server.
     */
    private final PeriodicACKChecker periodicACKChecker = new PeriodicACKChecker(this, scheduler);
    /**
     * Periodic task to fetch active ICE servers and their credentials
     */
    private final IceServerEnquirer iceServerEnquirer = new IceServerEnquirer(this, scheduler);

    /**
     * Implementation of Sliding Window algorithm for incoming and outgoing messages sequence
     */
    private UnACKedMsgQueue unACKedMsgQueue;
    /**
     * Configurable properties
     */
    private final Map<String, Object> properties;
    private final Map<String, ?> connectExtHeaders;
    private final ConnectionCallback connectionCallback;

    private String userName;
    private String sessionId;
    private final WscEndpoint wscEndpoint;
    private final Observer observer;
    private final ServiceAuthHandler serviceAuthHandler;
    private final IceServerConfig iceServerConfig;
    private final HibernationHandler hibernationHandler;

    /**
     * Interval in ms for sending ping to the server. Switches between IDLE and BUSY depending on active
     * sub sessions.
     */
    private int pingInterval = DEFAULT_IDLE_PING_INTERVAL;

    private int lastInboundSeq = 0;
    private int lastOutboundSeq = 0;
    private Frame lastUnACKedInboundMsg;
    private Frame lastUnHandledInboundReq;

    /**
     * Packages
     */
    private Map<String, Package> packages;

    private Map<String, SubSession> subSessions = new HashMap<String, SubSession>();

    private HibernatedState hibernatedState;

    private PlatformUtils androidUtils;

    private String deviceToken;

    private HibernateParams hibernateParams;

    private JSONObject json;

    private boolean updateOnIceResponse;

    private static final String SESSION_ID = "sessionId";
    private static final String USER_NAME = "userName";
    private static final String UNACKED_MSG_QUEUE = "unACKedMsgQueue";
    private static final String LAST_OUTBOUND_SEQ = "lastOutboundSeq";
    private static final String LAST_INBOUND_SEQ = "lastInboundSeq";
    private static final String LAST_UNHANDLED_INBOUND_REQ = "lastUnHandledInboundReq";
    private static final String SUBSESSION_MAP = "subSessionsMap";
    private static final String PACKAGES_MAP = "packagesMap";
    private static final String REGISTER = "register";
    private static final String CALL = "call";
    private static final String CALLER = "caller";
    private static final String CALLEE = "callee";
    private static final String SUBSESSION_ID = "subSessionId";

    WSCSession(Builder builder) {
        properties = builder.properties;
        connectionCallback = builder.connectionCallback;
        observer = builder.observer;
        userName = builder.userName;
        connectExtHeaders = builder.connectExtHeaders;
        packages = builder.packages;
        serviceAuthHandler = builder.serviceAuthHandler;
        iceServerConfig = builder.iceServerConfig;
        // Sessions start with the IDLE ping interval until a sub session is added.
        pingInterval = getIdlePingInterval();
        hibernationHandler = builder.hibernationHandler;
        deviceToken = builder.deviceToken;
        if (builder.androidContext == null) {
            log.warn("Please set the Android context using .withContext(...)");
            throw new IllegalArgumentException("Missing Android Context. Set it on the Builder using 'withContext()'");
        }
        androidUtils = PlatformFactory.getInstance().getPlatformUtils(builder.androidContext);

        sessionId = builder.sessionId;
        // Initialize the session details from the hibernated state if it exists
        int storedUpperSequence = 0;
        Map<String, List<String>> storedCookies = null;
        // A hibernated state is resumed only when its user id equals the builder's user name.
        // Otherwise the session starts with sequence 0 and no cookies.
        if (sessionId != null) {
            // Retrieve the hibernated session, if it exists
            hibernatedState = androidUtils.retriveSessionData(sessionId);
            if (hibernatedState != null) {
                // only resume hibernated session if User name also matches
                if (userName.equals(hibernatedState.getUserId())) {
                    sessionId = hibernatedState.getSessionId();
                    log.debug("Found existing session: {}", sessionId);
                    storedCookies = hibernatedState.getCookies();
                    storedUpperSequence = hibernatedState.getUnAckedUpperSeq();
                    lastInboundSeq = hibernatedState.getLastInboundSeq();
                    // Outbound numbering resumes at the stored upper sequence. With 17 stored, the
                    // next sequenced message is 18.
                    lastOutboundSeq = storedUpperSequence;
                }
            }
        }
        // A fresh session seeds the queue with 0.
        unACKedMsgQueue = new UnACKedMsgQueue(storedUpperSequence);

        wscEndpoint = new WscEndpoint(builder.httpContext, builder.webSocketURI, getReConnectInterval(),
                storedCookies);
        // Packages must point at this session before the socket connects, because onOpen calls the
        // register package.
        for (Package p : packages.values()) {
            p.setSession(this);
        }

        // State info from suspend() overrides anything loaded from hibernated state: ids,
        // sequences, queue, packages and sub sessions. On a parse error the earlier values are
        // kept.
        if (builder.stateInfo != null) {
            try {
                json = new JSONObject(builder.stateInfo);
                onRehydration(json);
            } catch (JSONException e) {
                // unable to parse json, retain the current status
                log.error("Error while rehydrating session from JSON format session data:", builder.stateInfo);
            }
        }

        // when created update on ICE enquiry call
        updateOnIceResponse = false;
        log.info("Created WSC session");
        // Initialize the web-socket connection asynchronously
        initWebSocketAsync();
    }

    @SuppressWarnings("unchecked")
    protected void onRehydration (JSONObject json) throws JSONException {
        if(json ==null) {
            return;
        }
        sessionId = JSONHandler.getString(json, SESSION_ID);
        userName = JSONHandler.getString(json, USER_NAME);

        // The queue is rebuilt from the JSON rather than from any hibernated upper sequence.
        unACKedMsgQueue = new UnACKedMsgQueue(0);
        unACKedMsgQueue.onRehydration(JSONHandler.getJSONObject(json, UNACKED_MSG_QUEUE));
        lastOutboundSeq = JSONHandler.getInteger(json, LAST_OUTBOUND_SEQ);
        lastInboundSeq = JSONHandler.getInteger(json, LAST_INBOUND_SEQ);
        JSONObject lastUnHandledInboundReqJSONObject = JSONHandler.getJSONObject(json, LAST_UNHANDLED_INBOUND_REQ);

        lastUnHandledInboundReq = lastUnHandledInboundReqJSONObject == null ? null :
                new Frame(lastUnHandledInboundReqJSONObject.toString());

        CallPackage callPackage = (CallPackage) getPackage(CALL);

        // The Builder's packages are kept; register and call are replaced from the JSON.
        this.packages = new HashMap<String, Package>(packages);
        Map<String, JSONObject> jsonPackages = JSONHandler.getJSONObjectMap(json, PACKAGES_MAP);
        Iterator<Map.Entry<String, JSONObject>> jsonPackagesIt = jsonPackages.entrySet().iterator();
        Map.Entry<String, JSONObject> jsonPackagesEntry;
        String jsonPackagesKey;
        while (jsonPackagesIt.hasNext()) {
            jsonPackagesEntry = jsonPackagesIt.next();
            jsonPackagesKey = jsonPackagesEntry.getKey();
            if (REGISTER.equals(jsonPackagesKey)) {
                RegisterPackage registerPackage = new RegisterPackage();
                registerPackage.setSession(this);
                this.packages.put(jsonPackagesKey, registerPackage);
            } else if (CALL.equals(jsonPackagesKey)) {
                if (callPackage == null) {
                    log.debug("Not set CallPackage for session: ", sessionId);
                }
                this.packages.put(jsonPackagesKey, callPackage);
            }
        }

        this.subSessions = new HashMap<String, SubSession>();
        Map<String, JSONObject> jsonSubSessions = JSONHandler.getJSONObjectMap(json, SUBSESSION_MAP);
        Iterator<Map.Entry<String, JSONObject>> jsonSubSessionsIt = jsonSubSessions.entrySet().iterator();
        Map.Entry<String, JSONObject> jsonSubSessionsEntry;
        String jsonSubSessionsKey;
        while (jsonSubSessionsIt.hasNext()) {
            jsonSubSessionsEntry = jsonSubSessionsIt.next();
            jsonSubSessionsKey = jsonSubSessionsEntry.getKey();
            // Only the "call" entry of the sub session map is restored; each call is recreated
            // through the call package, when the Builder has one, and then given its saved state.
            if (CALL.equals(jsonSubSessionsKey) && callPackage != null) {
                JSONObject callsJSONObject = jsonSubSessionsEntry.getValue();
                Map<String, JSONObject> jsonCalls = JSONHandler.getJSONObjectMap(callsJSONObject);
                Iterator<Map.Entry<String, JSONObject>> jsonCallsIt = jsonCalls.entrySet().iterator();
                Map.Entry<String, JSONObject> jsonCallEntry;
                String jsonCallKey, caller, callee, subSessionId;
                JSONObject jsonCallValue;
                while (jsonCallsIt.hasNext()) {
                    jsonCallEntry = jsonCallsIt.next();
                    jsonCallKey = jsonCallEntry.getKey();
                    jsonCallValue = jsonCallEntry.getValue();
                    caller = JSONHandler.getString(jsonCallValue, CALLER);
                    callee = JSONHandler.getString(jsonCallValue, CALLEE);
                    subSessionId = JSONHandler.getString(jsonCallValue, SUBSESSION_ID);
                    SubSession rehydratedCall = callPackage.createCall(caller, callee, subSessionId);
                    rehydratedCall.onRehydration(jsonCallValue);
                }
            }
        }

        onSessionStateChange(SessionState.RELOADING);
    }

    @SuppressWarnings("unchecked")
    protected JSONObject toJSON() throws JSONException {
        json = new JSONObject();
        JSONHandler.set(json, SESSION_ID, sessionId);
        JSONHandler.set(json, USER_NAME, userName);
        JSONHandler.set(json, UNACKED_MSG_QUEUE, unACKedMsgQueue.toJSON());
        JSONHandler.set(json, LAST_OUTBOUND_SEQ, lastOutboundSeq);
        JSONHandler.set(json, LAST_INBOUND_SEQ, lastInboundSeq);
        if (lastUnHandledInboundReq == null) {
            JSONHandler.setNull(json, LAST_UNHANDLED_INBOUND_REQ);
        } else {
            JSONHandler.set(json, LAST_UNHANDLED_INBOUND_REQ, lastUnHandledInboundReq.getJson());
        }

        Map<String, JSONObject> subSessionsJSONObjectMap = new HashMap<String, JSONObject>();
        Map<String, JSONObject> callsJSONObjectMap = new HashMap<String, JSONObject>();
        Iterator<Map.Entry<String, SubSession>> subSessionsIt = subSessions.entrySet().iterator();
        Map.Entry<String, SubSession> subSessionsEntry;
        SubSession subSession;
        while (subSessionsIt.hasNext()) {
            subSessionsEntry = subSessionsIt.next();
            subSession = subSessionsEntry.getValue();
            if (subSession instanceof Call) {
                callsJSONObjectMap.put(subSession.getId(), subSession.toJSON());
            } else {
                subSessionsJSONObjectMap.put(subSession.getPackage().getPackageType(), JSONHandler
                        .getFormatedJSONObjectMap(null));
            }
        }
        // The call entry is always written, even with no calls, so rehydration finds a map for it.
        subSessionsJSONObjectMap.put(CallPackage.PACKAGE_TYPE, JSONHandler
                .getFormatedJSONObjectMap(callsJSONObjectMap));
        JSONHandler.set(json, SUBSESSION_MAP, JSONHandler.getFormatedJSONObjectMap(subSessionsJSONObjectMap));

        Map<String, JSONObject> packagesJSONObjectMap = new HashMap<String, JSONObject>();
        Iterator<Map.Entry<String, Package>> packagesIt = packages.entrySet().iterator();
        Map.Entry<String, Package> packagesEntry;
        while (packagesIt.hasNext()) {
            packagesEntry = packagesIt.next();
            packagesJSONObjectMap.put(packagesEntry.getKey(), packagesEntry.getValue().toJSON());
        }
        JSONHandler.set(json, PACKAGES_MAP, JSONHandler.getFormatedJSONObjectMap(packagesJSONObjectMap));

        return json;
    }

    @Override
    public String toString() {
        return "id=" + sessionId + ", state=" + sessionState;
    }

    Map<String, ?> getConnectExtHeaders() {
        return connectExtHeaders;
    }

    ServiceAuthHandler getServiceAuthHandler() {
        return serviceAuthHandler;
    }

    PlatformUtils getPlatformUtils() {
        return androidUtils;
    }

    public Package getPackage(String packageType) {
        return packages.get(packageType);
    }

    public Collection<Package> getPackages() {
        return Collections.unmodifiableCollection(packages.values());
    }

    public boolean isUpdateOnIceResponse() {
        return updateOnIceResponse;
    }

    public void setUpdateOnIceResponse(boolean updateOnIceResponse) {
        this.updateOnIceResponse = updateOnIceResponse;
    }

    /**
     * Append default state elements and send the given message
     * 
     * @param message to send
     */
    public void sendMessage(Frame message) {
        // Only CLOSED and FAILED reject sends. In other non-connected states, messages go through
        // the queueing path below.
        if (SessionState.CLOSED == getSessionState() || SessionState.FAILED == getSessionState()) {
            log.error("Can't send message, in state {} ", getSessionState());
            throw new IllegalStateException("Cannot send message in state: " + getSessionState());
        }
        Control control = message.getControl();
        if (control.getVersion() == null) {
            control.setVersion(VERSION_ID);
        }
        if (getSessionId() != null) {
            control.setSessionId(getSessionId());
        }

        // Reconnect and ACK messages keep the sequence fields they already carry. Only the
        // remaining messages get the current inbound sequence as their ACK and a fresh outbound
        // sequence.
        boolean isReconnectMessage = RegisterPackage.isReconnect(message, lastOutboundSeq);
        boolean isAckMessage = Control.Type.ACKNOWLEDGEMENT == control.getType();

        // Set the sequence and ACK numbers if it is not a reconnect message
        if (!isReconnectMessage && !isAckMessage) {
            control.setAckSequence(getLastInboundSeq());
            // The outbound sequence is pre-incremented, so with lastOutboundSeq at 4 this message
            // gets sequence 5.
            control.setSequence(incAndGetOutboundSeq());
        }
        // Sequenced messages are held in the unACKed queue until an inbound ackSequence (or an ACK
        // frame's own sequence) acknowledges them. They are added before the write, so an answer
        // can't be handled first.
        if (!isReconnectMessage && !isAckMessage) {
            getUnACKedMsgQueue().add(message);
        }
        String jsonMessage = message.toString();
        // Outside CONNECTED, only register-package messages are written to the socket. Everything
        // else is just logged here and, if sequenced, is kept only in the unACKed queue above. An
        // unsequenced ACK in that case is not kept anywhere.
        if (SessionState.CONNECTED != getSessionState() && !REGISTER.equals(control.getPackageType())) {
            // Queue the message, send it out later
            log.info("QUEUED: {}", jsonMessage);
        } else {
            // Send the message via the web-socket
            log.info("SEND: {}", message.getDebugMessage());
            sendMessageOnWscSocket(jsonMessage);
        }
        // A message is complete when it is -
        // 1. A final response
        // 2. An error
        // 3. Update header: complete message.
        if (isFinalResponse(message) || isError(message) || Action.getAction(message) == Action.COMPLETE) {
            // If the oldest unHandledInboundReq is ACKed, remove it
            if (lastUnHandledInboundReq != null &&
                    lastUnHandledInboundReq.getControl().getSequence() <= control.getAckSequence()) {
                setLastUnHandledInboundReq(null);
            }

            // If the oldest unACKedInboundMsg is ACKed, remove it
            if (getLastUnACKedInboundMsg() != null &&
                    getLastUnACKedInboundMsg().getControl().getSequence().equals(control.getAckSequence())) {
                setLastUnACKedInboundMsg(null);
            }
        }

    }

    // -----------------------------------------
    // SubSession handling
    // -----------------------------------------

    public void putSubSession(SubSession subSession) {
        log.debug("Adding subSession {} ", subSession);
        synchronized (subSessions) {
            subSessions.put(subSession.getId(), subSession);
        }
        // Switching to the BUSY interval only restarts the ping job while CONNECTED. In other
        // states the new interval is picked up the next time CONNECTED starts the job.
        if (getActiveSubSessionCount() >= 1) {
            // Set the pintInterval to BUSY
            setPingInterval(getBusyPingInterval());
        }
    }

    /**
     * The sub session is only disposed, not removed from the map. It is dropped later by the purge
     * in getSubSession.
     */
    public void removeSubSession(String id) {
        log.debug("Removing subSession {} ", id);
        synchronized (subSessions) {
            SubSession subSession = subSessions.get(id);
            if (subSession != null) {
                subSession.doDispose();
            }
        }
        // Disposed entries are not counted, so the interval drops back to IDLE as soon as the last
        // non-disposed sub session is disposed.
        if (getActiveSubSessionCount() == 0) {
            // Since the last call has ended, set the pintInterval to IDLE
            setPingInterval(getIdlePingInterval());
        }
    }

    public SubSession getSubSession(String id) {
        synchronized (subSessions) {
            // check if there are disposed sub sessions that need to be purged
            long purgeLimit = System.currentTimeMillis() - MINIMAL_INTERVAL * 60;
            for (Iterator<Map.Entry<String, SubSession>> it = subSessions.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, SubSession> entry = it.next();
                if (entry.getValue().isDisposed() && (entry.getValue().getTod() < purgeLimit)) {
                    log.debug("Purging subSession {} ", entry.getKey());
                    it.remove();
                }
            }
            return subSessions.get(id);
        }
    }

    /**
     * @return List of sub sessions
     */
    public Collection<SubSession> getSubSessions() {
        synchronized (subSessions) {
            // A snapshot is returned so callers can iterate without holding the lock.
            return new ArrayList<SubSession>(subSessions.values());
        }
    }

    private int getActiveSubSessionCount() {
        int activeSubSessionCount = 0;
        synchronized (subSessions) {
            for (SubSession currSubSession : subSessions.values()) {
                if (!currSubSession.isDisposed()) {
                    activeSubSessionCount++;
                }
            }
        }
        return activeSubSessionCount;
    }

    /**
     * @param packageType one of the known package types
     * @return sub sessions for the specified package type
     */
    Collection<SubSession> getSubSessionsByPackage(String packageType) {
        Collection<SubSession> result = new HashSet<SubSession>();
        synchronized (subSessions) {
            for (SubSession currSubSession : subSessions.values()) {
                if (currSubSession.getPackage().getPackageType().equals(packageType)) {
                    result.add(currSubSession);
                }
            }
        }
        return result;
    }

    /**
     * e.g. can be used for rendezvousId when tracing call leg in logs. Will be unique among all subSessions
     * in a session.
     */
    public String generateCorrelationId() {
        // This predicts the sequence the next sequenced message will get, e.g. lastOutboundSeq 4
        // gives "c5". Calling it twice before sending returns the same id.
        return "c" + (lastOutboundSeq + 1);
    }

    public String generateSubSessionId() {
        return UUID.randomUUID().toString();
    }

    /**
     * A given ID for this user
     * 
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Set by user during session creation
     * 
     * @return the configuration parameter
     */
    public IceServerConfig getIceServerConfig() {
        return iceServerConfig;
    }

    /**
     * @return the list of ICE servers received from the server
     */
    public List<IceServerConfig.IceServer> getSystemIceServers() {
        return iceServerEnquirer.getIceServerList();
    }

    /**
     * @return ICE enquiry object
     */
    public IceServerEnquirer getIceServerEnquirer() {
        return iceServerEnquirer;
    }

    /**
     * This is not exposed in the public API.
     * 
     * @param userName the userName to set
     */
    void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * @return the sessionId
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * This is not exposed in the public API.
     * 
     * @param sessionId the sessionId to set
     */
    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    int getAckInterval() {
        return getInteger(PROP_ACK_INTERVAL, MINIMAL_INTERVAL, DEFAULT_ACK_INTERVAL);
    }

    int getBusyPingInterval() {
        return getInteger(PROP_BUSY_PING_INTERVAL, MINIMAL_INTERVAL, DEFAULT_BUSY_PING_INTERVAL);
    }

    int getIdlePingInterval() {
        return getInteger(PROP_IDLE_PING_INTERVAL, MINIMAL_INTERVAL, DEFAULT_IDLE_PING_INTERVAL);
    }

    /**
     * This is the currently set interval for sending ping to the server
     * 
     * @return Interval in ms
     */
    int getPingInterval() {
        return pingInterval;
    }

    void setPingInterval(int value) {
        // The value is stored unconditionally so the next start of the ping job uses it.
        pingInterval = value;
        if (sessionState == SessionState.CONNECTED) {
            pingPongScheduler.start();
        }
    }

    int getReConnectInterval() {
        return getInteger(PROP_RECONNECT_INTERVAL, MINIMAL_INTERVAL, DEFAULT_RECONNECT_INTERVAL);
    }

    int getReConnectTimeout() {
        return getInteger(PROP_RECONNECT_TIME, MINIMAL_INTERVAL, DEFAULT_RECONNECT_TIME);
    }

    /**
     * @return the time of the last received message from server
     */
    public long getLastActiveTime() {
        return wscEndpoint.getLastActiveTime();
    }

    /**
     * @return the lastInboundMessage
     */
    int getLastInboundSeq() {
        return lastInboundSeq;
    }

    /**
     * @return the lastUnACKedInboundMsg
     */
    Frame getLastUnACKedInboundMsg() {
        return lastUnACKedInboundMsg;
    }

    /**
     * @return device registration token provided to server
     */
    String getDeviceToken() {
        return deviceToken;
    }

    /**
     * The server has provided the ice servers that can be used
     *
     * @param iceServers servers and their credentials
     * @param minLifetimeRcvd validity received for them
     */
    void handleIceEnquiryResponse(List<IceServerConfig.IceServer> iceServers, long minLifetimeRcvd) {
        if(log.isDebugEnabled()) {
            log.debug("Ice servers received: " + iceServers + " lifetime received: " + minLifetimeRcvd);
        }
        iceServerEnquirer.setIceServerList(iceServers);
        // A lifetime of 0 or less leaves no follow-up enquiry scheduled.
        if (minLifetimeRcvd > 0) {
            iceServerEnquirer.scheduleIceEnquiry(minLifetimeRcvd);
        }
     }

    /**
     * Observer for the state changes of the session
     */
    public abstract static class Observer {
        /**
         * Called on the executor thread when state changes
         * 
         * @param newState session state
         */
        public abstract void stateChanged(SessionState newState);
    }

    public SessionState getSessionState() {
        return sessionState;
    }

    void onConnectionSuccess() {
        log.info("Session connected {}", this);
        if (connectionCallback != null) {
            try {
                connectionCallback.onSuccess();
            } catch (RuntimeException e) {
                // swallow listener exceptions
                log.error("Connection listener caused runtime exception", e);
            }
        }
    }

    void onConnectionError(StatusCode code) {
        log.error("Session connection error code={}, {}", this);
        if (connectionCallback != null) {
            try {
                connectionCallback.onFailure(code);
            } catch (RuntimeException e) {
                // swallow listener exceptions
                log.error("Connection listener caused runtime exception", e);
            }
        }
    }

    /**
     * This is the entry point to all state changes to the session. Only this method can change the state and
     * call back to the listener or kick off triggers for various transitions.
     * 
     * @param newState new state to move to
     */
    void onSessionStateChange(SessionState newState) {
        log.info("Session state change {} -> {}", this, newState);
        // Repeating the current state is a no-op: no jobs are touched and the observer is not
        // called.
        if (sessionState.equals(newState)) {
            return;
        }
        // Ping, ACK and ICE jobs run only while CONNECTED, so they are stopped on every transition
        // away from it.
        if (sessionState == SessionState.CONNECTED) {
            // Stop the ping/pong job if we are changing state from CONNECTED
            pingPongScheduler.stop();
            periodicACKChecker.stop();
            iceServerEnquirer.stop();
        }

        if (newState == SessionState.CONNECTED) {
            // start the ping/pong job now that we are connected, set to current pintInterval
            pingPongScheduler.start();
            periodicACKChecker.start();
            // Every (re)connect triggers an immediate ICE enquiry; later ones are scheduled from
            // the lifetime in handleIceEnquiryResponse.
            iceServerEnquirer.scheduleIceEnquiry(0);
        } else if (newState == SessionState.RECONNECTING) {
            log.debug("Scheduling reconnect..");
            // Closing with the hibernate flag marks the close as self-initiated, so onClose does
            // not start a second reconnect. The state is set to RECONNECTING before the
            // ReConnectScheduler is created.
            closeWebSocket(true);
            sessionState = newState;
            new ReConnectScheduler(this, scheduler);
        }
        else if (newState == SessionState.RELOADING) {
            log.debug("Session reload..");
            // Notify the connection callback
            onConnectionSuccess();
            // go over the recreated subsessions and replay available messages
            if (!packages.isEmpty()) {
                Set<Map.Entry<String, Package>> packageSet = packages.entrySet();
                Collection<SubSession> subSessions;
                Package pkg;
                for (Map.Entry<String, Package> packageEntry : packageSet) {
                    pkg = packageEntry.getValue();
                    if (pkg != null) {
                        subSessions = getSubSessionsByPackage(pkg.getPackageType());
                        pkg.onRehydration(subSessions);
                    }
                }
            }
            //check the last un-handled incoming message, if there is any (it may have arrived before hibernation
            //was initiated), then parse the same.
            if (lastUnHandledInboundReq != null) {
                 // Replaying goes through the normal inbound path, so a request frame is stored
                 // again as the last unhandled request.
                 onWsData(lastUnHandledInboundReq);
            }
        }

        // Finally update the state
        sessionState = newState;

        if (observer != null) {
            try {
                // Call back to application on the same thread
                observer.stateChanged(newState);
            } catch (RuntimeException e) {
                log.error("Session listener cause runtime exception", e);
            }
        }
    }

    /**
     * Timeout callback from web-socket when there hasn't been any activity for a while
     */
    void onActivityTimeout() {
        // Timeouts outside CONNECTED are ignored; reconnect scheduling is driven from the
        // RECONNECTING transition.
        log.debug("WebSocket timeout...");
        // Close the web-socket and try to reconnect if we are in CONNECTED state only
        if (SessionState.CONNECTED == getSessionState()) {
            log.debug("Trying to reconnect...");
            onSessionStateChange(SessionState.RECONNECTING);
        }
    }

    /**
     * Event back to user while the hibernation is in progress
     * @return the hibernate parameters that needs to be passed in the register message
     */
    HibernateParams onHibernationRequest() {
        // Null is returned when no hibernation handler is set.
        HibernateParams params = null;
        if (hibernationHandler != null) {
            // Call back to application on the same thread
            params = hibernationHandler.onRequest();
            //Copying the user provided params
            hibernateParams = params;
        }
        return params;
    }

    /**
     * Callback to the user to notify the outcome of the hibernation request
     * @param code in case of failure
     * @param isServerInitiated is the session being hibernated by the server
     */
    void onHibernationResponse(StatusCode code, boolean isServerInitiated) {
        log.info("Session hibernation: {} code: {}", this, code);
        if (hibernationHandler != null) {
            // A server-initiated hibernation always reports through onRequestCompleted. Otherwise
            // a null code counts as success.
            if(isServerInitiated) {
                hibernationHandler.onRequestCompleted(code);
            } else if (code != null && !code.isSuccess()) {
                hibernationHandler.onFailure(code);
            } else {
                hibernationHandler.onSuccess();
            }
        }
    }

    /**
     * Pipeline callback from web-socket when it receives data
     * 
     * @param frame the received message
     */
    void onWsData(Frame frame) {
        log.info("RECEIVED: {} ", frame);

        Control control = frame.getControl();
        Integer sequence = control.getSequence();
        // Any inbound sequence becomes the ACK value put on the next outbound message.
        if (sequence != null) {
            setLastInboundSeq(sequence);
        }
        // An explicit ackSequence acknowledges outbound messages up to it. Without one, a pure ACK
        // frame acknowledges using its own sequence.
        if (control.getAckSequence() != null) {
            getUnACKedMsgQueue().ack(control.getAckSequence());
        } else {
          if (isAck(frame) && (sequence != null)) {
            getUnACKedMsgQueue().ack(sequence);
          }
        }
        // Only the most recent inbound request is kept; a newer request replaces an older
        // unhandled one.
        if (isRequest(frame)) {
            setLastUnHandledInboundReq(frame);
        }
        // Remember the last inbound message carrying a sequence, it still needs to be ACKed
        if (sequence != null) {
            setLastUnACKedInboundMsg(frame);
        }
        // A SHUTDOWN for the same sub session cancels the stored unhandled request, so a later
        // reload does not replay it.
        if (Action.SHUTDOWN.getValue().equals(frame.getHeaders().getAction()) && lastUnHandledInboundReq != null
                && lastUnHandledInboundReq.getControl().getSubSessionId().equals(control.getSubSessionId())) {
            // pop the last unhandled inbound request as it needs to be shutdown now
            setLastUnHandledInboundReq(null);
        }

        // Runtime exceptions from handlers are logged and swallowed so the single executor thread
        // keeps processing later frames.
        try {
            SubSession subSession = getSubSession(control.getSubSessionId());
            if (subSession != null) {
                if (subSession.isDisposed()) {
                    log.warn("Ignoring message for disposed sub session: {}", frame.getControl());
                } else {
                    subSession.onMessage(frame);
                }
            } else {
                // Frames with no package type are handled by the register package.
                String packageType = control.getPackageType() == null ? REGISTER : control
                        .getPackageType();
                Package wscPackage = getPackage(packageType);
                if (wscPackage != null) {
                    wscPackage.onMessage(frame);
                } else {
                    log.warn("Couldn't find package {} to handle the message", packageType);
                }
            }
        } catch (RuntimeException e) {
            // swallow runtime exception to protect WSC thread
            log.error("Runtime exception processing frame {}", frame.getControl(), e);
        }
    }

    public void hibernate(HibernateParams params) {
        Objects.requireNonNull(params);
        Objects.requireNonNull(deviceToken, "Device Token is missing. Set using withDeviceToken(..) during session creation");

        // Hibernation is refused with BUSY_EVERYWHERE while any non-disposed sub session exists.
        if (getActiveSubSessionCount() > 0) {
            log.warn("Cant hibernate as there are active session {}",this);
            if (hibernationHandler != null) {
                hibernationHandler.onFailure(StatusCode.BUSY_EVERYWHERE);
            }
        } else if (!isSessionClosed()) {
            // The params are kept because persistSessionData reads the time-to-live from them when
            // the session is closed as HIBERNATED.
            hibernateParams = params;
            ((RegisterPackage)getPackage(REGISTER)).hibernate(params);
        } else {
            log.warn("Cant hibernate as session is already in {} state", sessionState);
        }
    }

    public boolean isSessionClosed() {
        return sessionState == SessionState.HIBERNATED
                || sessionState == SessionState.CLOSED
                || sessionState == SessionState.FAILED;
    }

    /**
     * Close all pending subSessions and release other resources.
     */
    public void close() {
        close(SessionState.CLOSED);
    }

    void close(SessionState finalState) {
        log.info("Closing session {} finalState {}", this, finalState);
        // Closing is a no-op once the state is HIBERNATED, CLOSED or FAILED, so repeated close
        // calls are harmless.
        if(!isSessionClosed()) {
            boolean isHibernated = (finalState == SessionState.HIBERNATED);
            // The order matters. Session data is persisted, or cleaned, while the sequences and
            // cookies are still current; sub sessions are disposed; the socket is closed; the
            // observer sees the final state; only then does the executor stop accepting tasks.
            persistSessionData(isHibernated);
            clear();
            closeWebSocket(isHibernated);
            // Finally update the state
            onSessionStateChange(finalState);
            // Tasks already queued still run after shutdown, but new submissions are rejected.
            scheduler.shutdown();
        } else {
            log.warn("Session is already in one of the close states.");
        }
    }

    /**
     * Resend the given message
     * 
     * @param message
     */
    void reSendMessage(Frame message) {
        try {
            log.info("RESEND {}", message.getDebugMessage());
            // The message has already been updated previously, just send it again
            sendMessageOnWscSocket(message.toString());
        } catch (RuntimeException e) {
            // swallow runtime exception to protect WSC thread
            log.error("Error occurred while sending message {} ", e);
        }
    }

    /**
     * Reset the state and dispose all subSessions
     */
    void clear() {
        log.debug("Clearing session...");
        // dispose all subsessions, pending requests and calls
        for (SubSession subSession : getSubSessions()) {
            removeSubSession(subSession.getId());
        }
        // Reset all state variables
        lastOutboundSeq = 1;
        setLastUnHandledInboundReq(null);
        setLastUnACKedInboundMsg(null);
    }

    void persistSessionData(boolean isHibernated) {
        // Only a hibernating close keeps stored data; any other close deletes it for this session
        // id. hibernateParams must already be set through hibernate() or onHibernationRequest().
        if (isHibernated) {
            if(hibernatedState == null) {
                hibernatedState = new HibernatedState(sessionId);
            } else {
                hibernatedState.setSessionId(sessionId);
            }
            hibernatedState.setCookies(wscEndpoint.getCookies());
            hibernatedState.setUserId(userName);
            hibernatedState.setLastInboundSeq(lastInboundSeq);
            // The stored upper sequence later seeds both the unACKed queue and lastOutboundSeq on
            // resume, so new sequences continue above it.
            hibernatedState.setUnAckedUpperSeq(unACKedMsgQueue.getUpperSeq());
            hibernatedState.setTimeToLive(hibernateParams.getTimeToLive());
            androidUtils.persistSessionData(hibernatedState);
        } else {
            androidUtils.cleanSessionData(sessionId);
        }
    }

    private void initWebSocketAsync() {
        // Run the web-socket connect on the executor thread asynchronously
        scheduler.submit(new Callable<Void>() {

            @Override
            public Void call() throws IOException {
                try {
                    initWebSocket();
                } catch (IOException e) {
                    log.error("Error while opening WebSocket", e);
                    onConnectionError(StatusCode.WEBSOCKET_ERROR);
                    close(SessionState.FAILED);
                }
                return null;
            }
        });

    }

    /**
     * Open the web-socket
     * 
     * @throws IOException
     */
    void initWebSocket() throws IOException {
        wscEndpoint.connect();
    }

    /**
     * Close the web-socket
     */
    void closeWebSocket(final boolean isHibernated) {
        log.debug("Closing connection {}", sessionId);
        // When the executor has already been shut down, the close is skipped entirely. That is why
        // close() shuts the scheduler down only after closeWebSocket, so a close posted from
        // another thread still runs.
        if (!scheduler.isShutdown()) {
            // Executor-thread detection relies only on the thread name prefix that
            // LocalThreadFactory gives, e.g. "WSCExecutorThread-1". Renaming the prefix or the
            // factory naming breaks this check, and any other thread whose name starts with the
            // prefix is treated as the executor.
            if (isExecutorThread()) {
                wscEndpoint.close(isHibernated);
            } else {
                scheduler.execute(new Runnable() {

                    @Override
                    public void run() {
                        wscEndpoint.close(isHibernated);
                    }
                });
            }
        }
    }

    /**
     * @param jsonMessage message to send down the web-socket (on the executor thread)
     */
    void sendMessageOnWscSocket(final String jsonMessage) {
        // Socket writes happen directly on the executor thread; from any other thread they are
        // posted to the executor and run later, so the caller returns before the text is sent.
        if (isExecutorThread()) {
            wscEndpoint.send(jsonMessage);
        } else {
            scheduler.execute(new Runnable() {

                @Override
                public void run() {
                    wscEndpoint.send(jsonMessage);
                }
            });
        }
    }

    /**
     * Send a ping to server
     */
    void sendPing() {
        wscEndpoint.sendPing();
    }

    UnACKedMsgQueue getUnACKedMsgQueue() {
        return unACKedMsgQueue;
    }

    private void setLastInboundSeq(int lastInboundSeq) {
        this.lastInboundSeq = lastInboundSeq;
    }

    private void setLastUnACKedInboundMsg(Frame lastUnACKedInboundMsg) {
        this.lastUnACKedInboundMsg = lastUnACKedInboundMsg;
    }

    private void setLastUnHandledInboundReq(Frame lastUnHandledInboundReq) {
        this.lastUnHandledInboundReq = lastUnHandledInboundReq;
    }

    private int incAndGetOutboundSeq() {
        return ++lastOutboundSeq;
    }

    /**
     * Only Number values are honoured; any other type, or a missing property, falls back to the
     * default. The result is never below minValue, e.g. a configured 500 becomes 1000.
     */
    private int getInteger(String name, int minValue, int defaultValue) {
        Object prop = getProperty(name);
        int result = defaultValue;
        if (prop instanceof Number) {
            result = ((Number) prop).intValue();
        }
        return Math.max(minValue, result);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    private boolean isRequest(Frame frame) {
        return frame.getControl().getType() == Control.Type.REQUEST;
    }

    private boolean isAck(Frame frame) {
        return frame.getControl().getType() == Control.Type.ACKNOWLEDGEMENT;
    }

    private boolean isError(Frame frame) {
        return frame.getControl().getType() == Control.Type.ERROR;
    }

    private boolean isFinalResponse(Frame frame) {
        return Control.Type.RESPONSE.equals(frame.getControl().getType())
                && Control.MessageState.FINAL.equals(frame.getControl().getMessageState());
    }

    /**
     * Validate the current thread is executor thread
     * 
     * @return whether current thread is executor thread
     */
    private boolean isExecutorThread() {
        return Thread.currentThread().getName().startsWith(EXECUTOR_THREAD_PREFIX);
    }

    /**
     * The socket close is self-initiated, so no reconnect follows, and the executor keeps running.
     * The returned string is meant for Builder.withStateInfo. It is null if serialisation fails.
     */
    public String suspend() {
        wscEndpoint.close(true);
        onSessionStateChange(SessionState.SUSPENDED);
        String stateInfo = null;
        try {
            stateInfo = toJSON().toString();
        } catch (JSONException e) {
            // unable to produce a proper json string, log the error in logs.
            log.error("Error while getting JSON data from current session:", getSessionId());
        }
        return stateInfo;
    }

    /**
     * Builds WSCSession instances
     */
    public static class Builder {
        private final URI webSocketURI;
        private ConnectionCallback connectionCallback;
        private HttpContext httpContext;
        private Observer observer;
        private String sessionId;
        private String userName;
        private Map<String, ?> connectExtHeaders;
        private final Map<String, Object> properties = new HashMap<String, Object>();
        private final Map<String, Package> packages = new HashMap<String, Package>();
        private ServiceAuthHandler serviceAuthHandler;
        private IceServerConfig iceServerConfig;
        private HibernationHandler hibernationHandler;
        private String deviceToken;
        private Object androidContext;
        private String stateInfo;

        private Builder(URI webSocketURI) {
            this.webSocketURI = webSocketURI;
            // Add the default packages
            withPackage(new RegisterPackage());
        }

        public static Builder create(URI serverURI) {
            return new Builder(serverURI);
        }

        public Builder withConnectionCallback(ConnectionCallback value) {
            this.connectionCallback = value;
            return this;
        }

        public Builder withHttpContext(HttpContext value) {
            this.httpContext = value;
            return this;
        }

        public Builder withObserver(Observer value) {
            this.observer = value;
            return this;
        }

        public Builder withSessionId(String value) {
            this.sessionId = value;
            return this;
        }

        public Builder withUserName(String value) {
            this.userName = value;
            return this;
        }

        public Builder withExtHeaders(Map<String, ?> value) {
            this.connectExtHeaders = value;
            return this;
        }

        public Builder withProperty(String name, Object value) {
            properties.put(name, value);
            return this;
        }

        public Builder withPackage(Package value) {
            // Each package type may be registered once. Register is added by the constructor, so
            // adding another register package throws.
            if (packages.containsKey(value.getPackageType())) {
                throw new IllegalArgumentException("Package type " + value.getPackageType() + " already exists");
            }
            packages.put(value.getPackageType(), value);
            return this;
        }

        public Builder withServiceAuthHandler(ServiceAuthHandler handler) {
            this.serviceAuthHandler = handler;
            return this;
        }

        public Builder withIceServerConfig(IceServerConfig config) {
            this.iceServerConfig = config;
            return this;
        }

        public Builder withHibernationHandler(HibernationHandler handler) {
            this.hibernationHandler = handler;
            return this;
        }

        public Builder withContext(Object context) {
            this.androidContext = context;
            return this;
        }

        public Builder withDeviceToken(String token) {
            this.deviceToken = token;
            return this;
        }

        public Builder withStateInfo(String stateInfo) {
            this.stateInfo = stateInfo;
            return this;
        }


        /**
         * Builds and connects the WebSocket
         */
        public final WSCSession build() {
            return new WSCSession(this);
        }
    }

    /**
     * Callbacks from web-socket connection to the session
     */
    private final class WscEndpoint {

        private static final String PING = "ping";
        private static final String PONG = "pong";
        private final WebSocketFactory webSocketFactory;
        private final MyEndpoint endpoint = new MyEndpoint();
        private Session session;
        private long lastActiveTime = System.currentTimeMillis();
        private boolean selfInitiatedClose;

        public WscEndpoint(HttpContext httpContext, URI uri, int handshakeTimeout, Map<String, List<String>> cookies) {
            webSocketFactory = new WebSocketFactory(httpContext, uri, handshakeTimeout, cookies);
        }

        public void close (boolean hibernate) {
            log.warn("Closing websocket with hibernate: {}", hibernate);
            // selfInitiatedClose is set before closing so onClose treats the close as local and
            // does not reconnect or fail the session. Hibernation closes with GOING_AWAY.
            if (session != null && session.isOpen()) {
                try {
                    selfInitiatedClose = true;
                    if (hibernate) {
                        session.close(new CloseReason(CloseReason.CloseCodes.GOING_AWAY,"Session hibernated"));
                    } else {
                        session.close();
                    }
                } catch (IOException e) {
                    // ignore errors closing a broken web-socket
                    log.warn("Error closing web socket. Ignoring.", e);
                }
            }
        }

        public void send(String jsonMessage) {
            try {
                // A closed or missing socket throws IllegalStateException to the caller, for
                // example from sendMessage. I/O errors during the write are only logged.
                if (session == null || !session.isOpen()) {
                    log.warn("web-socket hasn't been initialized yet or not open.");
                    throw new IllegalStateException("Web-socket hasn't been initialized yet or not open anymore.");
                }
                session.getBasicRemote().sendText(jsonMessage);
            } catch (IOException e) {
                // Just log the error, the Session should automatically be closed after this and the
                // onClose method should be called
                log.error("Received an error when sending a message on web socket : {}", e);
            }
        }

        public void connect() throws IOException {
            try {
                log.info("Connecting to {}", webSocketFactory.getUri());
                webSocketFactory.connect(endpoint);
            } catch (DeploymentException e) {
                throw new IOException("Failed to deploy endpoint", e);
            }
        }

        /**
         * Pings are the raw text "ping"; the "pong" reply is consumed in JsonMessageHandler and
         * never parsed as a frame.
         */
        public void sendPing() {
            send(PING);
        }

        public long getLastActiveTime() {
            return lastActiveTime;
        }

        Map<String, List<String>> getCookies () {
            return webSocketFactory.getCookies();
        }

        /**
         * The inner Endpoint class
         */
        private final class MyEndpoint extends Endpoint {

            @Override
            public void onOpen(Session session, EndpointConfig config) {
                // Each open resets the close flag and starts registration on the new socket.
                WscEndpoint.this.session = session;
                lastActiveTime = System.currentTimeMillis();
                selfInitiatedClose = false;
                session.addMessageHandler(new JsonMessageHandler());
                RegisterPackage registerPackage = (RegisterPackage) getPackage(REGISTER);
                registerPackage.connect();
            }

            @Override
            public void onClose(Session session, CloseReason closeReason) {
                super.onClose(session, closeReason);
                log.info("WebSocket closed. Reason {}", closeReason);
                // Remote closes with CLOSED_ABNORMALLY, GOING_AWAY or NORMAL_CLOSURE reconnect
                // from CONNECTED and fail the first connect from NONE; in other states they are
                // ignored. Any other close code fails the session in every state.
                if (!selfInitiatedClose) {
                    // Closed by the remote side or because of an error
                    if (closeReason.getCloseCode().equals(CloseReason.CloseCodes.CLOSED_ABNORMALLY)
                            || closeReason.getCloseCode().equals(CloseReason.CloseCodes.GOING_AWAY)
                            || closeReason.getCloseCode().equals(CloseReason.CloseCodes.NORMAL_CLOSURE)) {
                        // We didn't close the socket, something went wrong up-stream when handling the
                        // messages
                        if (SessionState.CONNECTED == getSessionState()) {
                            log.debug("Trying to reconnect...");
                            onSessionStateChange(SessionState.RECONNECTING);
                        } else if (SessionState.NONE == getSessionState()) {
                            // This is the first connect attempt
                            onConnectionError(StatusCode.WEBSOCKET_ERROR);
                            WSCSession.this.close(SessionState.FAILED);
                        }
                    } else {
                        // Other reason, fail the session
                        WSCSession.this.close(SessionState.FAILED);
                    }
                }
            }

            @Override
            public void onError(Session session, Throwable thr) {
                super.onError(session, thr);
                // Eat the exception thrown, the Session should automatically be closed after this and the
                // onClose method should be called which will try to reconnect.
                log.warn("Received an error : {} , will try to reconnect...", thr);
            }
        }

        /**
         * Handles all JSON message received from the server
         */
        private final class JsonMessageHandler implements MessageHandler.Whole<String> {

            @Override
            public void onMessage(final String data) {
                // Every inbound text, including pong, refreshes the activity time used to detect a
                // dead connection.
                lastActiveTime = System.currentTimeMillis();
                if (!isExecutorThread()) {
                    // Frames are handled on the executor thread, like everything else in the session.
                    scheduler.execute(new Runnable() {
                        @Override
                        public void run() {
                            onMessage(data);
                        }
                    });
                    return;
                }
                try {
                    if (PONG.equals(data)) {
                        log.debug("Received pong from server.");
                    } else {
                        onWsData(new Frame(data));
                    }
                } catch (JSONException e) {
                    // One unparseable message fails the whole session.
                    log.error("Error occurred while parsing the incoming message {} ", e);
                    WSCSession.this.close(SessionState.FAILED);
                }
            }
        }
    }

    /**
     * Builds named threads for the scheduler
     */
    private final class LocalThreadFactory implements ThreadFactory {
        private final AtomicInteger counter = new AtomicInteger(0);

        @Override
        public Thread newThread(Runnable r) {
            // Names carry the prefix that isExecutorThread checks; the counter only keeps the
            // names distinct.
            Thread thread = new Thread(r);
            thread.setName(EXECUTOR_THREAD_PREFIX + "-" + counter.incrementAndGet());
            return thread;
        }
    }

    /**
     * Callback interface for connection status
     */
    public interface ConnectionCallback {
        /**
         * The session has successfully connected to the server
         */
        void onSuccess();

        /**
         * There was an error establishing the connection
         * @param code status code for the issue
         */
        void onFailure(StatusCode code);
    }
}
