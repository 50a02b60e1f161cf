/*
 * Measures data channel throughput over the relayed loopback call from CallImpl. test() builds the
 * call, opens a data channel on the caller and attaches ReceiverObserver to the callee's incoming
 * channel. Once the sender channel opens, a timer sends fixed payloads for testSeconds while
 * capping the buffered amount. The receiver counts arriving characters; when sending is done and
 * every sent character has arrived, it computes kilobits per second, stops the timer, ends the
 * call and reports to the Observer. A call failure instead cancels the timer, ends the call and
 * reports the error.
 */
package oracle.wsc.android.utils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import oracle.wsc.android.session.IceServerConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.DataChannel;

public class DataChannelThroughputTester implements Tester {
    private static final Logger log = LoggerFactory.getLogger(DataChannelThroughputTester.class);
    private static final Charset CHARSET = Charset.forName("UTF-8");
    private List<IceServerConfig.IceServer> iceServerConfig;
    /**
     * Passed to the call as kbps and ends up in the answer's b=AS line.
     */
    private int maxVideoBitRate = 2000;
    private Observer observer;
    private boolean isUdpConnected, isTcpConnected;
    private Call call;
    private CallFailureObserver callFailureObserver;
    /**
     * Length of the sending window: sendData stops once 3 * 1000 = 3000 ms have passed.
     */
    private int testSeconds = 3;
    private long startTime;
    /**
     * Counted in characters of the ASCII payload, which equals UTF-8 bytes. sentBytes is written
     * on the timer thread and receivedBytes on the channel callback thread.
     */
    private volatile long sentBytes, receivedBytes;
    private volatile boolean done;
    private String payloadData;
    private int maxNumberOfPacketsToSend = 100;
    /**
     * Cap on the channel's buffered amount: 1215 * 100 = 121500 bytes.
     */
    private int bytesToKeepBuffered;
    private DataChannel senderChannel;
    private Timer testTimer;

    public DataChannelThroughputTester(List<IceServerConfig.IceServer> iceServerConfig) {
        this.iceServerConfig = iceServerConfig;
        callFailureObserver = new CallFailureObserver();

    }

    /**
     * Start to test data channel's bitrate
     */
    public void test() {
        // observer must already be set, because both this error and the test result go to it.
        if (!isUdpConnected && ! isTcpConnected) {
            String msg = "Neither UDP nor TCP is connected.";
            log.error(msg);
            TestNetworkException e = new TestNetworkException(msg);
            observer.onError(e);
            return;
        }

        call = new CallImpl(iceServerConfig);
        call.setCallFailureObserver(callFailureObserver);
        call.setMaxVideoBitRate(maxVideoBitRate);

        // init data
        payloadData = "12345";
        // Each pass triples the string, so its length goes 5, 15, 45, 135, 405, 1215.
        for (int i = 0; i < 5; i++) {
            payloadData = payloadData  + payloadData + payloadData;
        }

        bytesToKeepBuffered = payloadData.length() * maxNumberOfPacketsToSend;

        // Create the DC from the caller.
        DataChannel.Init dataChannelInit = new DataChannel.Init();
        // The channel is created before start(), so the offer includes the data channel.
        senderChannel = call.getSenderPeerConnection().createDataChannel("sender", dataChannelInit);
        SenderObserver senderObserver = new SenderObserver();
        senderObserver.setDataChannel(senderChannel);
        senderChannel.registerObserver(senderObserver);

        // Begin to listen the data from the callee
        ReceiverObserver receiverObserver = new ReceiverObserver();
        // The callee receives the channel through onDataChannel, which attaches this observer to
        // it.
        call.setDataChannelObserver(receiverObserver);

        call.start();
    }

    private void sendData() {
        // The timer keeps ticking every millisecond after sending ends, until it is cancelled;
        // those ticks return here.
        if (done) {
            // do nothing.
            return;
        }

        // send up to maxNumberOfPacketsToSend packets while the buffered amount stays below bytesToKeepBuffered
        for(int i = 0; i!= maxNumberOfPacketsToSend && senderChannel.bufferedAmount() < bytesToKeepBuffered; i++) {
            sentBytes += payloadData.length();
            senderChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(payloadData.getBytes(CHARSET)), false));
        }

        // With testSeconds 3, the first tick at or past 3000 ms after the channel opened sets
        // done. Packets sent earlier in that same tick are already counted.
        if (System.currentTimeMillis() - startTime >= 1000 * testSeconds) {
            log.debug("Sending done! Send bytes: " + sentBytes);
            done = true;
        }
    }

    /**
     * set observer
     * @param observer will be used when the test success or failure
     */
    public void setObserver(Observer observer) {
        this.observer = observer;
    }

    public void setTcpConnected(boolean TCPConnected) {
        isTcpConnected = TCPConnected;
    }

    public void setUdpConnected(boolean UDPConnected) {
        isUdpConnected = UDPConnected;
    }

    private class CallFailureObserver implements Call.CallFailureObserver {
        @Override
        public void onError(TestNetworkException e) {
            // testTimer is still null if the failure comes before the sender channel has opened.
            if (testTimer != null) {
                testTimer.cancel();
            }
            call.end();
            observer.onError(e);
        }
    }

    public static abstract class Observer {
        public abstract void onSuccess(int bitrate);
        public abstract void onError(TestNetworkException e);
    }

    private class SenderObserver extends Call.DataChannelObserver implements DataChannel.Observer {
        @Override
        public void onMessage(DataChannel.Buffer buffer) {

        }

        @Override
        public void onBufferedAmountChange(long l) {

        }

        @Override
        public void onStateChange() {
            log.debug("Sender onStateChange");
            // Timing starts when the channel opens. The timer runs sendData immediately and then
            // every 1 ms on its own thread.
            if (channel == senderChannel && channel.state() == DataChannel.State.OPEN) {
                startTime = System.currentTimeMillis();
                testTimer = new Timer();
                testTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        sendData();
                    }
                }, 0, 1);
            }
        }
    }

    public class ReceiverObserver extends Call.DataChannelObserver implements DataChannel.Observer {
        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            log.debug("Receiver onMessage");
            ByteBuffer data = buffer.data;
            // copy the received data into a new buffer before decoding it
            ByteBuffer dataReceiverBuffer = data.isDirect() ? ByteBuffer.allocateDirect(data.capacity()) : ByteBuffer.allocate(data.capacity());
            // put drains the received buffer into the copy, and flip prepares the copy for
            // decoding.
            dataReceiverBuffer.put(data);
            dataReceiverBuffer.flip();
            String content = CHARSET.decode(dataReceiverBuffer).toString();

            // Only messages on the callee's channel are counted.
            if (channel != senderChannel) {
                receivedBytes += content.length();
                log.debug("received bytes: " + receivedBytes);

                // done is set only after the last send, so equal counts mean every sent character
                // has arrived.
                if (done && sentBytes == receivedBytes) {
                    // startTime is the time when the caller began sending data
                    long bitrate = receivedBytes / (System.currentTimeMillis() - startTime);
                    // Multiplying by 8 gives kilobits per second. Example: 3645000 bytes over 3000
                    // ms gives 1215, and 1215 * 8000 / 1000 = 9720 kbps.
                    bitrate = Math.round(bitrate * 1000 * 8) / 1000;
                    log.debug("Got the bitrate: " + bitrate);
                    testTimer.cancel();
                    log.debug("will end the call");
                    call.end();
                    observer.onSuccess((int) bitrate);
                }
            }
        }

        @Override
        public void onBufferedAmountChange(long l) {

        }

        @Override
        public void onStateChange() {
            log.debug("Receiver onStateChange");
        }
    }

}
