/*
 * Builds WebRTC peer connections and rewrites SDP text before it is used. The
 * PeerConnectionFactory is a shared static field, so setPeerConnectionFactory must run before
 * createPeerConnection. changeSdpByCallConfig drives the rewrite: it may strip the google-ice
 * option, sets each audio and video section's direction through changeMDirection, swaps or appends
 * the trickle option, then applies an opus bitrate cap and default H264 fmtp lines. Other helpers
 * split candidate text into IceCandidate objects, merge ICE server lists, build offer constraints
 * and check call configs and local streams.
 */
package oracle.wsc.android.call;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.wsc.android.session.IceServerConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

/**
 * Has only static members, and the private constructor stops instances.
 */
final class RTCHelper {
    public static final String TRICKLE_ICE_SDP_ATTRIBUTE = "a=ice-options:trickle";
    private static final String ICE_GOOGLE_ATTRIBUTE = "a=ice-options:google-ice";
    private static final Logger log = LoggerFactory.getLogger(RTCHelper.class);
    private static final String AUDIO_OFFER_CONSTRAINT = "OfferToReceiveAudio";
    private static final String VIDEO_OFFER_CONSTRAINT = "OfferToReceiveVideo";
    private static final String FMTPLINE = "a=fmtp:";

    /**
     * Stays null until setPeerConnectionFactory is called, and createPeerConnection uses it
     * without a check.
     */
    private static PeerConnectionFactory peerConnectionFactory;
    public static final String MAXAVERAGEBITRATE = "maxaveragebitrate";
    public static final String MAXAVERAGEBITRATE_EQUALS = " " + MAXAVERAGEBITRATE + "=";

    /**
     * Keyed by the opposite of the offer's audio direction, each entry lists the audio directions
     * an answer may carry; SEND_RECV accepts every direction and NONE accepts only NONE.
     */
    private static Map<MediaDirection, List<MediaDirection>> offerAnswerMediaDirections = new EnumMap<>(MediaDirection.class);

    static {
        offerAnswerMediaDirections.put(MediaDirection.SEND_ONLY, Arrays.asList(MediaDirection.NONE, MediaDirection.RECV_ONLY));
        offerAnswerMediaDirections.put(MediaDirection.RECV_ONLY, Arrays.asList(MediaDirection.NONE, MediaDirection.SEND_ONLY));
        offerAnswerMediaDirections.put(MediaDirection.SEND_RECV, Arrays.asList(MediaDirection.values()));
        offerAnswerMediaDirections.put(MediaDirection.NONE, Arrays.asList(MediaDirection.NONE));
    }

    private RTCHelper() {
    }

    public static PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
                                                      PeerConnection.Observer observer) {
        MediaConstraints mediaConstraints = new MediaConstraints();

        // Added as optional constraints, so the factory treats them as preferences rather than
        // requirements.
        mediaConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        mediaConstraints.optional.add(new MediaConstraints.KeyValuePair("googCpuOveruseDetection", "false"));

        log.debug("PeerConnection: createPeerConnection(iceServers: {}, mediaConstraints: {})",
                iceServers, mediaConstraints);
        // The finally block logs completion whether the factory returns or throws.
        try {
            return peerConnectionFactory.createPeerConnection(iceServers, mediaConstraints, observer);
        } finally {
            log.debug("PeerConnection: createPeerConnection() done!");
        }
    }

    //Method to set the peerconnection factory
    public static void setPeerConnectionFactory(PeerConnectionFactory pcf) {
        peerConnectionFactory = pcf;
    }

    //Method to return the list of ice servers. Merges the ice servers from the ice server config and the system list
    public static List<PeerConnection.IceServer> getIceServers(IceServerConfig iceServerConfig, List<IceServerConfig.IceServer> systemIceServers) {
        // Config servers come first, then system servers, in their list order and without removing
        // duplicates; a null config or null server list adds nothing, but systemIceServers is
        // iterated directly and must be non-null.
        List<PeerConnection.IceServer> result = new ArrayList<>();
        if ((iceServerConfig != null) && (iceServerConfig.getIceServers() != null)) {
            for (IceServerConfig.IceServer iceServer : iceServerConfig.getIceServers()) {
                result.add(new PeerConnection.IceServer(iceServer.getUrl(), iceServer.getUsername(), iceServer.getPassword()));
            }
        }

        for (IceServerConfig.IceServer iceServer : systemIceServers) {
            result.add(new PeerConnection.IceServer(iceServer.getUrl(), iceServer.getUsername(), iceServer.getPassword()));
        }
        return result;
    }

    //Method to create media constraints
    public static MediaConstraints createMediaConstraints(CallConfig callConfig) {
        MediaConstraints mediaConstraints = new MediaConstraints();

        // The receive flags of the call config become "true" or "false" values for the mandatory
        // offer keys.
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_OFFER_CONSTRAINT, String.valueOf(callConfig.shouldReceiveAudio())));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(VIDEO_OFFER_CONSTRAINT, String.valueOf(callConfig.shouldReceiveVideo())));
        mediaConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        return mediaConstraints;
    }

    //Validates the offer and answer are correct
    public static void assertValidCallConfig(CallConfig offer, CallConfig answer) {
        if (answer != null) {
            if (log.isDebugEnabled()) {
                log.debug("Offer:" + offer + " Answer: " + answer);
            }
            // If the offer's opposite audio direction is RECV_ONLY, the allowed list is NONE or
            // SEND_ONLY, so an answer with SEND_RECV audio throws; a null answer skips the check.
            List<MediaDirection> answerDirections = offerAnswerMediaDirections.get(offer.getAudioConfig().getOppositeDirection());

            if (!answerDirections.contains(answer.getAudioConfig())) {
                throw new IllegalArgumentException("Invalid call config. Expected: " +
                        answerDirections + " Got: " + answer);
            }
        }
    }

    // The following function is used to populate the candidate(String) from
    // the SDP into the IceCandidate object.
    public static List<IceCandidate> populateIceCandidateList(String candidates) {
        // Each a=mid: line starts a new section and raises the index from -1, so the first section
        // gets index 0; its name is the text between the first and second colon. Lines before any
        // mid, and end-of-candidates lines, are dropped. For example, "a=mid:audio", "cand1",
        // "a=mid:video", "cand2" gives (audio,0,cand1) and (video,1,cand2).
        String[] lines = candidates.split("\r\n");

        String midName = null;
        List<IceCandidate> candidateList = new ArrayList<>();
        int index = -1;
        for (int i = 0; i < lines.length; i++) {
            int midLine = lines[i].indexOf("a=mid:");
            if (midLine >= 0) {
                midName = lines[i].split(":")[1];
                index++;
            } else if (midName != null && lines[i].indexOf("end-of-candidates") < 0) {
                candidateList.add(new IceCandidate(midName, index, lines[i]));
            }
        }
        return candidateList;
    }

    //method to remove Video Orientation
    public static String removeVideoOrientation(String sdp) {
        // The character class keeps each match inside one line, and the trailing CRLF is removed
        // with it, so no blank line is left.
        String orientationLineReg = "a=extmap\\:[^\r\n]*\\:video-orientation\r\n";
        return sdp.replaceAll(orientationLineReg, "");
    }

    //method to modify SDP based on call config
    public static String changeSdpByCallConfig(String sdp, CallConfig config,
                                               Call.TrickleIceMode trickleMode) {
        String newSdp = sdp;
        //Disable the audio/video if their corrst. audio/video config is null/none
        if ((config.getAudioConfig() == null || config.getAudioConfig() == MediaDirection.NONE) &&
                (config.getVideoConfig() == null || config.getVideoConfig() == MediaDirection.NONE)) {
            // remove the google-ice if the audio/video is inactive.
            int startIndex = -1;
            int endIndex = -1;

            // Only when both media are null or NONE: the cut runs from the google-ice attribute to
            // the start of the next a= after it, so the attribute's line ending goes with it.
            startIndex = newSdp.indexOf(ICE_GOOGLE_ATTRIBUTE);
            if (startIndex > -1) {
                endIndex = newSdp.indexOf("a=", startIndex + ICE_GOOGLE_ATTRIBUTE.length());
                newSdp = newSdp.substring(0, startIndex) + newSdp.substring(endIndex);
            }
        }

        // Only the first m=audio section is rewritten; a null audio config is written as NONE's
        // direction.
        int aIdx = newSdp.indexOf(SDP.SDP_AUDIO_LINE_HEADER);
        if (aIdx > -1) {
            newSdp = changeMDirection(newSdp, aIdx, SDP.SDP_AUDIO_LINE_HEADER,
                    formatDirection(config.getAudioConfig()), trickleMode);
        }

        // Searched again in the new text, because the audio rewrite can change offsets.
        int vIdx = newSdp.indexOf(SDP.SDP_VIDEO_LINE_HEADER);
        if (vIdx > -1) {
            newSdp = changeMDirection(newSdp, vIdx, SDP.SDP_VIDEO_LINE_HEADER,
                    formatDirection(config.getVideoConfig()), trickleMode);
        }

        // Catches google-ice attributes outside the two media sections, such as session-level
        // ones.
        if (trickleMode != Call.TrickleIceMode.OFF) {
            newSdp = newSdp.replaceAll(ICE_GOOGLE_ATTRIBUTE, TRICKLE_ICE_SDP_ATTRIBUTE);
        }

        if (config.hasMaxAudioBitrate()) {
            newSdp = changeSDPForMaxBitRate(newSdp, config.getMaxAudioBitrate());
        }

        // Runs for every config, whatever its media directions.
        newSdp = changeSdpForH264(newSdp);

        return newSdp;
    }

    //Logic for changing the SDP for maximum bit rate (opus)
    private static String changeSDPForMaxBitRate(String sdp, int newBitrate) {

        if (sdp == null) {
            return sdp;
        }
        ArrayList<String> codecIds = new ArrayList<>();
        String sdpLines[] = sdp.split("\r\n");

        //Find all a=rtpmap: lines where the codec is opus
        for (String line : sdpLines) {
            // Any line containing opus is read as an rtpmap line: the id is the text after the
            // length of "a=rtpmap:" up to the first space, so "a=rtpmap:111 opus/48000/2" gives
            // "111".
            if (line.contains("opus")) {
                String id = line.substring(SDP.SDP_RTPMAP_PREFIX.length()).split(" ")[0];
                codecIds.add(id);
            }
        }

        Log.i("RTCHelper", "SDP is " + sdp);
        for (String id : codecIds) {
            Log.i("RTCHelper","codec id is " + id);
        }

        for (String id : codecIds) {
            String fmtpId = FMTPLINE + id;
            Log.i("RTCHelper","Looking for fmtpline " + fmtpId);
            for (int sdpLineIndex = 0; sdpLineIndex < sdpLines.length; sdpLineIndex++) {
                //Find an a= line for each codecId of the form a=fmtp:<codecid>
                if (sdpLines[sdpLineIndex].contains(fmtpId)) {
                    Log.i("RTCHelper","Line " + sdpLines[sdpLineIndex] + " contains " + fmtpId);
                    // The parameters are everything after "a=fmtp:<id>", trimmed.
                    String paramString = sdpLines[sdpLineIndex].substring(fmtpId.length()).trim();
                    if (paramString.contains(MAXAVERAGEBITRATE)) {
                        Log.i("RTCHelper","Line already has " + MAXAVERAGEBITRATE);
                        // The pattern takes any spaces before the name and one to eight digits.
                        // With 32000, "minptime=10;maxaveragebitrate=20000" becomes "minptime=10;
                        // maxaveragebitrate=32000", because the replacement adds a space.
                        String reMAB = " *" + MAXAVERAGEBITRATE + "=\\d{1,8}";
                        sdpLines[sdpLineIndex] = fmtpId + " " + paramString.replaceAll(reMAB, " " + MAXAVERAGEBITRATE + "=" + newBitrate);
                        Log.i("RTCHelper","Updated line with new bitrate: " + sdpLines[sdpLineIndex]);
                    } else {

                        Log.i("RTCHelper","Constructing param line from " + paramString);
                        // Without an existing value the cap is put first, so "minptime=10" becomes
                        // "maxaveragebitrate=32000;minptime=10".
                        sdpLines[sdpLineIndex] = fmtpId + " " + MAXAVERAGEBITRATE + "=" + newBitrate + ";" + paramString;
                        Log.i("RTCHelper","Added parameter " + sdpLines[sdpLineIndex]);
                    }
                }
            }
        }
        // Lines are rejoined with CRLF and one CRLF is appended, so the result ends in CRLF even
        // if the input did not.
        return TextUtils.join("\r\n", sdpLines) + "\r\n";
    }

    //Method to add a default fmtp line after each H264 rtpmap line that has none
    private static String changeSdpForH264(String sdp) {
        String newSdp = "";
        // Matches an rtpmap line for H264 or h264 with a non-space suffix such as "/90000" and its
        // CRLF, so each match ends where the next line starts.
        Pattern h264RtpmapPattern = Pattern.compile(SDP.SDP_RTPMAP_PREFIX + "(\\d+)\\s+[Hh]264[^\\s\\r\\n]+\r\n");
        Matcher m = h264RtpmapPattern.matcher(sdp);
        int startIndex = 0;
        int endIndex = 0;

        while (m.find()) {
            String payloadTypeNumber = m.group(1);
            String fmtpHeader = SDP.SDP_FMTP_PREFIX + payloadTypeNumber;
            // Any fmtp line for this payload type anywhere in the SDP counts, so an existing one
            // is never duplicated.
            boolean hasFmtp = sdp.indexOf(fmtpHeader) > -1;

            String fmtp = "";
            if (!hasFmtp) {
                fmtp = fmtpHeader + " profile-level-id=42e01f;level-asymmetry-allowed=1;packetization-mode=1\r\n";
            }
            endIndex = m.end();
            // Copies the text from the previous match end through this rtpmap line, then the
            // default fmtp line, or nothing when the SDP already has one.
            newSdp += sdp.substring(startIndex, endIndex) + fmtp;
            startIndex = endIndex;
        }
        // endIndex stays 0 only when nothing matched, in which case the SDP is returned unchanged.
        if (endIndex > 0) {
            newSdp += sdp.substring(endIndex);
        } else {
            newSdp = sdp;
        }
        return newSdp;
    }

    public static PeerConnectionFactory getPeerConnectionFactory() {
        return peerConnectionFactory;
    }

    //Method to validate the local media streams
    public static void assertValidStreams(CallConfig callConfig, MediaStream[] localStreams) {
        // Sending audio or video needs at least one local stream; a null array counts as empty,
        // and receive-only or NONE configs need none.
        boolean needStreams = callConfig.shouldSendAudio() || callConfig.shouldSendVideo();
        boolean hasStreams = (localStreams != null && localStreams.length > 0);
        if (needStreams && !hasStreams) {
            throw new IllegalArgumentException("Missing local streams");
        }
    }

    //Method to prefix the media direction string with "a=" value
    private static String formatDirection(MediaDirection configDirection) {
        // A null direction is written as NONE's value, so a missing media config turns its section
        // off.
        return (configDirection == null) ?
                "a=" + MediaDirection.NONE.getValue()
                : "a=" + configDirection.getValue();
    }

    //Method to change the SDP for a media config change
    private static String changeMDirection(String sdp, int stIdx, String mLineHeader,
                                           String replaceDirection, Call.TrickleIceMode trickleMode) {
        String remains = "";
        //Find out the other m lines in this sdp, so that they are not replaced.
        int nextMlineIdx = sdp.indexOf("m=", stIdx + mLineHeader.length());
        String mPart;
        if (nextMlineIdx > -1) {
            mPart = sdp.substring(stIdx, nextMlineIdx);
            remains = sdp.substring(nextMlineIdx);
        } else {
            mPart = sdp.substring(stIdx);
        }
        int index;

        //Replace the media direction in the SDP
        for (MediaDirection mediaDirection : MediaDirection.values()) {
            String mediaEnabledLine = "a=" + mediaDirection.getValue();
            index = mPart.indexOf(mediaEnabledLine);
            if (index >= 0) {
                mPart = mPart.replace(mediaEnabledLine, replaceDirection);
            }
        }

        if (trickleMode != Call.TrickleIceMode.OFF) {
            // If the section has no google-ice attribute, the trickle attribute is appended at the
            // section's end, just before the next m= line, which keeps its CRLF layout.
            if (mPart.indexOf(ICE_GOOGLE_ATTRIBUTE) > 0) {
                mPart = mPart.replaceAll(ICE_GOOGLE_ATTRIBUTE, TRICKLE_ICE_SDP_ATTRIBUTE);
            } else {
                mPart = mPart + TRICKLE_ICE_SDP_ATTRIBUTE + "\r\n";
            }
        }

        // Text before the section and after it is kept as it was; only the section is replaced.
        return sdp.substring(0, stIdx) + mPart + remains;
    }

    // remove Audio/Video part from SDP
    private static String removeAudioVideoPart(String sdp, String mLineHeader) {
        String newSdp = sdp;
        int startIndex = newSdp.indexOf(mLineHeader);
        if (startIndex <= -1) {
            return newSdp;
        }

        //find out the other "m=" line.
        int endIndex = newSdp.indexOf("m=", startIndex + mLineHeader.length());

        if (endIndex <= -1) {
            return newSdp.substring(0, startIndex);
        }

        return newSdp.substring(0, startIndex) + newSdp.substring(endIndex);
    }
}
