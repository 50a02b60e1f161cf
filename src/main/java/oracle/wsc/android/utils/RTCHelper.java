/*
 * Static helpers shared by the testers: a peer connection factory used for every connection and
 * local stream, three ways to close connections, offer constraints, and a splitter for ICE
 * candidate lines. setPeerConnectionFactory must run before createPeerConnection or
 * getLocalMediaStreams, and a later call replaces the factory for all users.
 */
package oracle.wsc.android.utils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

class RTCHelper {
    private static final Logger log = LoggerFactory.getLogger(RTCHelper.class);
    private static final String AUDIO_OFFER_CONSTRAINT = "OfferToReceiveAudio";
    private static final String VIDEO_OFFER_CONSTRAINT = "OfferToReceiveVideo";
    private static PeerConnectionFactory peerConnectionFactory;

    static class CandidateInfo {
        String type;
        String protocol;
        String address;
    }

    public static void setPeerConnectionFactory(PeerConnectionFactory pcf) {
        peerConnectionFactory = pcf;
    }

    public static PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
        MediaConstraints mediaConstraints = new MediaConstraints();
        try {
            // Passes empty constraints; the finally block logs even when creation throws.
            return peerConnectionFactory.createPeerConnection(iceServers, mediaConstraints, observer);
        } finally {
            log.debug("PeerConnection: createPeerConnection() done!");
        }
    }

    public static void closePeerConnection(PeerConnection pc, MediaStream localStream) {
        // Detaches the local stream before closing, which the single-connection testers rely on
        // for cleanup.
        pc.removeStream(localStream);
        pc.close();
        log.debug("PeerConnection is closed!");
    }

    public static void closePeerConnection(PeerConnection pc) {
        log.debug("====================================================close peer connection will be invoked");
        // Disposes instead of closing, releasing the connection's native resources.
        pc.dispose();
        log.debug("====================================================close peer connection is invoked");
    }

    public static void closePeerConnection(PeerConnection pc1, PeerConnection pc2) {
        pc1.dispose();
        pc2.dispose();
    }

    public static MediaStream getLocalMediaStreams() {
        return peerConnectionFactory.createLocalMediaStream("ARDAMS");
    }

    public static MediaConstraints createMediaConstraints() {
        MediaConstraints mediaConstraints = new MediaConstraints();
        // Both constraints are mandatory and ask the offer to receive audio and video.
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_OFFER_CONSTRAINT, String.valueOf(true)));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(VIDEO_OFFER_CONSTRAINT, String.valueOf(true)));

        return mediaConstraints;
    }

    public static CandidateInfo parseSdp(String sdp) {
        CandidateInfo result = new CandidateInfo();
        // Split on whitespace following the candidate grammar: token 2 is transport, 4 is address
        // and 7 follows typ. Lines with eight or fewer tokens leave all three fields null.
        String[] ss = sdp.split("\\s+");
        if (ss.length > 7) {
            result.type = ss[7];       // relay
            result.protocol = ss[2];   // udp
            result.address = ss[4];   // IP address
        }
        return result;
    }
}
