/*
 * Stand-in for the signalling server the SDK talks to: a small working WebSocket server on Tyrus,
 * run in the same JVM by the tests and the example. It reads and writes frames with the SDK's own
 * oracle.wsc.android.data classes.
 *
 * What it does: sessions with ids, sequence numbers and acknowledgements; digest authentication
 * when users are given; reconnect and resume with resend of unacknowledged frames; hibernation
 * kept for its ttl; ICE servers on enquiry; routing of call, messaging and other package requests
 * to the target user's session, with every later frame of that sub session going to the other
 * party; a SHUTDOWN from the caller of a START that had no final answer ends that START with 487.
 * Tests and the example drive the server's own decisions: hibernate, relayFailed, cut.
 */
package stubs.signalling;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.HandshakeResponse;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

import oracle.wsc.android.constants.StatusCode;
import oracle.wsc.android.data.Action;
import oracle.wsc.android.data.Control;
import oracle.wsc.android.data.Frame;
import oracle.wsc.android.data.FrameFactory;
import oracle.wsc.android.data.Headers;

import org.glassfish.tyrus.server.TyrusServerContainer;
import org.glassfish.tyrus.spi.ServerContainerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SignallingServer {
    private static final Logger log = LoggerFactory.getLogger(SignallingServer.class);

    public static final String SUBPROTOCOL = "webrtc.oracle.com";
    private static final String PATH = "/signalling";
    private static final String REGISTER = "register";
    private static final String REALM = "wsc-stand-in";
    /** How long a session whose socket broke can be resumed. */
    private static final long RECONNECT_WINDOW_MS = 60000;

    private final int requestedPort;
    private final Map<String, String> passwords = new HashMap<>();
    private final List<JSONObject> iceServers = new ArrayList<>();
    private final Map<String, ServerSession> sessions = new HashMap<>();
    private final Map<String, ServerSession> byUser = new HashMap<>();
    /** Sub session id to the two sessions it joins. */
    private final Map<String, ServerSession[]> routes = new HashMap<>();
    /** Sub session id to the first START request routed for it, until a final answer passes. */
    private final Map<String, Frame> unansweredStarts = new HashMap<>();
    private final Map<String, List<Frame>> received = new HashMap<>();
    private volatile Map<String, List<String>> lastHandshakeHeaders = Collections.emptyMap();
    private TyrusServerContainer container;

    /** @param port the port to listen on, 0 for any free port */
    public SignallingServer(int port) {
        this.requestedPort = port;
    }

    /** Connects must then authenticate with MD5 digest; unknown users are refused. */
    public synchronized SignallingServer withUser(String user, String password) {
        passwords.put(user, password);
        return this;
    }

    public synchronized SignallingServer withIceServer(String url, String username, String credential, long lifetime) {
        JSONObject server = new JSONObject();
        try {
            server.put("urls", new JSONArray().put(url));
            server.put("username", username);
            server.put("credential", credential);
            server.put("lifetime", lifetime);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        iceServers.add(server);
        return this;
    }

    public void start() throws IOException, DeploymentException {
        container = (TyrusServerContainer) ServerContainerFactory.createServerContainer(new HashMap<String, Object>());
        container.addEndpoint(ServerEndpointConfig.Builder.create(Connection.class, PATH)
                .subprotocols(Collections.singletonList(SUBPROTOCOL))
                .configurator(new Configurator())
                .build());
        container.start("/", requestedPort);
        log.info("Signalling stand-in listening on {}", getUri());
    }

    public void stop() {
        if (container != null) {
            container.stop();
            container = null;
        }
    }

    public int getPort() {
        return container.getPort();
    }

    public URI getUri() {
        return URI.create("ws://127.0.0.1:" + getPort() + PATH);
    }

    /** Frames received from a user's sessions, in order. */
    public synchronized List<Frame> framesFrom(String user) {
        List<Frame> frames = received.get(user);
        return frames == null ? new ArrayList<Frame>() : new ArrayList<>(frames);
    }

    /** Request headers of the latest WebSocket handshake, by name in any case. */
    public Map<String, List<String>> lastHandshakeHeaders() {
        return lastHandshakeHeaders;
    }

    /** The id of the user's current session, or null. */
    public synchronized String sessionIdOf(String user) {
        ServerSession s = live(byUser.get(user));
        return s == null ? null : s.id;
    }

    /** Asks the user's session to hibernate for ttl seconds. */
    public synchronized void hibernate(String user, int ttl) {
        ServerSession s = live(byUser.get(user));
        Frame frame = FrameFactory.createFrame(Control.Type.REQUEST, Action.HIBERNATE.getValue(), REGISTER, s.id,
                "s-register-" + s.id, "h" + (s.sequence + 1));
        frame.getHeaders().setHibernateTTL(ttl);
        send(s, frame);
    }

    /** Tells the user's session that a relay failed. */
    public synchronized void relayFailed(String user) {
        ServerSession s = live(byUser.get(user));
        send(s, FrameFactory.createFrame(Control.Type.MESSAGE, Action.RELAY_FAILED.getValue(), REGISTER, s.id,
                null, null));
    }

    /**
     * Closes the user's socket with code 1006 (closed abnormally), which is what a client sees when
     * the network breaks; the session stays for a reconnect.
     */
    public void cut(String user) throws IOException {
        Session socket;
        synchronized (this) {
            socket = byUser.get(user).socket;
        }
        socket.close(new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY, "cut"));
    }

    // ------------------------------------------------------------------ frames

    private synchronized void onText(Session socket, String text) {
        if ("ping".equals(text)) {
            socket.getAsyncRemote().sendText("pong");
            return;
        }
        Frame frame;
        try {
            frame = new Frame(text);
        } catch (JSONException e) {
            log.warn("Not a frame: {}", text);
            return;
        }
        Control control = frame.getControl();
        boolean connect = REGISTER.equals(control.getPackageType())
                && Action.CONNECT.getValue().equals(frame.getHeaders().getAction())
                && control.getType() == Control.Type.REQUEST;
        if (connect) {
            onConnect(socket, frame);
            return;
        }
        ServerSession s = live(sessions.get(control.getSessionId()));
        if (s == null) {
            log.warn("Frame for no live session: {}", text);
            return;
        }
        record(s.user, frame);
        if (control.getType() == Control.Type.ACKNOWLEDGEMENT) {
            s.ack(control.getSequence());
            return;
        }
        if (control.getSequence() != null) {
            s.lastReceived = Math.max(s.lastReceived, control.getSequence());
        }
        if (control.getAckSequence() != null) {
            s.ack(control.getAckSequence());
        }
        if (REGISTER.equals(control.getPackageType())) {
            onRegister(s, frame);
        } else {
            route(s, frame);
        }
    }

    private void onConnect(Session socket, Frame frame) {
        Headers headers = frame.getHeaders();
        String user = headers.getInitiator();
        record(user, frame);
        ServerSession s = live(sessions.get(frame.getControl().getSessionId()));
        boolean resume = s != null && s.user.equals(user);
        if (!resume && !passwords.isEmpty() && !authorized(headers.getAuthorization())) {
            Frame challenge = FrameFactory.createFrame(frame, Control.Type.ERROR);
            challenge.getHeaders().setErrorCode(StatusCode.UNAUTHORIZED.getCode());
            Map<String, String> authenticate = new LinkedHashMap<>();
            authenticate.put("realm", REALM);
            authenticate.put("algorithm", "MD5");
            authenticate.put("charset", "UTF-8");
            challenge.getHeaders().setAuthenticate(authenticate);
            write(socket, challenge);
            return;
        }
        if (!resume) {
            s = new ServerSession(UUID.randomUUID().toString(), user);
            sessions.put(s.id, s);
        }
        if (frame.getControl().getSequence() != null) {
            s.lastReceived = Math.max(s.lastReceived, frame.getControl().getSequence());
        }
        s.socket = socket;
        s.expiresAt = Long.MAX_VALUE;
        byUser.put(user, s);
        socket.getUserProperties().put("session", s);

        Frame response = FrameFactory.createFrame(frame, Control.Type.RESPONSE);
        response.getControl().setMessageState(Control.MessageState.FINAL);
        response.getControl().setSubSessionId(UUID.randomUUID().toString());
        response.getHeaders().setResponseCode(StatusCode.OK.getCode());
        response.getHeaders().setInitiator(user);
        Integer cslr = headers.getConnectCslr();
        if (resume) {
            response.getHeaders().setConnectSslr(s.lastReceived);
            s.ack(cslr == null ? 0 : cslr);
        }
        send(s, response);
        if (resume) {
            for (Frame held : new ArrayList<>(s.unacked)) {
                write(socket, held);
            }
        }
    }

    private void onRegister(ServerSession s, Frame frame) {
        Action action = Action.getAction(frame);
        Control.Type type = frame.getControl().getType();
        if (action == Action.ICE_ENQUIRY && type == Control.Type.REQUEST) {
            Frame response = reply(frame, StatusCode.OK);
            try {
                response.getJson().getJSONObject("payload").put("iceServers", new JSONArray(iceServers));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            send(s, response);
        } else if (action == Action.HIBERNATE && type == Control.Type.REQUEST) {
            Frame response = reply(frame, StatusCode.OK);
            response.getHeaders().setHibernateTTL(frame.getHeaders().getHibernateTTL());
            send(s, response);
            s.hibernatedFor(frame.getHeaders().getHibernateTTL());
        } else if (action == Action.HIBERNATE && type == Control.Type.RESPONSE) {
            s.hibernatedFor(frame.getHeaders().getHibernateTTL());
        }
    }

    private void route(ServerSession from, Frame frame) {
        Control control = frame.getControl();
        String subSessionId = control.getSubSessionId();
        ServerSession[] pair = routes.get(subSessionId);
        if (control.getType() == Control.Type.REQUEST && Action.getAction(frame) == Action.PRACK) {
            send(from, reply(frame, StatusCode.OK));
            return;
        }
        if (pair == null && control.getType() == Control.Type.REQUEST) {
            ServerSession to = live(byUser.get(frame.getHeaders().getTarget()));
            if (to == null) {
                Frame error = FrameFactory.createFrame(frame, Control.Type.ERROR);
                error.getHeaders().setErrorCode(StatusCode.RESOURCE_UNAVAILABLE.getCode());
                error.getHeaders().setReason("User " + frame.getHeaders().getTarget() + " is not connected");
                send(from, error);
                return;
            }
            pair = new ServerSession[] {from, to};
            routes.put(subSessionId, pair);
            if (Action.getAction(frame) == Action.START) {
                unansweredStarts.put(subSessionId, frame);
            }
        }
        if (pair == null) {
            log.warn("Frame for no known sub session: {}", frame);
            return;
        }
        ServerSession to = pair[0].id.equals(from.id) ? pair[1] : pair[0];
        Frame forward;
        try {
            forward = new Frame(frame.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        forward.getJson().optJSONObject(Control.KEY).remove("ack_sequence");
        Headers headers = forward.getHeaders();
        if (control.getType() == Control.Type.RESPONSE && headers.getResponseCode() == null) {
            headers.setResponseCode(control.getMessageState() == Control.MessageState.SUBSEQUENT
                    ? StatusCode.RINGING.getCode() : StatusCode.OK.getCode());
        }
        if (live(to) != null) {
            send(to, forward);
        }
        Action action = Action.getAction(frame);
        if (action == Action.START && (control.getType() == Control.Type.ERROR || control.getType() == Control.Type.RESPONSE
                && control.getMessageState() != Control.MessageState.SUBSEQUENT)) {
            unansweredStarts.remove(subSessionId);
        } else if (action == Action.SHUTDOWN && from.id.equals(pair[0].id) && unansweredStarts.containsKey(subSessionId)) {
            Frame terminated = FrameFactory.createFrame(unansweredStarts.remove(subSessionId), Control.Type.ERROR);
            terminated.getHeaders().setErrorCode(StatusCode.REQUEST_TERMINATED.getCode());
            send(from, terminated);
        }
    }

    private Frame reply(Frame request, StatusCode code) {
        Frame response = FrameFactory.createFrame(request, Control.Type.RESPONSE);
        response.getControl().setMessageState(Control.MessageState.FINAL);
        response.getHeaders().setResponseCode(code.getCode());
        return response;
    }

    /** Numbers the frame for the session and sends it, or holds it until the session is back. */
    private void send(ServerSession s, Frame frame) {
        Control control = frame.getControl();
        control.setSessionId(s.id);
        control.setSequence(++s.sequence);
        control.setAckSequence(s.lastReceived);
        if (!REGISTER.equals(control.getPackageType())) {
            s.unacked.add(frame);
        }
        if (s.socket != null && s.socket.isOpen()) {
            write(s.socket, frame);
        }
    }

    private void write(Session socket, Frame frame) {
        try {
            socket.getBasicRemote().sendText(frame.toString());
        } catch (IOException | IllegalStateException e) {
            log.warn("Could not send, the frame is held: {}", e.toString());
        }
    }

    private synchronized void onClose(Session socket, CloseReason reason) {
        ServerSession s = (ServerSession) socket.getUserProperties().get("session");
        if (s == null || s.socket != socket) {
            return;
        }
        s.socket = null;
        if (reason.getCloseCode() == CloseReason.CloseCodes.NORMAL_CLOSURE) {
            s.expiresAt = 0;
        } else if (s.expiresAt == Long.MAX_VALUE) {
            s.expiresAt = System.currentTimeMillis() + RECONNECT_WINDOW_MS;
        }
    }

    private ServerSession live(ServerSession s) {
        if (s != null && s.expiresAt < System.currentTimeMillis()) {
            sessions.remove(s.id);
            return null;
        }
        return s;
    }

    private boolean authorized(Map<String, String> authorization) {
        String user = authorization.get("username");
        String password = user == null ? null : passwords.get(user);
        return password != null && md5Hex(user + ":" + REALM + ":" + password).equals(authorization.get("ha1"));
    }

    private void record(String user, Frame frame) {
        received.computeIfAbsent(user, k -> new ArrayList<>()).add(frame);
    }

    private static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class ServerSession {
        final String id;
        final String user;
        final List<Frame> unacked = new ArrayList<>();
        int sequence;
        int lastReceived;
        long expiresAt = Long.MAX_VALUE;
        Session socket;

        ServerSession(String id, String user) {
            this.id = id;
            this.user = user;
        }

        void ack(int upTo) {
            for (Iterator<Frame> it = unacked.iterator(); it.hasNext();) {
                if (it.next().getControl().getSequence() <= upTo) {
                    it.remove();
                }
            }
        }

        void hibernatedFor(int ttl) {
            expiresAt = System.currentTimeMillis() + ttl * 1000L;
        }
    }

    // ------------------------------------------------------------------ WebSocket

    /** Hands each connection to this server and sets a cookie when the client has none. */
    private final class Configurator extends ServerEndpointConfig.Configurator {
        @Override
        public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response) {
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            headers.putAll(request.getHeaders());
            lastHandshakeHeaders = headers;
            if (!String.valueOf(request.getHeaders().get("Cookie")).contains("wsc-server=")) {
                response.getHeaders().put("Set-Cookie",
                        Collections.singletonList("wsc-server=" + UUID.randomUUID() + "; Path=/"));
            }
        }

        @Override
        public <T> T getEndpointInstance(Class<T> endpointClass) {
            return endpointClass.cast(new Connection(SignallingServer.this));
        }
    }

    /** One WebSocket connection. */
    public static final class Connection extends Endpoint {
        private final SignallingServer server;

        Connection(SignallingServer server) {
            this.server = server;
        }

        @Override
        public void onOpen(final Session socket, EndpointConfig config) {
            socket.addMessageHandler(new MessageHandler.Whole<String>() {
                @Override
                public void onMessage(String text) {
                    server.onText(socket, text);
                }
            });
        }

        @Override
        public void onClose(Session socket, CloseReason reason) {
            server.onClose(socket, reason);
        }
    }
}
