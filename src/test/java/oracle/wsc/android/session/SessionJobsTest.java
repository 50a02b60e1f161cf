/*
 * Robolectric tests of WSCSession against a local stub signalling server. They cover connecting
 * and authenticating, reconnecting after a dropped socket, periodic acknowledgements, ICE server
 * enquiries, hibernation and resumption, suspend and rehydration, closing, and an
 * application-defined package. Sessions are made through builder() and connect(), which records
 * each one so stopServer() closes it. Each callback becomes a string in an Events log that the
 * test awaits. Stored session data is checked directly in the "wsc.preferences" shared
 * preferences, and the frames each user sent are read back from the server and filtered by action
 * in framesFrom().
 */
package oracle.wsc.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import oracle.wsc.android.Events;
import oracle.wsc.android.call.Call;
import oracle.wsc.android.call.CallPackage;
import oracle.wsc.android.constants.StatusCode;
import oracle.wsc.android.data.Action;
import oracle.wsc.android.data.Control;
import oracle.wsc.android.data.Frame;
import oracle.wsc.android.data.FrameFactory;
import oracle.wsc.android.messaging.MessagingMessage;
import oracle.wsc.android.messaging.MessagingPackage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.signalling.SignallingServer;

@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    private SignallingServer server;
    private final List<WSCSession> sessions = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // The TURN url, username, password and lifetime of 600 set here are what
        // iceServersFromServerAndReEnquiryOnRelayFailed reads back from the session.
        server = new SignallingServer(0).withIceServer("turn:127.0.0.1:3478", "test", "secret", 600);
        server.start();
    }

    @After
    public void stopServer() {
        for (WSCSession session : sessions) {
            session.close();
        }
        server.stop();
    }

    private WSCSession.Builder builder(String user, Events events) {
        // Both connection callbacks and session observer events go to the same log, so their
        // entries interleave in one order.
        return WSCSession.Builder.create(server.getUri()).withUserName(user)
                .withContext(RuntimeEnvironment.getApplication())
                .withConnectionCallback(events).withObserver(events);
    }

    private WSCSession connect(WSCSession.Builder builder, Events events) {
        // The session is recorded before the CONNECTED wait, so teardown closes it even if the
        // wait times out.
        WSCSession session = builder.build();
        sessions.add(session);
        events.await("state:CONNECTED");
        return session;
    }

    private static SharedPreferences preferences() {
        // This is the preferences file where the hibernation tests find the "wsc_sid" list and the
        // per-session id + "wsc_ttl" entries.
        return RuntimeEnvironment.getApplication().getSharedPreferences("wsc.preferences", Context.MODE_PRIVATE);
    }

    private List<Frame> framesFrom(String user, Action action) {
        List<Frame> frames = new ArrayList<>();
        for (Frame frame : server.framesFrom(user)) {
            // ACKNOWLEDGEMENT frames carry the same action as the frame they answer, so they are
            // dropped here. Counts of CONNECT, ICE_ENQUIRY or HIBERNATE frames then include only
            // the requests and replies themselves.
            if (action == Action.getAction(frame) && frame.getControl().getType() != Control.Type.ACKNOWLEDGEMENT) {
                frames.add(frame);
            }
        }
        return frames;
    }

    /** Records hibernation callbacks; onRequest answers with the given params. */
    private static HibernationHandler hibernation(final Events events, final HibernateParams answer) {
        // onRequest returns the fixed answer; hibernateAskedByServerRefusedWithNullParams passes
        // null to refuse a server's request.
        return new HibernationHandler() {
            @Override
            public HibernateParams onRequest() {
                events.add("hibernate:request");
                return answer;
            }

            @Override
            public void onSuccess() {
                events.add("hibernate:success");
            }

            @Override
            public void onFailure(StatusCode statusCode) {
                events.add("hibernate:failure:" + statusCode);
            }

            @Override
            public void onRequestCompleted(StatusCode statusCode) {
                events.add("hibernate:completed:" + statusCode);
            }
        };
    }

    private static MessagingPackage inbox(final Events events) {
        MessagingPackage messaging = new MessagingPackage();
        // Only incoming messages are logged, as "message:<content>"; responses to sent messages
        // are ignored.
        messaging.setObserver(new MessagingPackage.Observer() {
            @Override
            public void onNewMessage(MessagingMessage message, Map<String, ?> extHeaders) {
                events.add("message:" + message.getContent());
            }

            @Override
            public void onSuccessResponse(MessagingMessage response, Map<String, ?> extHeaders) {
            }

            @Override
            public void onErrorResponse(MessagingMessage response, StatusCode errorCode, String reason,
                    Map<String, ?> extHeaders) {
            }
        });
        return messaging;
    }

    @Test
    public void connectGivesSessionIdAndSendsHttpContextHeaders() {
        Events events = new Events();
        HttpContext httpContext = HttpContext.Builder.create().withHeader("X-App-Key", "demo").build();
        WSCSession session = connect(builder("alice", events).withHttpContext(httpContext), events);

        // The connection callback's "success" is logged before any state entry.
        assertEquals("success", events.list().get(0));
        assertNotNull(session.getSessionId());
        assertEquals(server.sessionIdOf("alice"), session.getSessionId());
        boolean sent = false;
        for (Map.Entry<String, List<String>> header : server.lastHandshakeHeaders().entrySet()) {
            // Header names are compared ignoring case, so the check does not depend on how the
            // handshake map spells them.
            sent |= header.getKey().equalsIgnoreCase("X-App-Key") && header.getValue().contains("demo");
        }
        assertTrue(server.lastHandshakeHeaders().toString(), sent);
        // The first CONNECT frame's payload carries a capability object whose family names the
        // platform.
        JSONObject capability = framesFrom("alice", Action.CONNECT).get(0).getJson()
                .optJSONObject("payload").optJSONObject("capability");
        assertEquals("Android", capability.optString("family"));
    }

    @Test
    public void connectErrors() {
        try {
            // The context is checked in build(), so nothing is connected before the exception.
            WSCSession.Builder.create(server.getUri()).withUserName("alice").build();
            fail("no context");
        } catch (IllegalArgumentException expected) {
            // the context is required
        }

        Events events = new Events();
        // Nothing listens on port 9, so the socket fails and the first entry logged is the
        // WebSocket error rather than a state change.
        WSCSession.Builder.create(URI.create("ws://127.0.0.1:9/none")).withUserName("alice")
                .withContext(RuntimeEnvironment.getApplication())
                .withConnectionCallback(events).withObserver(events).build();
        events.await("state:FAILED");
        assertEquals("failure:WEBSOCKET_ERROR", events.list().get(0));
    }

    @Test
    public void digestChallenge() {
        // From here on the server challenges alice and accepts only this password.
        server.withUser("alice", "secret");

        Events right = new Events();
        connect(builder("alice", right).withServiceAuthHandler(
                challenge -> challenge.setUsernamePassword("alice", "secret".toCharArray())), right);

        // Counting CONNECT frames now lets the next assertion count only the wrong-password
        // attempt.
        int connects = framesFrom("alice", Action.CONNECT).size();
        Events wrong = new Events();
        builder("alice", wrong).withServiceAuthHandler(
                challenge -> challenge.setUsernamePassword("alice", "guess".toCharArray())).build();
        wrong.await("state:FAILED");
        assertTrue(wrong.list().contains("failure:UNAUTHORIZED"));
        // the first connect, then three answered challenges
        assertEquals(connects + 4, framesFrom("alice", Action.CONNECT).size());

        Events none = new Events();
        // With no auth handler the challenge cannot be answered, and UNAUTHORIZED is the first
        // thing logged.
        builder("alice", none).build();
        none.await("state:FAILED");
        assertEquals("failure:UNAUTHORIZED", none.list().get(0));
    }

    @Test
    public void reconnectAfterCutKeepsSessionAndResendsBothWays() throws Exception {
        Events bob = new Events();
        final MessagingPackage bobMessaging = inbox(bob);
        connect(builder("bob", bob).withPackage(bobMessaging), bob);

        // A one-element array lets the anonymous Events below reach alice's package, which can
        // only be created after that Events exists because inbox() needs it.
        final MessagingPackage[] aliceMessaging = new MessagingPackage[1];
        final Events alice = new Events() {
            @Override
            public void stateChanged(SessionState newState) {
                super.stateChanged(newState);
                // Both sends happen inside the RECONNECTING callback, while alice's socket is
                // down.
                if (newState == SessionState.RECONNECTING) {
                    // the session queues this one, the server holds bob's
                    aliceMessaging[0].send("sent while away", "bob", null);
                    bobMessaging.send("held for alice", "alice", null);
                }
            }
        };
        aliceMessaging[0] = inbox(alice);
        WSCSession session = connect(builder("alice", alice).withPackage(aliceMessaging[0]), alice);
        String id = session.getSessionId();

        // The server drops alice's socket; the session should go to RECONNECTING on its own.
        server.cut("alice");
        alice.await("state:RECONNECTING");
        // The log already holds the first CONNECTED, so the wait looks for a CONNECTED entry later
        // than the RECONNECTING one.
        Events.waitFor(() -> alice.list().lastIndexOf("state:CONNECTED") > alice.list().indexOf("state:RECONNECTING"),
                20000, "reconnect");
        // Reconnecting resumes the same server session rather than making a new one.
        assertEquals(id, session.getSessionId());
        bob.await("message:sent while away");
        alice.await("message:held for alice");
    }

    @Test
    public void reconnectTimesOut() {
        Events events = new Events();
        // With a short reconnect time and interval, stopping the server makes the session give up
        // and reach FAILED.
        connect(builder("alice", events).withProperty(WSCSession.PROP_RECONNECT_TIME, 2000)
                .withProperty(WSCSession.PROP_RECONNECT_INTERVAL, 1000), events);
        server.stop();
        events.await("state:FAILED");
        // An index above 0 shows RECONNECTING was logged after the earlier connect entries and
        // before the failure.
        assertTrue(events.list().indexOf("state:RECONNECTING") > 0);
    }

    @Test
    public void periodicAckOfLastServerFrame() {
        Events events = new Events();
        WSCSession session = connect(builder("alice", events).withProperty(WSCSession.PROP_ACK_INTERVAL, 1000), events);
        // Waiting for the ICE servers makes sure the server's second frame has arrived before its
        // ACK is looked for.
        Events.waitFor(() -> !session.getSystemIceServers().isEmpty(), 20000, "ICE servers");
        // the connect response is the server's frame 1, the ICE enquiry response frame 2
        Events.waitFor(() -> {
            for (Frame frame : server.framesFrom("alice")) {
                if (frame.getControl().getType() == Control.Type.ACKNOWLEDGEMENT
                        && frame.getControl().getSequence() == 2) {
                    return true;
                }
            }
            return false;
        }, 20000, "ACK of frame 2");
    }

    @Test
    public void iceServersFromServerAndReEnquiryOnRelayFailed() {
        Events events = new Events();
        WSCSession session = connect(builder("alice", events), events);
        Events.waitFor(() -> !session.getSystemIceServers().isEmpty(), 20000, "ICE servers");
        // The session's first system ICE server mirrors the one the server was started with.
        IceServerConfig.IceServer ice = session.getSystemIceServers().get(0);
        assertEquals("turn:127.0.0.1:3478", ice.getUrl());
        assertEquals("test", ice.getUsername());
        assertEquals("secret", ice.getPassword());
        assertEquals(600, ice.getLifetime());

        // A relay failure makes alice's session send a second ICE enquiry.
        server.relayFailed("alice");
        Events.waitFor(() -> framesFrom("alice", Action.ICE_ENQUIRY).size() == 2, 20000, "second enquiry");

        // one chain of enquiries, one a lifetime (now 1 s), however many relayFailed came
        server.withIceServer("stun:127.0.0.1:3478", "", "", 1);
        // Two more relay failures arrive almost together and must not start extra enquiry chains.
        server.relayFailed("alice");
        server.relayFailed("alice");
        sleep(1500);
        int before = framesFrom("alice", Action.ICE_ENQUIRY).size();
        sleep(3000);
        // Over 3 s with a 1 s lifetime, a single chain allows about three enquiries, so more than
        // 4 would mean the relay failures started parallel chains.
        assertTrue(framesFrom("alice", Action.ICE_ENQUIRY).size() - before <= 4);
    }

    private static void sleep(long millis) {
        // An interruption becomes an AssertionError, so the test fails instead of carrying on
        // early.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void hibernateFromClient() {
        Events events = new Events();
        WSCSession session = connect(builder("alice", events).withDeviceToken("token-1")
                .withHibernationHandler(hibernation(events, null)), events);
        String id = session.getSessionId();

        session.hibernate(HibernateParams.of(60, TimeUnit.SECONDS));
        events.await("state:HIBERNATED");
        events.await("hibernate:success");
        // Hibernating stores the session id in the "wsc_sid" list and the 60-second time to live
        // under id + "wsc_ttl".
        assertTrue(preferences().getString("wsc_sid", "").contains(id));
        assertEquals(60, preferences().getInt(id + "wsc_ttl", 0));
        // The device token given to the Builder travels in the payload of alice's first CONNECT
        // frame.
        assertEquals("token-1", framesFrom("alice", Action.CONNECT).get(0).getPayload().getDeviceToken());
    }

    @Test
    public void hibernateRefusals() {
        Events events = new Events();
        CallPackage calls = new CallPackage();
        WSCSession session = connect(builder("alice", events).withDeviceToken("token-1").withPackage(calls)
                .withHibernationHandler(hibernation(events, null)), events);
        // An open call makes hibernate refuse at once. The failure is the last entry logged,
        // checked without waiting, and the session stays CONNECTED.
        calls.createCall("bob");
        session.hibernate(HibernateParams.of(60, TimeUnit.SECONDS));
        assertEquals("hibernate:failure:BUSY_EVERYWHERE", events.list().get(events.list().size() - 1));
        assertEquals(SessionState.CONNECTED, session.getSessionState());

        Events noToken = new Events();
        WSCSession other = connect(builder("bob", noToken), noToken);
        try {
            // bob's session has no device token, so hibernate throws instead of sending a request.
            other.hibernate(HibernateParams.of(60, TimeUnit.SECONDS));
            fail("no device token");
        } catch (NullPointerException expected) {
            // a device token is required
        }
    }

    @Test
    public void hibernateAskedByServer() {
        Events events = new Events();
        WSCSession session = connect(builder("alice", events).withDeviceToken("token-1")
                .withHibernationHandler(hibernation(events, HibernateParams.of(2, TimeUnit.MINUTES))), events);
        // The server asks for 300 seconds, but the handler answers 2 minutes.
        server.hibernate("alice", 300);
        events.await("state:HIBERNATED");
        // onRequest runs before completion, and a status of null marks a completion that went
        // through.
        assertTrue(events.list().indexOf("hibernate:request") < events.list().indexOf("hibernate:completed:null"));
        // The stored time to live is 120, the handler's answer, not the server's 300.
        assertEquals(120, preferences().getInt(session.getSessionId() + "wsc_ttl", 0));
    }

    @Test
    public void hibernateAskedByServerRefusedWithNullParams() {
        Events events = new Events();
        WSCSession session = connect(builder("alice", events).withDeviceToken("token-1")
                .withHibernationHandler(hibernation(events, null)), events);
        server.hibernate("alice", 300);
        // A null answer refuses the server's request; completion is logged as FORBIDDEN.
        events.await("hibernate:completed:FORBIDDEN");
        Events.waitFor(() -> framesFrom("alice", Action.HIBERNATE).size() == 1, 20000, "reply");
        Frame reply = framesFrom("alice", Action.HIBERNATE).get(0);
        // The refusal goes back to the server as an ERROR frame with code 403, and the session
        // stays CONNECTED.
        assertEquals(Control.Type.ERROR, reply.getControl().getType());
        assertEquals(403, (int) reply.getHeaders().getErrorCode());
        assertEquals(SessionState.CONNECTED, session.getSessionState());
    }

    /** Connects alice with a device token and hibernates her session; returns its id. */
    private String hibernatedSession(int ttlSeconds) {
        Events events = new Events();
        // No hibernation handler is needed because the client starts the hibernation itself.
        WSCSession session = connect(builder("alice", events).withDeviceToken("token-1"), events);
        session.hibernate(HibernateParams.of(ttlSeconds, TimeUnit.SECONDS));
        events.await("state:HIBERNATED");
        return session.getSessionId();
    }

    @Test
    public void resumeHibernatedSession() {
        String id = hibernatedSession(60);
        // The HIBERNATE frame's sequence is kept so the resumed session's frame numbering can be
        // compared with it.
        int hibernateSequence = framesFrom("alice", Action.HIBERNATE).get(0).getControl().getSequence();

        Events resumed = new Events();
        // Connecting with the stored id resumes the hibernated session and keeps its id.
        WSCSession again = connect(builder("alice", resumed).withSessionId(id), resumed);
        assertEquals(id, again.getSessionId());
        List<Frame> connects = framesFrom("alice", Action.CONNECT);
        // The resuming CONNECT carries the connect cslr header.
        assertNotNull(connects.get(connects.size() - 1).getHeaders().getConnectCslr());
        Events.waitFor(() -> framesFrom("alice", Action.ICE_ENQUIRY).size() == 2, 20000, "enquiry");
        // The resumed session's second ICE enquiry has a sequence above the HIBERNATE frame's, so
        // numbering carries on across hibernation.
        assertTrue(framesFrom("alice", Action.ICE_ENQUIRY).get(1).getControl().getSequence() > hibernateSequence);
        assertTrue(server.lastHandshakeHeaders().toString().contains("wsc-server="));
    }

    @Test
    public void resumeByOtherUserOrAfterTtlGivesNewSession() throws Exception {
        // A 1-second time to live lets the expiry case run with a short sleep.
        String id = hibernatedSession(1);
        Events other = new Events();
        // Another user presenting alice's id gets a new session.
        assertNotEquals(id, connect(builder("bob", other).withSessionId(id), other).getSessionId());

        Thread.sleep(1500);
        Events late = new Events();
        // After 1.5 s the 1-second time to live has passed, so even alice gets a new session.
        assertNotEquals(id, connect(builder("alice", late).withSessionId(id), late).getSessionId());
    }

    @Test
    public void suspendAndRehydrate() {
        Events first = new Events();
        // a call package that the rehydrating Builder doesn't have
        WSCSession session = connect(builder("alice", first).withPackage(inbox(first))
                .withPackage(new CallPackage()), first);
        String id = session.getSessionId();
        // suspend returns a state string and leaves the session SUSPENDED; that string is what
        // withStateInfo takes to rehydrate.
        String state = session.suspend();
        assertEquals(SessionState.SUSPENDED, session.getSessionState());

        Events reloaded = new Events();
        WSCSession again = connect(builder("alice", reloaded).withPackage(inbox(reloaded)).withStateInfo(state),
                reloaded);
        // Rehydrating shows RELOADING as the second log entry, right after the connection
        // callback's "success".
        assertEquals("state:RELOADING", reloaded.list().get(1));
        assertEquals(id, again.getSessionId());

        // the Builder's other packages still get their frames
        Events bob = new Events();
        MessagingPackage bobMessaging = new MessagingPackage();
        // A fresh messaging session for bob sends to alice after the rehydration.
        connect(builder("bob", bob).withPackage(bobMessaging), bob);
        bobMessaging.send("after", "alice", null);
        reloaded.await("message:after");
    }

    @Test
    public void closeDisposesAndRemovesStoredData() {
        String id = hibernatedSession(60);
        // a second hibernation round sends the cookie that the server set first
        Events resumed = new Events();
        WSCSession once = connect(builder("alice", resumed).withSessionId(id).withDeviceToken("token-1"), resumed);
        // The first resume's handshake carries the cookie the server set during the first
        // hibernation.
        String cookie = server.lastHandshakeHeaders().get("Cookie").toString();
        once.hibernate(HibernateParams.of(60, TimeUnit.SECONDS));
        resumed.await("state:HIBERNATED");

        Events twice = new Events();
        CallPackage calls = new CallPackage();
        WSCSession again = connect(builder("alice", twice).withSessionId(id).withPackage(calls), twice);
        // The second resume sends the same cookie again.
        assertEquals(cookie, server.lastHandshakeHeaders().get("Cookie").toString());
        Call call = calls.createCall("bob");
        // Closing disposes the open call's sub session and removes both the "wsc_sid" list and the
        // id's "wsc_ttl" entry.
        again.close();
        assertEquals(SessionState.CLOSED, again.getSessionState());
        assertTrue(((SubSession) call).isDisposed());
        assertNull(preferences().getString("wsc_sid", null));
        assertFalse(preferences().contains(id + "wsc_ttl"));
    }

    /** A package of the application's own, with sub sessions by id. */
    private static final class EchoPackage extends Package {
        final Events events;

        EchoPackage(Events events) {
            super("echo");
            this.events = events;
        }

        @Override
        protected void onMessage(final Frame frame) {
            events.add("package:" + Action.getAction(frame));
            putSubSession(new SubSession(this, frame.getControl().getSubSessionId()) {
                @Override
                protected void onMessage(Frame inSubSession) {
                    events.add("subsession:" + Action.getAction(inSubSession));
                }

                @Override
                protected void onRehydration(JSONObject json) {
                }

                @Override
                protected JSONObject toJSON() {
                    return null;
                }

                @Override
                protected void handleRelayFailed() {
                }

                @Override
                protected void dispose() {
                }
            });
        }

        @Override
        protected void onRehydration(Collection<SubSession> subSessions) {
        }

        @Override
        protected JSONObject toJSON() {
            return new JSONObject();
        }
    }

    @Test
    public void ownPackageGetsItsFramesAndSubSessions() {
        Events bob = new Events();
        connect(builder("bob", bob).withPackage(new EchoPackage(bob)), bob);
        Events alice = new Events();
        EchoPackage echo = new EchoPackage(alice);
        WSCSession session = connect(builder("alice", alice).withPackage(echo), alice);

        // A START request for the "echo" package, targeted at bob, reaches bob's EchoPackage,
        // which creates a sub session for it.
        Frame request = FrameFactory.createFrame(Control.Type.REQUEST, Action.START.getValue(), "echo", null, "e-1", "c-1");
        request.getHeaders().setTarget("bob");
        session.sendMessage(request);
        bob.await("package:start");
        // This MESSAGE shares "e-1" with the START request, so bob's session routes it to the sub
        // session rather than to the package.
        session.sendMessage(FrameFactory.createFrame(Control.Type.MESSAGE, Action.NOTIFY.getValue(), "echo", null, "e-1", null));
        bob.await("subsession:notify");

        try {
            // The Builder rejects a second register package in withPackage itself, before build.
            builder("carol", new Events()).withPackage(new RegisterPackage());
            fail("second register package");
        } catch (IllegalArgumentException expected) {
            // one package a type
        }
    }
}
