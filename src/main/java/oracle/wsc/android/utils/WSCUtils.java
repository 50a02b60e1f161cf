/*
 * Public entry point for the network test. It rejects a null or empty ICE server list through the
 * callback's onError; otherwise it builds a NetworkTester and starts its chain, returning before
 * any result arrives.
 */
package oracle.wsc.android.utils;

import java.util.List;

import oracle.wsc.android.session.IceServerConfig;

import org.webrtc.PeerConnectionFactory;

public class WSCUtils {
    public static void testNetwork(List<IceServerConfig.IceServer> iceServerConfig, TestNetworkCallback callback,
                                   PeerConnectionFactory pcf) {
        if (iceServerConfig == null || iceServerConfig.size() == 0) {
            TestNetworkException e = new TestNetworkException("Turn server can't be null!");

            callback.onError(e);
            return;
        }

        NetworkTester networkTester = new NetworkTester(iceServerConfig, callback, pcf);

        networkTester.test();
    }
}
