/*
 * Runs four network checks in a fixed sequence: UDP relay, TCP relay, data channel throughput,
 * then video bandwidth. Each check starts on a new thread once the previous one reports success
 * through its observer. The observers write results into one shared result object and pass the UDP
 * and TCP outcomes to the two later testers, which read them when they start. When the queue is
 * empty, overall connectivity is derived and delivered to the callback. An error from any tester
 * goes straight to the callback and stops the sequence. Because the queue is drained, an instance
 * runs once.
 */
package oracle.wsc.android.utils;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import oracle.wsc.android.session.IceServerConfig;

import org.webrtc.PeerConnectionFactory;

class NetworkTester implements Tester {
    private TestNetworkCallback callback;

    private NetworkConnectivityTester udpTester;
    private NetworkConnectivityObserver udpObserver;

    private DataChannelThroughputTester dataChannelThroughputTester;
    private DataChannelThroughputObserver dataChannelThroughputObserver;

    private NetworkConnectivityTester tcpTester;
    private NetworkConnectivityObserver tcpObserver;

    private VideoBandwidthTester videoBandwidthTester;
    private VideoBandwidthObserver videoBandwidthObserver;

    /**
     * The order of the offer calls is the run order; the two connectivity testers come first
     * because the later testers check their flags in test.
     */
    private Queue<Tester> testerChain;
    private TestNetworkResultImpl testResult;

    public NetworkTester(List<IceServerConfig.IceServer> iceServerConfig, TestNetworkCallback callback, PeerConnectionFactory pcf) {
        // set PCF as a static member of RTCHelper
        RTCHelper.setPeerConnectionFactory(pcf);
        this.callback = callback;
        // init testers and observers
        udpTester = new NetworkConnectivityTester(iceServerConfig, "udp");
        udpObserver = new NetworkConnectivityObserver();
        udpTester.setObserver(udpObserver);
        tcpTester = new NetworkConnectivityTester(iceServerConfig, "tcp");
        tcpObserver = new NetworkConnectivityObserver();
        tcpTester.setObserver(tcpObserver);
        videoBandwidthTester = new VideoBandwidthTester(iceServerConfig);
        videoBandwidthObserver = new VideoBandwidthObserver();
        videoBandwidthTester.setObserver(videoBandwidthObserver);
        dataChannelThroughputTester = new DataChannelThroughputTester(iceServerConfig);
        dataChannelThroughputObserver = new DataChannelThroughputObserver();
        dataChannelThroughputTester.setObserver(dataChannelThroughputObserver);

        // init tester chain
        testerChain = new LinkedList<>();
        testerChain.offer(udpTester);
        testerChain.offer(tcpTester);
        testerChain.offer(dataChannelThroughputTester);
        testerChain.offer(videoBandwidthTester);

        // init test result
        this.testResult = new TestNetworkResultImpl();
    }

    public void test() {
        // Starts only the first tester; each later one is started from the previous tester's
        // observer through invokeNextTester.
        invokeNextTester();
    }

    // runs the given tester
    private class TestNetworkRunnable implements Runnable {
        private Tester tester;

        public TestNetworkRunnable(Tester tester) {
            this.tester = tester;
        }

        @Override
        public void run() {
            // Each tester begins on its own new thread, not on the WebRTC or timer thread whose
            // callback finished the previous tester.
            tester.test();
        }
    }

    // concrete implementation of TestNetworkResult
    private class TestNetworkResultImpl implements TestNetworkResult {
        private boolean connectivity;
        private TestNetworkResultDetails details;

        TestNetworkResultImpl() {
            this.details = new TestNetworkResultDetailsImpl();
        }

        @Override
        public boolean getNetworkConnectivity() {
            return this.connectivity;
        }

        @Override
        public TestNetworkResultDetails getDetails() {
            return this.details;
        }

        @Override
        public void setNetworkConnectivity(boolean isConnected) {
            this.connectivity = isConnected;
        }

        private class TestNetworkResultDetailsImpl implements TestNetworkResultDetails {
            public boolean udpConnectivity;
            public boolean tcpConnectivity;
            public int dataThroughput;
            public int videoBandwidth;

            @Override
            public boolean getUdpConnectivity() {
                return udpConnectivity;
            }

            @Override
            public boolean getTcpConnectivity() {
                return tcpConnectivity;
            }

            @Override
            public int getDataThroughput() {
                return dataThroughput;
            }

            @Override
            public int getVideoBandwidth() {
                return videoBandwidth;
            }

            @Override
            public void setUdpConnectivity(boolean test) {
                this.udpConnectivity = test;
            }

            @Override
            public void setTcpConnectivity(boolean test) {
                this.tcpConnectivity = test;
            }

            @Override
            public void setDataThroughput(int dataThroughput) {
                this.dataThroughput = dataThroughput;
            }

            @Override
            public void setVideoBandwidth(int videoBandwidth) {
                this.videoBandwidth = videoBandwidth;
            }
        }
    }

    // observer for NetworkConnectivityTester
    private class NetworkConnectivityObserver extends NetworkConnectivityTester.Observer {
        @Override
        public void onSuccess(String protocol, boolean isConnected) {
            // Any protocol other than udp, compared case-insensitively, is recorded as TCP; the
            // constructor only passes udp and tcp.
            if (protocol.equalsIgnoreCase("udp")) {
                testResult.getDetails().setUdpConnectivity(isConnected);
                // The flags are pushed before invokeNextTester, so the throughput and bandwidth
                // testers see both results by the time they run.
                dataChannelThroughputTester.setUdpConnected(isConnected);
                videoBandwidthTester.setUdpConnected(isConnected);
            } else {
                testResult.getDetails().setTcpConnectivity(isConnected);
                dataChannelThroughputTester.setTcpConnected(isConnected);
                videoBandwidthTester.setTcpConnected(isConnected);
            }
            invokeNextTester();
        }

        @Override
        public void onError(TestNetworkException e) {
            // Errors do not advance the chain, so the callback gets onError and never onSuccess
            // for this run.
            callback.onError(e);
        }
    }

    // observer for videoBandwidthTester
    private class VideoBandwidthObserver extends VideoBandwidthTester.Observer {
        @Override
        public void onSuccess(int bandwidth) {
            testResult.getDetails().setVideoBandwidth(bandwidth);
            invokeNextTester();
        }

        @Override
        public void onError(TestNetworkException e) {
            callback.onError(e);
        }
    }

    // observer for DataChannelThroughputTester
    private class DataChannelThroughputObserver extends DataChannelThroughputTester.Observer {
        @Override
        public void onSuccess(int bitrate) {
            testResult.getDetails().setDataThroughput(bitrate);
            invokeNextTester();
        }

        @Override
        public void onError(TestNetworkException e) {
            callback.onError(e);
        }
    }

    // iterates though the list of Testers until all have completed
    private void invokeNextTester() {
        Tester nextTester = getNextTester();
        if (nextTester != null) {
            Thread thread = new Thread(new TestNetworkRunnable(nextTester));
            thread.start();
        } else {
            // as all the testers have run, set connectivity result
            TestNetworkResult.TestNetworkResultDetails details = testResult.getDetails();
            // All three parts must hold. For example, UDP false, TCP true, throughput 500 and
            // video bandwidth -1 (no samples gathered) gives false, as does zero throughput.
            boolean isConnected = (details.getUdpConnectivity() || details.getTcpConnectivity()) &&
                    details.getDataThroughput() > 0 &&
                    details.getVideoBandwidth() > 0;
            testResult.setNetworkConnectivity(isConnected);
            callback.onSuccess(testResult);
        }
    }

    // returns the next chained tester
    private Tester getNextTester() {
        // poll returns null once all four testers have been taken, which is what switches
        // invokeNextTester to the reporting branch.
        return testerChain.poll();
    }
}
