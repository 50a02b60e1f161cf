/*
 * Measures average available send bandwidth for video. It starts a call with a maximum video bit
 * rate of 2000 and samples the sender connection's stats every second after a 2-second delay,
 * ending after 40 seconds. Each stats callback adds one googAvailableSendBandwidth reading from
 * the bweforvideo report, divided by 1000, to a running sum. The finish timer then reports the
 * integer average, or -1 if no sample was taken. Call or stats failures cancel both timers, end
 * the call and report an error. The UDP and TCP flags must be set before test, and at least one
 * must be true.
 */
package oracle.wsc.android.utils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import oracle.wsc.android.session.IceServerConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

public class VideoBandwidthTester implements Tester {
    private static final Logger log = LoggerFactory.getLogger(VideoBandwidthTester.class);

    private Call call;
    private List<IceServerConfig.IceServer> iceServerConfig;

    private Observer observer;
    private CallFailureObserver callFailureObserver;

    private MyStatsObserver statsObserver;
    private int maxVideoBitRate = 2000;
    /**
     * Delays in milliseconds: the test lasts 40 s, and a stats request is issued every 1 s.
     */
    private int testPeriod = 40000;
    private int bandwidthGatheringInterval = 1000;
    private int bandwidthSum;
    private int bandwidthGatheringNum;

    private boolean isUdpConnected;
    private boolean isTcpConnected;
    private Timer bandwidthGatheringTimer;
    private Timer testFinishTimer;

    public VideoBandwidthTester(List<IceServerConfig.IceServer> iceServerConfig) {
        this.iceServerConfig = iceServerConfig;
        this.callFailureObserver = new CallFailureObserver();
    }

    public void test() {
        // Both flags default to false, so test fails here unless the connectivity results were
        // passed in first.
        if (!isUdpConnected && !isTcpConnected) {
            String msg = "Neither UDP nor TCP is connected.";
            log.error(msg);
            TestNetworkException e = new TestNetworkException(msg);
            observer.onError(e);
            return;
        }
        call = new CallImpl(iceServerConfig);
        // The failure observer is set before the finish timer exists, which is why its onError
        // null-checks both timers.
        call.setCallFailureObserver(callFailureObserver);
        call.setMaxVideoBitRate(maxVideoBitRate);
        testFinishTimer = new Timer();
        testFinishTimer.schedule(new FinishTask(), testPeriod);
        call.start();
        gatherBandwidthReport();
    }

    private void gatherBandwidthReport() {
        statsObserver = new MyStatsObserver();

        bandwidthGatheringTimer = new Timer();
        // First request after 2000 ms, then every 1000 ms, so about 38 requests are made before
        // the 40 s finish.
        bandwidthGatheringTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                boolean getStatsResult = call.getSenderPeerConnection().getStats(statsObserver, null);
                if (!getStatsResult) {
                    TestNetworkException e = new TestNetworkException("PeerConnection can't get state.");
                    callFailureObserver.onError(e);
                }
            }
        }, 2000, bandwidthGatheringInterval);
    }

    private class MyStatsObserver implements StatsObserver {
        @Override
        public void onComplete(StatsReport[] statsReports) {
            int sendBandwidth = 0;

            for (int i = 0; i < statsReports.length; i++) {
                StatsReport report = statsReports[i];
                // Only the first bweforvideo report is read, because of the break below; other
                // reports are skipped.
                if (!report.id.equals("bweforvideo")) {
                    continue;
                }
                StatsReport.Value[] values = report.values;
                for (int j = 0; j < values.length; j++) {
                    if (values[j].name.equals("googAvailableSendBandwidth")) {
                        // Example: a value of 1500000 gives 1500; a non-numeric value makes
                        // parseInt throw.
                        sendBandwidth = Integer.parseInt(values[j].value) / 1000;
                    }
                }
                break;
            }

            // Zero readings are not counted, so they neither lower the average nor raise the
            // sample count.
            if (sendBandwidth == 0) {
                log.warn("Cannot get bandwidth from getStats().");
            } else {
                bandwidthSum += sendBandwidth;
                bandwidthGatheringNum++;
            }
        }
    }

    public int getBandwidth() {
        int bandwidthAvg = -1;

        if (bandwidthGatheringNum > 0) {
            // The division is integer division before rounding: a sum of 2501 over 2 samples gives
            // 1250.
            bandwidthAvg = Math.round(bandwidthSum / bandwidthGatheringNum);
        }

        return bandwidthAvg;
    }

    private class FinishTask extends TimerTask {
        @Override
        public void run() {
            if (log.isDebugEnabled()) {
                log.debug("Test finished, should end the call.");
            }
            if (bandwidthGatheringTimer != null) {
                bandwidthGatheringTimer.cancel();
            }
            testFinishTimer.cancel();

            // Ends the call before reporting, so the next step never runs while this call is still
            // up.
            call.end();
            observer.onSuccess(getBandwidth());
        }
    }

    public void setObserver(Observer observer) {
        this.observer = observer;
    }

    public void setUdpConnected(boolean isUdpConnected) {
        this.isUdpConnected = isUdpConnected;
    }

    public void setTcpConnected(boolean isTcpConnected) {
        this.isTcpConnected = isTcpConnected;
    }

    private class CallFailureObserver implements Call.CallFailureObserver {
        @Override
        public void onError(TestNetworkException e) {
            if (testFinishTimer != null) {
                testFinishTimer.cancel();
            }
            if (bandwidthGatheringTimer != null) {
                bandwidthGatheringTimer.cancel();
            }

            call.end();
            observer.onError(e);
        }
    }

    public static abstract class Observer {
        public abstract void onSuccess(int bandwidth);

        public abstract void onError(TestNetworkException e);
    }
}
