package oracle.wsc.android.utils;

import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

/**
 * a call contains a caller and a receiver.
 * It contains two peerconnection: caller's peerconnection and receiver's peerconnection.
 */
public interface Call {
    void start();

    void end();

    void setMaxVideoBitRate(int maxVideoBitRate);

    PeerConnection getSenderPeerConnection();

    PeerConnection getReceiverPeerConnection();

    void setCallFailureObserver(CallFailureObserver observer);

    void setDataChannelObserver(DataChannelObserver observer);

    /**
     * Holds the channel it was last attached to, so subclasses can tell which data channel an
     * event belongs to by comparing it with a known channel.
     */
    abstract class DataChannelObserver implements DataChannel.Observer {
        DataChannel channel;
        public void setDataChannel(DataChannel channel) {
            this.channel = channel;
        }
    }

    interface CallFailureObserver {
        void onError(TestNetworkException e);
    }
}
