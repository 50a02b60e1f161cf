/*
 * Runs real calls between two users, alice and bob, each with their own session on one in-process
 * SignallingServer that is started fresh for each test. Each Party turns its call, media, update
 * and data-channel callbacks into strings in its own Events. The tests drive a scenario through
 * the SDK and then wait for or check those strings. establish is the shared opening of most tests.
 * It brings a call to ESTABLISHED with ICE connected on both ends. Sessions are collected as they
 * are built so that stop can close them all before the server goes down.
 */
package oracle.wsc.android.call;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import oracle.wsc.android.Events;
import oracle.wsc.android.constants.StatusCode;
import oracle.wsc.android.data.Action;
import oracle.wsc.android.data.Control;
import oracle.wsc.android.data.Frame;
import oracle.wsc.android.data.FrameFactory;
import oracle.wsc.android.session.WSCSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

import stubs.signalling.SignallingServer;

@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    /**
     * Audio and video both sending and receiving.
     */
    private static final CallConfig AUDIO_VIDEO = new CallConfig(MediaDirection.SEND_RECV, MediaDirection.SEND_RECV);
    /**
     * Audio only, with video left out of the call.
     */
    private static final CallConfig AUDIO = new CallConfig(MediaDirection.SEND_RECV, MediaDirection.NONE);

    private SignallingServer server;
    /**
     * One factory serves every party and call in the test.
     */
    private final PeerConnectionFactory factory = new PeerConnectionFactory();
    private final List<WSCSession> sessions = new ArrayList<>();
    private final Party alice = new Party("alice");
    private final Party bob = new Party("bob");

    /** One user: a session with a call package, and what its calls report. */
    private final class Party {
        final String name;
        final Events events = new Events();
        final CallPackage calls = new CallPackage();
        final MediaStream stream;
        /**
         * Set from SDK callbacks and read by the test thread, hence volatile.
         */
        volatile Call call;
        volatile CallConfig arrivedConfig;
        /**
         * Callbacks add to these lists under their own monitor.
         */
        final List<DataTransfer> transfers = new ArrayList<>();
        final List<String> received = new ArrayList<>();
        WSCSession session;

        Party(String name) {
            this.name = name;
            stream = factory.createLocalMediaStream(name + "-stream");
            calls.setObserver(new CallPackage.Observer() {
                @Override
                public void callArrived(Call arrived, CallConfig callConfig, Map<String, ?> extHeaders) {
                    arrivedConfig = callConfig;
                    // The incoming call becomes this party's current call, with the same observer
                    // as an outgoing one.
                    observe(arrived);
                    events.add("arrived");
                }

                @Override
                public void callResurrected(Call resurrected) {
                    // The text carries the call's state and id so a test can match the exact call
                    // brought back after a suspend.
                    events.add("resurrected:" + resurrected.getCallState() + ":" + resurrected.getId());
                }
            });
        }

        void connect(Object... properties) {
            WSCSession.Builder builder = WSCSession.Builder.create(server.getUri()).withUserName(name)
                    .withContext(RuntimeEnvironment.getApplication()).withPackage(calls)
                    .withConnectionCallback(events).withObserver(events);
            // Properties come as name, value pairs: even slots are names and odd slots are values.
            for (int i = 0; i < properties.length; i += 2) {
                builder.withProperty((String) properties[i], properties[i + 1]);
            }
            session = builder.build();
            sessions.add(session);
            // connect returns only once the session reports CONNECTED.
            events.await("state:CONNECTED");
        }

        Call call(String callee) {
            // observe stores the new call in the call field, which is why the factory is set on
            // call afterwards.
            observe(calls.createCall(callee));
            call.setPeerConnectionFactory(factory);
            return call;
        }

        void observe(Call observed) {
            call = observed;
            observed.setObserver(new Call.Observer() {
                @Override
                public void stateChanged(CallState callState, Cause cause, Map<String, ?> extHeaders) {
                    // The bare state feeds calls(). The second string adds the cause so tests can
                    // wait on both, as in "call:REJECTED:BUSY_HERE".
                    events.add("call:" + callState.name());
                    events.add("call:" + callState.name() + ":" + cause.getStatusCode());
                }

                @Override
                public void mediaStateChanged(MediaStreamEvent eventType, MediaStream mediaStream) {
                    events.add("media:" + eventType);
                }

                @Override
                public void callUpdated(CallUpdateEvent callUpdateType, CallConfig prevCallConfig, Cause cause,
                        Map<String, ?> extHeaders) {
                    events.add("update:" + callUpdateType + ":" + cause.getStatusCode());
                }

                @Override
                public void onDataTransfer(DataTransfer dataTransfer) {
                    synchronized (transfers) {
                        transfers.add(dataTransfer);
                    }
                    dataTransfer.setDataTransferObserver(new DataTransfer.Observer() {
                        @Override
                        public void onMessage(ByteBuffer buffer) {
                            // Reads the remaining bytes, so any position already set on the buffer
                            // is respected.
                            byte[] bytes = new byte[buffer.remaining()];
                            buffer.get(bytes);
                            synchronized (received) {
                                // Both text and binary messages are stored as UTF-8 text; the byte
                                // checks later turn it back with getBytes.
                                received.add(new String(bytes, StandardCharsets.UTF_8));
                            }
                            events.add("data:" + new String(bytes, StandardCharsets.UTF_8));
                        }

                        @Override
                        public void onStateChange(DataTransfer.DataTransferState state) {
                            events.add("transfer:" + state);
                            if (state == DataTransfer.DataTransferState.OPEN) {
                                // Whoever sees the channel turn OPEN greets the other side with
                                // "<name> is open".
                                dataTransfer.getDataSender().send(name + " is open");
                            }
                        }
                    });
                }
            });
        }

        List<String> calls() {
            List<String> states = new ArrayList<>();
            for (String event : events.list()) {
                // Keeps only strings without a second colon after "call:". For example
                // "call:ESTABLISHED" gives "ESTABLISHED", while "call:ESTABLISHED:OK" is skipped.
                if (event.startsWith("call:") && event.indexOf(':', 5) < 0) {
                    states.add(event.substring(5));
                }
            }
            return states;
        }

        void awaitIceConnected() {
            // Polls the current call's peer connection, so it must be called after a call exists.
            Events.waitFor(() -> call.getPeerConnection().iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED,
                    20000, name + " ICE connected");
        }
    }

    @Before
    public void start() throws Exception {
        server = new SignallingServer(0);
        server.start();
        // alice alone gets the property, with a value of 1000.
        alice.connect(WSCSession.PROP_BUSY_PING_INTERVAL, 1000);
        bob.connect();
    }

    @After
    public void stop() {
        // Sessions are closed before the server stops.
        for (WSCSession session : sessions) {
            session.close();
        }
        server.stop();
    }

    /** Alice calls bob with the config, bob accepts with his; both end ESTABLISHED and connected. */
    private void establish(CallConfig aliceConfig, CallConfig bobConfig) {
        // Order matters: bob can accept only after his callArrived has set his call, and ICE is
        // checked only after both ends report ESTABLISHED.
        alice.call("bob").start(aliceConfig, alice.stream);
        bob.events.await("arrived");
        bob.call.accept(bobConfig, bob.stream);
        alice.events.await("call:ESTABLISHED");
        bob.events.await("call:ESTABLISHED");
        alice.awaitIceConnected();
        bob.awaitIceConnected();
    }

    @Test
    public void outgoingCallEstablishes() {
        // alice offers video SEND_ONLY, so bob sees it as RECV_ONLY.
        establish(new CallConfig(MediaDirection.SEND_RECV, MediaDirection.SEND_ONLY), AUDIO_VIDEO);
        assertEquals(MediaDirection.SEND_RECV, bob.arrivedConfig.getAudioConfig());
        assertEquals(MediaDirection.RECV_ONLY, bob.arrivedConfig.getVideoConfig());
        // From the caller's side, a ringing call goes STARTED, then RESPONDED, then ESTABLISHED.
        assertEquals(Arrays.asList("STARTED", "RESPONDED", "ESTABLISHED"), alice.calls());
        assertTrue(alice.events.list().contains("call:RESPONDED:RINGING"));
        // bob observes from callArrived on: accepting starts his side again
        List<String> bobStates = bob.calls();
        assertEquals("STARTED", bobStates.get(0));
        assertEquals("ESTABLISHED", bobStates.get(bobStates.size() - 1));
        String offer = bob.call.getPeerConnection().getRemoteDescription().description;
        // The offer from alice carries the sendonly video direction and the H264 profile parameter
        // written into the SDP.
        assertTrue(offer, offer.contains("a=sendonly"));
        assertTrue(offer, offer.contains("profile-level-id=42e01f"));
    }

    @Test
    public void outgoingCallErrors() {
        try {
            // An empty callee is refused at once, before any frame is sent.
            alice.calls.createCall("");
            fail("empty callee");
        } catch (IllegalArgumentException expected) {
            // a callee is required
        }
        // carol has no session, so the call is rejected as RESOURCE_UNAVAILABLE.
        alice.call("carol").start(AUDIO, alice.stream);
        alice.events.await("call:REJECTED:RESOURCE_UNAVAILABLE");
    }

    @Test
    public void incomingCallDeclined() {
        alice.call("bob").start(AUDIO, alice.stream);
        bob.events.await("arrived");
        // The code given to decline comes back as the cause on both sides.
        bob.call.decline(StatusCode.BUSY_HERE.getCode());
        bob.events.await("call:REJECTED:BUSY_HERE");
        alice.events.await("call:REJECTED:BUSY_HERE");
    }

    @Test
    public void callerEndsRingingCall() {
        alice.call("bob").start(AUDIO, alice.stream);
        bob.events.await("arrived");
        // Ending only after RESPONDED makes sure the call is still ringing. The caller then sees
        // REQUEST_TERMINATED while the callee sees ENDED.
        alice.events.await("call:RESPONDED");
        alice.call.end();
        bob.events.await("call:ENDED");
        alice.events.await("call:REJECTED:REQUEST_TERMINATED");
    }

    @Test
    public void updateAcceptedOrDeclined() {
        establish(AUDIO, AUDIO);
        // An update runs SENT at the offerer and RECEIVED at the peer. It then runs ACCEPTED once
        // the peer calls accept with its answer.
        alice.call.update(AUDIO_VIDEO, alice.stream);
        alice.events.await("update:SENT:OK");
        bob.events.await("update:RECEIVED:OK");
        bob.call.accept(AUDIO_VIDEO, bob.stream);
        alice.events.await("update:ACCEPTED:OK");
        alice.awaitIceConnected();

        alice.call.update(AUDIO, alice.stream);
        // A lastIndexOf greater than indexOf means a second "update:RECEIVED:OK" has arrived.
        Events.waitFor(() -> bob.events.list().lastIndexOf("update:RECEIVED:OK") > bob.events.list().indexOf("update:RECEIVED:OK"),
                20000, "second update");
        bob.call.decline(StatusCode.DECLINED.getCode());
        alice.events.await("update:REJECTED:DECLINED");
        // A declined update leaves the call ESTABLISHED.
        assertEquals(CallState.ESTABLISHED, alice.call.getCallState());
    }

    @Test
    public void updatesCrossingAreRequestPending() {
        establish(AUDIO, AUDIO);
        alice.call.update(AUDIO_VIDEO, alice.stream);
        // Both sides update at once, so one offer meets the other while it is still pending.
        bob.call.update(AUDIO_VIDEO, bob.stream);
        // the offer that lands first meets the other one pending; the later one may find it reverted
        Events.waitFor(() -> alice.events.list().contains("update:REJECTED:REQUEST_PENDING")
                || bob.events.list().contains("update:REJECTED:REQUEST_PENDING"), 20000, "glare");
        assertEquals(CallState.ESTABLISHED, alice.call.getCallState());
        assertEquals(CallState.ESTABLISHED, bob.call.getCallState());
    }

    @Test
    public void endEndsBothSides() {
        establish(AUDIO, AUDIO);
        // bob's connection is kept before the end, so the poll below checks the one used during
        // the call.
        PeerConnection bobConnection = bob.call.getPeerConnection();
        alice.call.end();
        alice.events.await("call:ENDED");
        bob.events.await("call:ENDED");
        // alice's connection is already closed by the time she reports ENDED. bob's closes on its
        // own thread, so it is polled.
        assertEquals(PeerConnection.SignalingState.CLOSED, alice.call.getPeerConnection().signalingState());
        Events.waitFor(() -> bobConnection.signalingState() == PeerConnection.SignalingState.CLOSED, 20000, "closed");
    }

    @Test
    public void trickleIceCarriesCandidates() {
        // alice trickles in FULL mode and bob in HALF. Both are expected to send TRICKLE frames
        // with candidate lines.
        alice.call("bob").setTrickleIceMode(Call.TrickleIceMode.FULL);
        alice.call.start(AUDIO, alice.stream);
        bob.events.await("arrived");
        bob.call.setTrickleIceMode(Call.TrickleIceMode.HALF);
        bob.call.accept(AUDIO, bob.stream);
        alice.awaitIceConnected();
        bob.awaitIceConnected();
        for (String user : new String[] {"alice", "bob"}) {
            boolean trickled = false;
            for (Frame frame : server.framesFrom(user)) {
                trickled |= Action.getAction(frame) == Action.TRICKLE
                        && frame.getPayload().getCandidates().contains("a=candidate:");
            }
            assertTrue(user, trickled);
        }
        // The offer bob received from alice announces trickle in its ice-options.
        assertTrue(bob.call.getPeerConnection().getRemoteDescription().description.contains("a=ice-options:trickle"));
    }

    @Test
    public void dataChannelsCarryTextAndBytes() {
        CallConfig withData = new CallConfig(MediaDirection.SEND_RECV, MediaDirection.NONE,
                new DataChannelConfig("chat", new DataChannelOption()));
        establish(withData, withData);
        // what the caller sends when told OPEN arrives
        bob.events.await("data:alice is open");
        // Transfers are looked up by the channel label given in the config.
        DataTransfer aliceTransfer = alice.call.getDataTransfer("chat");
        DataTransfer bobTransfer = bob.call.getDataTransfer("chat");
        assertNotNull(bobTransfer);
        assertEquals(DataTransfer.DataTransferState.OPEN, bobTransfer.getState());

        aliceTransfer.getDataSender().send("hello bob");
        bobTransfer.getDataSender().send("hello alice");
        aliceTransfer.getDataSender().send(new byte[] {1, 2, 3});
        bobTransfer.getDataSender().send(new byte[] {4, 5});
        bob.events.await("data:hello bob");
        alice.events.await("data:hello alice");
        // bob gets three messages: alice's greeting, "hello bob" and the bytes. alice gets two:
        // "hello alice" and the bytes. So the bytes sit at index 2 and index 1.
        Events.waitFor(() -> bob.received.size() == 3 && alice.received.size() == 2, 20000, "bytes");
        assertArrayEquals(new byte[] {1, 2, 3}, bob.received.get(2).getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(new byte[] {4, 5}, alice.received.get(1).getBytes(StandardCharsets.UTF_8));

        alice.call.end();
        // Ending the call closes the data channel on both ends.
        alice.events.await("transfer:CLOSED");
        bob.events.await("transfer:CLOSED");
    }

    @Test
    public void mediaEvents() {
        establish(AUDIO_VIDEO, AUDIO_VIDEO);
        for (Party party : new Party[] {alice, bob}) {
            // Each side reports both its own stream and the remote one.
            party.events.await("media:LOCAL_STREAM_ADDED");
            party.events.await("media:REMOTE_STREAM_ADDED");
        }
    }

    @Test
    public void iceFailureReOffers() {
        establish(AUDIO, AUDIO);
        PeerConnection before = alice.call.getPeerConnection();
        // Closing bob's connection breaks ICE. alice then sends a fresh offer as an update, on a
        // new peer connection.
        bob.call.getPeerConnection().close();
        alice.events.await("update:SENT:OK");
        alice.events.await("update:ACCEPTED:OK");
        assertNotSame(before, alice.call.getPeerConnection());
        alice.awaitIceConnected();
        assertEquals(CallState.ESTABLISHED, alice.call.getCallState());
    }

    @Test
    public void relayFailedMakesCallsReOffer() {
        establish(AUDIO, AUDIO);
        // The server reports a failed relay to alice. That also makes her call re-offer.
        server.relayFailed("alice");
        alice.events.await("update:SENT:OK");
        alice.events.await("update:ACCEPTED:OK");
        alice.awaitIceConnected();
    }

    @Test
    public void suspendedSessionResurrectsItsCall() {
        establish(AUDIO, AUDIO);
        // suspend returns text that a new session can be built from with withStateInfo.
        String state = alice.session.suspend();
        Party again = new Party("alice");
        // A second party with the same user name is built by hand, because connect would not pass
        // the state info.
        again.session = WSCSession.Builder.create(server.getUri()).withUserName("alice")
                .withContext(RuntimeEnvironment.getApplication()).withPackage(again.calls)
                .withConnectionCallback(again.events).withObserver(again.events).withStateInfo(state).build();
        sessions.add(again.session);
        // The call comes back ESTABLISHED with its old id.
        again.events.await("resurrected:ESTABLISHED:" + alice.call.getId());
        again.events.await("state:CONNECTED");
        // The resumed session passes through RELOADING before CONNECTED.
        assertTrue(again.events.list().indexOf("state:RELOADING") < again.events.list().indexOf("state:CONNECTED"));
    }

    @Test
    public void framesInTheWrongStateFailTheCall() {
        // The call is created but never started.
        Call fresh = alice.calls.createCall("bob");
        // A RESPONSE to START arriving while nothing was sent puts the call in FAILED.
        Frame response = FrameFactory.createFrame(Control.Type.RESPONSE, Action.START.getValue(), "call",
                alice.session.getSessionId(), fresh.getId(), null);
        fresh.onMessage(response);
        assertEquals(CallState.FAILED, fresh.getCallState());

        // A START request for a call id that is already in use must be answered with an ERROR
        // frame.
        Frame request = FrameFactory.createFrame(Control.Type.REQUEST, Action.START.getValue(), "call",
                alice.session.getSessionId(), fresh.getId(), "c9");
        request.getControl().setSequence(9);
        fresh.onMessage(request);
        // Only the first ERROR frame for this call id is judged. It must carry BAD_REQUEST.
        Events.waitFor(() -> {
            for (Frame frame : server.framesFrom("alice")) {
                if (fresh.getId().equals(frame.getControl().getSubSessionId())
                        && frame.getControl().getType() == Control.Type.ERROR) {
                    return frame.getHeaders().getErrorCode() == StatusCode.BAD_REQUEST.getCode();
                }
            }
            return false;
        }, 20000, "Bad request reply");
    }
}
