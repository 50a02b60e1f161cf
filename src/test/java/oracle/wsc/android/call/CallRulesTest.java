/*
 * Checks the SDP and call-config rules that need no server. It covers parsing SDP into media
 * sections and directions, rewriting SDP from a CallConfig, and validating answers and local
 * streams. It also covers a JSON round trip of a CallConfig and splitting trickled candidate text
 * into IceCandidates.
 */
package oracle.wsc.android.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;

@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {
    /**
     * Three sections: audio sending and receiving with a bitrate limit of 20000, video disabled by
     * port 0, and a data section. The session-level google-ice option is there for the rewrite
     * test.
     */
    private static final String SDP_TEXT = "v=0\r\n"
            + "o=- 7967325669992560354 2 IN IP4 127.0.0.1\r\n"
            + "s=-\r\n"
            + "t=0 0\r\n"
            + "a=ice-options:google-ice\r\n"
            + "a=msid-semantic: WMS\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
            + "a=mid:audio\r\n"
            + "a=sendrecv\r\n"
            + "a=rtpmap:111 opus/48000/2\r\n"
            + "a=fmtp:111 minptime=10;maxaveragebitrate=20000\r\n"
            + "m=video 0 UDP/TLS/RTP/SAVPF 96 100\r\n"
            + "a=mid:video\r\n"
            + "a=recvonly\r\n"
            + "a=rtpmap:96 VP8/90000\r\n"
            + "a=rtpmap:100 H264/90000\r\n"
            + "m=application 9 DTLS/SCTP 5000\r\n"
            + "a=mid:data\r\n";

    @Test
    public void sdpGivesDirectionsBitrateAndSessionId() {
        // Only the audio direction is changed here, to sendonly.
        SDP sdp = new SDP(SDP_TEXT.replace("a=sendrecv", "a=sendonly"));
        List<SDP.MediaDescription> media = sdp.getMediaDescriptions();
        // One description per m= line, in order.
        assertEquals(3, media.size());
        assertEquals(MediaDirection.SEND_ONLY, media.get(0).getMode());
        // a disabled section is inactive whatever it says
        assertEquals(0, media.get(1).getPort());
        assertEquals(MediaDirection.NONE, media.get(1).getMode());
        // The limit comes from maxaveragebitrate in the audio fmtp line.
        assertEquals(20000, sdp.getMaxAverageBitrate());

        // Each direction is flipped to the answerer's view: audio SEND_ONLY becomes RECV_ONLY.
        // Disabled video stays NONE, and the data section turns the data channel on.
        CallConfig reversed = sdp.getReverseCallConfig();
        assertEquals(MediaDirection.RECV_ONLY, reversed.getAudioConfig());
        assertEquals(MediaDirection.NONE, reversed.getVideoConfig());
        assertEquals(20000, reversed.getMaxAudioBitrate());
        assertTrue(reversed.isDataChannelEnabled());
        // The session id is the number in the o= line.
        assertEquals("7967325669992560354", SDP.parseSessionId(SDP_TEXT));
    }

    @Test
    public void sdpIsRewrittenByCallConfig() {
        CallConfig config = new CallConfig(MediaDirection.SEND_ONLY, MediaDirection.NONE, 32000);
        String sdp = RTCHelper.changeSdpByCallConfig(SDP_TEXT, config, Call.TrickleIceMode.FULL);
        // Each section is cut out from its m= line to the next one.
        String audio = sdp.substring(sdp.indexOf("m=audio"), sdp.indexOf("m=video"));
        String video = sdp.substring(sdp.indexOf("m=video"), sdp.indexOf("m=application"));
        assertTrue(audio, audio.contains("a=sendonly\r\n") && !audio.contains("a=sendrecv"));
        assertTrue(video, video.contains("a=inactive\r\n") && !video.contains("a=recvonly"));
        // In FULL trickle mode the trickle option goes into the media section, and google-ice is
        // removed everywhere.
        assertTrue(audio, audio.contains("a=ice-options:trickle\r\n"));
        assertFalse(sdp, sdp.contains("google-ice"));
        // The config's 32000 replaces 20000, written with a space after the semicolon.
        assertTrue(audio, audio.contains("a=fmtp:111 minptime=10; maxaveragebitrate=32000\r\n"));
        // An H264 fmtp line is added right after its rtpmap line.
        assertTrue(video, video.contains("a=rtpmap:100 H264/90000\r\n"
                + "a=fmtp:100 profile-level-id=42e01f;level-asymmetry-allowed=1;packetization-mode=1\r\n"));

        // With trickle OFF and no bitrate in the config, the ice option and the fmtp line stay as
        // they were.
        String plain = RTCHelper.changeSdpByCallConfig(SDP_TEXT, new CallConfig(MediaDirection.SEND_RECV,
                MediaDirection.NONE), Call.TrickleIceMode.OFF);
        assertTrue(plain.contains("a=ice-options:google-ice") && !plain.contains("trickle"));
        assertTrue(plain.contains("a=fmtp:111 minptime=10;maxaveragebitrate=20000"));
    }

    @Test
    public void answersAndStreamsAreChecked() {
        // an offer that only sends audio, seen from the answerer
        CallConfig offer = new CallConfig(MediaDirection.RECV_ONLY, MediaDirection.NONE);
        // An answer may match the offer's view or be null.
        RTCHelper.assertValidCallConfig(offer, new CallConfig(MediaDirection.RECV_ONLY, MediaDirection.NONE));
        RTCHelper.assertValidCallConfig(offer, null);
        try {
            // The offer only lets the answerer receive audio, so an answer that sends audio is
            // refused.
            RTCHelper.assertValidCallConfig(offer, new CallConfig(MediaDirection.SEND_RECV, MediaDirection.NONE));
            fail("the answer cannot send back");
        } catch (IllegalArgumentException expected) {
            // only NONE or RECV_ONLY
        }

        // Receiving only needs no local stream, so an empty array passes; a sending config with
        // null streams does not.
        RTCHelper.assertValidStreams(offer, new MediaStream[0]);
        try {
            RTCHelper.assertValidStreams(new CallConfig(MediaDirection.SEND_ONLY, MediaDirection.NONE), null);
            fail("sending needs a stream");
        } catch (IllegalArgumentException expected) {
            // missing local streams
        }
    }

    @Test
    public void callConfigSurvivesJson() throws Exception {
        DataChannelOption option = new DataChannelOption();
        option.setOrdered(false);
        option.setMaxRetransmits(3);
        option.setProtocol("chat-v1");
        option.setId(5);
        CallConfig config = new CallConfig(MediaDirection.SEND_RECV, MediaDirection.RECV_ONLY, 32000,
                new DataChannelConfig("chat", option), new DataChannelConfig());

        // toJSON and onRehydration carry directions, bitrate and every data-channel option, and a
        // default channel config keeps its slot.
        CallConfig restored = new CallConfig();
        restored.onRehydration(config.toJSON());
        assertEquals(MediaDirection.SEND_RECV, restored.getAudioConfig());
        assertEquals(MediaDirection.RECV_ONLY, restored.getVideoConfig());
        assertEquals(32000, restored.getMaxAudioBitrate());
        assertEquals(2, restored.getDataChannelConfigs().length);
        DataChannelConfig channel = restored.getDataChannelConfigs()[0];
        assertEquals("chat", channel.getLabel());
        assertFalse(channel.getDataChannelOption().isOrdered());
        assertEquals(3, channel.getDataChannelOption().getMaxRetransmits());
        assertEquals("chat-v1", channel.getDataChannelOption().getProtocol());
        assertEquals(5, channel.getDataChannelOption().getId());

        // An empty config comes back with no media and no data channel.
        CallConfig none = new CallConfig();
        none.onRehydration(new CallConfig().toJSON());
        assertEquals(MediaDirection.NONE, none.getAudioConfig());
        assertFalse(none.isDataChannelEnabled());
    }

    @Test
    public void trickledCandidatesAreSplitBySection() {
        // Each a=mid line starts a section, and its position gives the m-line index: audio is 0,
        // video is 1. a=end-of-candidates yields no candidate, so two lines give two candidates.
        List<IceCandidate> candidates = RTCHelper.populateIceCandidateList("a=mid:audio\r\n"
                + "a=candidate:1 1 udp 2122260223 127.0.0.1 5000 typ host\r\n"
                + "a=end-of-candidates\r\n"
                + "a=mid:video\r\n"
                + "a=candidate:1 1 udp 2122260223 127.0.0.1 5002 typ host\r\n");
        assertEquals(2, candidates.size());
        assertEquals("audio", candidates.get(0).sdpMid);
        assertEquals(0, candidates.get(0).sdpMLineIndex);
        assertEquals("video", candidates.get(1).sdpMid);
        assertEquals(1, candidates.get(1).sdpMLineIndex);
        assertTrue(candidates.get(1).sdp.startsWith("a=candidate:1"));
        assertNotNull(candidates.get(1).sdp);
    }
}
