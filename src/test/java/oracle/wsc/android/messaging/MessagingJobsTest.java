/*
 * Robolectric tests for messaging between two sessions, alice and bob, run against a local stub
 * signalling server. They cover delivery, accept, reject and error responses. start() connects
 * both users and waits for each to reach CONNECTED and receive its ICE servers. alice always has a
 * recording observer, but bob gets his inside each test, so the last test can see what bob's
 * session does before it has one. Each callback is logged as a string in an Events object that
 * tests await, and the newest incoming message is kept in fields that the test thread reads back.
 */
package oracle.wsc.android.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.wsc.android.Events;
import oracle.wsc.android.constants.StatusCode;
import oracle.wsc.android.data.Control;
import oracle.wsc.android.data.Frame;
import oracle.wsc.android.session.WSCSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.signalling.SignallingServer;

@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest {
    private SignallingServer server;
    private final List<WSCSession> sessions = new ArrayList<>();
    private final Events aliceEvents = new Events();
    private final Events bobEvents = new Events();
    private final MessagingPackage alice = new MessagingPackage();
    private final MessagingPackage bob = new MessagingPackage();
    /**
     * volatile because the observer writes this on the session's callback thread while the test
     * thread reads it after awaiting the log entry.
     */
    private volatile MessagingMessage arrived;
    private volatile Map<String, ?> arrivedHeaders;

    /** Records the callbacks; new messages are kept for the test to answer. */
    private MessagingPackage.Observer recorder(final Events events) {
        // Log formats are "new:<content>", "success:<messageId>" and
        // "error:<messageId>:<code>:<reason>". Tests await these exact strings, so a format change
        // must be made in the assertions too.
        return new MessagingPackage.Observer() {
            @Override
            public void onNewMessage(MessagingMessage message, Map<String, ?> extHeaders) {
                arrived = message;
                arrivedHeaders = extHeaders;
                events.add("new:" + message.getContent());
            }

            @Override
            public void onSuccessResponse(MessagingMessage response, Map<String, ?> extHeaders) {
                events.add("success:" + response.getMessageId());
            }

            @Override
            public void onErrorResponse(MessagingMessage response, StatusCode errorCode, String reason,
                    Map<String, ?> extHeaders) {
                events.add("error:" + response.getMessageId() + ":" + errorCode + ":" + reason);
            }
        };
    }

    private void connect(String user, MessagingPackage messaging, Events events) {
        // The acknowledgement interval set here is what lets bob's session send the ACK that
        // withoutObserverFramesAreOnlyLogged waits for.
        WSCSession session = WSCSession.Builder.create(server.getUri()).withUserName(user)
                .withContext(RuntimeEnvironment.getApplication()).withPackage(messaging)
                .withProperty(WSCSession.PROP_ACK_INTERVAL, 1000)
                .withConnectionCallback(events).withObserver(events).build();
        // The session is recorded before the wait, so stop() still closes it if the CONNECTED wait
        // fails.
        sessions.add(session);
        events.await("state:CONNECTED");
        // the ICE enquiry is answered: later frames to the session are the messages
        Events.waitFor(() -> !session.getSystemIceServers().isEmpty(), 20000, "ICE servers");
    }

    @Before
    public void start() throws Exception {
        server = new SignallingServer(0).withIceServer("stun:127.0.0.1:3478", "", "", 0);
        server.start();
        // Only alice's observer is set here; each test that needs bob's sets it itself.
        alice.setObserver(recorder(aliceEvents));
        connect("alice", alice, aliceEvents);
        connect("bob", bob, bobEvents);
    }

    @After
    public void stop() {
        // Every session the helper opened is closed before the server goes away.
        for (WSCSession session : sessions) {
            session.close();
        }
        server.stop();
    }

    @Test
    public void sendAndAccept() {
        bob.setObserver(recorder(bobEvents));
        String id = alice.send("hello", "bob", Collections.singletonMap("x-topic", "greeting"));
        assertNotNull(alice.getMessage(id));
        bobEvents.await("new:hello");
        // The id, initiator, target and extension headers all travel unchanged from alice's send
        // to bob's observer.
        assertEquals(id, arrived.getMessageId());
        assertEquals("alice", arrived.getInitiator());
        assertEquals("bob", arrived.getTarget());
        assertEquals("greeting", arrivedHeaders.get("x-topic"));
        assertNotNull(bob.getMessage(id));

        // Accepting drops the message from bob's store at once, before alice has even received the
        // success response.
        bob.accept(arrived, null);
        assertNull(bob.getMessage(id));
        aliceEvents.await("success:" + id);
        assertNull(alice.getMessage(id));
    }

    @Test
    public void sendAndReject() {
        bob.setObserver(recorder(bobEvents));
        String id = alice.send("hello", "bob", null);
        bobEvents.await("new:hello");
        // The status code and reason given to reject reach alice's onErrorResponse, which logs
        // them as "DECLINED:no".
        bob.reject(arrived, StatusCode.DECLINED, "no", null);
        aliceEvents.await("error:" + id + ":DECLINED:no");
    }

    @Test
    public void targetNotConnected() {
        // carol never connected, so the server itself answers with RESOURCE_UNAVAILABLE and a
        // reason naming the user.
        String id = alice.send("hello", "carol", null);
        aliceEvents.await("error:" + id + ":RESOURCE_UNAVAILABLE:User carol is not connected");
    }

    @Test
    public void withoutObserverFramesAreOnlyLogged() {
        // bob has no observer yet, so this first message reaches his session with nobody to tell.
        String first = alice.send("first", "bob", null);
        // bob's session acknowledges the frame once it has handled it
        Events.waitFor(() -> {
            for (Frame frame : server.framesFrom("bob")) {
                // An ACK whose sub session id equals the message id shows bob's session has
                // handled the first message.
                if (frame.getControl().getType() == Control.Type.ACKNOWLEDGEMENT
                        && first.equals(frame.getControl().getSubSessionId())) {
                    return true;
                }
            }
            return false;
        }, 20000, "bob's ACK");
        bob.setObserver(recorder(bobEvents));
        alice.send("second", "bob", null);
        bobEvents.await("new:second");
        // Skipping the first two log entries, which come from connecting, shows that "first" never
        // produced a "new:" entry.
        assertEquals(Collections.singletonList("new:second"), bobEvents.list().subList(2, bobEvents.list().size()));
        // A message that arrived with no observer is not kept in bob's store either.
        assertNull(bob.getMessage(first));
    }
}
