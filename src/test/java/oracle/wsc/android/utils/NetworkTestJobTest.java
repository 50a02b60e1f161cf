/*
 * Exercises the network test end to end: WSCUtils.testNetwork against a reachable TURN server, an
 * empty server list and a port with nothing on it, then the ICE server URIs
 * NetworkConnectivityTester hands to the peer connection factory, and how RTCHelper.parseSdp
 * splits a candidate line. The asynchronous callback outcome is passed through a blocking queue,
 * so each test waits for it and then asserts on whichever object arrived.
 */
package oracle.wsc.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import oracle.wsc.android.session.IceServerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

/**
 * Needs a TURN server: turn.url, turn.user and turn.password, by default the coturn that .ci/run
 * starts on 127.0.0.1:3478 with user test:secret.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTestJobTest {
    /**
     * Each of these can be overridden with a system property of the same name; the defaults point
     * at a local server.
     */
    private static final String TURN_URL = System.getProperty("turn.url", "turn:127.0.0.1:3478");
    private static final String TURN_USER = System.getProperty("turn.user", "test");
    private static final String TURN_PASSWORD = System.getProperty("turn.password", "secret");

    /** Runs the test and returns what the callback got: a TestNetworkResult or a TestNetworkException. */
    private static Object testNetwork(List<IceServerConfig.IceServer> servers) throws InterruptedException {
        // Holds whatever either callback delivers; add throws IllegalStateException once the two
        // slots are full.
        final BlockingQueue<Object> outcome = new ArrayBlockingQueue<>(2);
        WSCUtils.testNetwork(servers, new TestNetworkCallback() {
            @Override
            public void onSuccess(TestNetworkResult testResult) {
                outcome.add(testResult);
            }

            @Override
            public void onError(TestNetworkException exception) {
                outcome.add(exception);
            }
        }, new PeerConnectionFactory());
        // Gives null if neither callback has fired within 120 seconds, so a hung run ends here
        // instead of blocking the test.
        return outcome.poll(120, TimeUnit.SECONDS);
    }

    @Test
    public void relayedNetworkPassesEveryStep() throws Exception {
        Object outcome = testNetwork(Collections.singletonList(
                new IceServerConfig.IceServer(TURN_URL, TURN_USER, TURN_PASSWORD, -1)));
        // The outcome serves as the failure message, so an error's text shows when an exception
        // came back instead of a result.
        assertTrue(String.valueOf(outcome), outcome instanceof TestNetworkResult);
        TestNetworkResult result = (TestNetworkResult) outcome;
        assertTrue(result.getDetails().getUdpConnectivity());
        assertTrue(result.getDetails().getTcpConnectivity());
        assertTrue(result.getDetails().getDataThroughput() > 0);
        assertEquals(2000, result.getDetails().getVideoBandwidth());
        assertTrue(result.getNetworkConnectivity());
    }

    @Test
    public void noServerOrNoRelayIsAnError() throws Exception {
        Object outcome = testNetwork(new ArrayList<IceServerConfig.IceServer>());
        // With no servers the callback must deliver an error carrying this exact message; a result
        // would fail the cast.
        assertEquals("Turn server can't be null!", ((TestNetworkException) outcome).getMessage());

        int unused;
        // Port 0 lets the system choose a free port, and closing the socket at once leaves a port
        // that very likely has nothing listening, so the Binding request to it goes unanswered.
        try (ServerSocket socket = new ServerSocket(0)) {
            unused = socket.getLocalPort();
        }
        outcome = testNetwork(Collections.singletonList(
                new IceServerConfig.IceServer("turn:127.0.0.1:" + unused, TURN_USER, TURN_PASSWORD, -1)));
        assertEquals("Neither UDP nor TCP is connected.", ((TestNetworkException) outcome).getMessage());
    }

    @Test
    public void connectivityTesterAsksForOneTransportOfTurnServersOnly() {
        final List<String> uris = new ArrayList<>();
        // Swaps in a factory that records every ICE server URI passed to createPeerConnection
        // before delegating, so the test can see what the tester asked for.
        RTCHelper.setPeerConnectionFactory(new PeerConnectionFactory() {
            @Override
            public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
                    MediaConstraints constraints, PeerConnection.Observer observer) {
                for (PeerConnection.IceServer server : iceServers) {
                    uris.add(server.uri);
                }
                return super.createPeerConnection(iceServers, constraints, observer);
            }
        });
        NetworkConnectivityTester tester = new NetworkConnectivityTester(Arrays.asList(
                new IceServerConfig.IceServer("turn:127.0.0.1:9", "u", "p", -1),
                new IceServerConfig.IceServer("turn:127.0.0.1:9?transport=tcp", "u", "p", -1),
                new IceServerConfig.IceServer("stun:127.0.0.1:9", "u", "p", -1),
                new IceServerConfig.IceServer("turn:127.0.0.1:9?transport=udp", "u", "p", -1)), "udp");
        // The observer does nothing, because the test reads only what reached the factory; the
        // assertion right after test() relies on those factory calls having happened by the time
        // it returns.
        tester.setObserver(new NetworkConnectivityTester.Observer() {
            @Override
            public void onSuccess(String protocol, boolean isConnected) {
            }

            @Override
            public void onError(TestNetworkException e) {
            }
        });
        tester.test();
        // The STUN entry, the TCP entry and the TURN entry without a transport never reach the
        // factory; only the UDP TURN entry does, three times in total.
        assertEquals(Arrays.asList("turn:127.0.0.1:9?transport=udp", "turn:127.0.0.1:9?transport=udp",
                "turn:127.0.0.1:9?transport=udp"), uris);
    }

    @Test
    public void candidateLineTokens() {
        // The expected values are the line's third token, its fifth token and the token after typ.
        RTCHelper.CandidateInfo relay = RTCHelper.parseSdp("candidate:3 1 tcp 41885439 10.1.2.3 3478 typ relay raddr 0.0.0.0 rport 0");
        assertEquals("relay", relay.type);
        assertEquals("tcp", relay.protocol);
        assertEquals("10.1.2.3", relay.address);
        // A line that ends before typ gives a null type instead of an exception.
        assertEquals(null, RTCHelper.parseSdp("candidate:3 1 udp").type);
    }
}
