package oracle.wsc.android.call;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class used for representing a WebRTC SDP and retrieving the media directions from the SDP.
 */
final class SDP {
    /**
     * The media field "m" in the SDP.
     */
    public static final String SDP_MEDIA_FIELD = "m";
    /**
     * The attribute field "a" in the SDP.
     */
    public static final String SDP_ATTRIBUTE_FIELD = "a";
    /**
     * The origin field "o" in the SDP.
     */
    public static final String SDP_ORIGIN_FIELD = "o";

    public static final String SDP_MEDIA_LINE_PREFIX = SDP_MEDIA_FIELD + "=";
    public static final String SDP_ATTRIBUTE_PREFIX = SDP_ATTRIBUTE_FIELD + "=";
    public static final String SDP_MEDIA_TYPE_AUDIO = "audio";
    public static final String SDP_MEDIA_TYPE_VIDEO = "video";
    public static final String SDP_MEDIA_TYPE_APPLICATION = "application";
    public static final String SDP_AUDIO_LINE_HEADER = SDP_MEDIA_LINE_PREFIX + SDP_MEDIA_TYPE_AUDIO;
    public static final String SDP_VIDEO_LINE_HEADER = SDP_MEDIA_LINE_PREFIX + SDP_MEDIA_TYPE_VIDEO;

    public static final String SDP_RTPMAP_PREFIX = "a=rtpmap:"; // + <payloadtype> <codecname>/<samplerate> ...
    public static final String SDP_FMTP_PREFIX = "a=fmtp:"; // + <format> <param1>=<value1>;...

    private static final String MAB_RE_STRING = "maxaveragebitrate=(\\d*)";
    private static final Pattern MAB_PATTERN = Pattern.compile(MAB_RE_STRING);

    private final List<MediaDescription> mediaDescriptions = new LinkedList<>();
    private final String sdp;

    private int maxAverageBitrate;

    /**
     * Constructs a SDP instance based on a SDP string.
     *
     * @param sdp the sdp string
     */
    public SDP(String sdp) {
        this.sdp = sdp;

        MediaDescription media = null;
        // StringTokenizer splits on each CR or LF, so empty lines are skipped and bare LF line
        // ends also work.
        StringTokenizer tokenizer = new StringTokenizer(sdp, "\r\n");
        //Set of codec Ids that we need to parse
        HashSet<String> codecIds = new HashSet<>();
        //Go over the sdp, line by line
        while (tokenizer.hasMoreElements()) {
            String sdpLine = tokenizer.nextToken();
            String[] sdpParts = sdpLine.split("=", 2);

            if (sdpParts.length > 1) {
                String attributeName = sdpParts[0];
                String attributeValue = sdpParts[1];

                if (attributeName.equals(SDP_MEDIA_FIELD)) {
                    media = new MediaDescription(attributeValue);
                    mediaDescriptions.add(media);
                } else if (attributeName.equals(SDP_ATTRIBUTE_FIELD) && (media != null)) {
                    setMediaFromSdpAttributeField(media, attributeValue);
                }
                //Get the codecId as & when they come in
                if (isOpusRtpmap(sdpLine)) {
                    String id = getIdFromAttribute(SDP_RTPMAP_PREFIX, sdpLine);
                    // Skipping empty ids keeps lines without a numeric id from being treated as
                    // opus fmtp lines.
                    if (!id.isEmpty()) {
                        codecIds.add(id);
                    }
                }
                //Parse the fmtp(s) & look for the maxaveragebitrate
                //Also check if the codec id is in the set
                else if (isOpusFmtp(sdpLine, codecIds)) {
                    maxAverageBitrate = getMaxAverageBitrateFromFormat(sdpLine);
                }
            }
        }
    }

    //Method to check if the current line is fmtp line
    boolean isOpusFmtp(String line, HashSet<String> ids) {
        String id = getIdFromAttribute(SDP.SDP_FMTP_PREFIX, line);
        return ids.contains(id) && line.contains(SDP.SDP_FMTP_PREFIX);
    }

    //Method to check if the current line is rtpmap for the opus codec
    boolean isOpusRtpmap(String line) {
        // The leading space means the codec name must follow the payload type, e.g. "a=rtpmap:111
        // opus/48000/2".
        return line.contains(SDP_RTPMAP_PREFIX) && line.contains(" opus");
    }

    //Method to parse for the maxaveragebitrate from the fmtp line.
    int getMaxAverageBitrateFromFormat(String line) {
        //Keep the current value if the line has no valid maxaveragebitrate
        int mab = maxAverageBitrate;
        Matcher mabMatcher = MAB_PATTERN.matcher(line);
        if (mabMatcher.find()) {
            try {
                // "\d*" can match an empty value, and a value too large for an int also fails to
                // parse. Both keep the previous value.
                mab = Integer.parseInt(mabMatcher.group(1));
            } catch (NumberFormatException nfe) {
            }
        }
        return mab;
    }

    //Method to parse for an id from a line of the form <PREFIX><value>
    String getIdFromAttribute(String prefix, String attValue) {
        String id = "";
        // The prefix is used as a regex; "a=rtpmap:" and "a=fmtp:" contain no special characters.
        // The result is "" when there is no match, or when no digits follow the prefix.
        Pattern p = Pattern.compile(prefix + "(\\d*)");
        Matcher m = p.matcher(attValue);
        if (m.find()) {
            id = m.group(1);
        }
        return id;
    }

    /**
     * Returns the list of media descriptions in this SDP.
     *
     * @return the list of media descriptions
     */
    public List<MediaDescription> getMediaDescriptions() {
        return mediaDescriptions;
    }

    /**
     * Get a CallConfig from this SDP.
     *
     * @return the call config
     */
    public CallConfig getCallConfig() {
        // A missing audio or video section gives NONE, and a later section of the same type
        // overrides an earlier one. The bitrate is 0 when no opus fmtp value was found.
        MediaDirection videoMediaDirection = MediaDirection.NONE;
        MediaDirection audioMediaDirection = MediaDirection.NONE;
        DataChannelConfig[] dataChannelConfigs = null;

        for (MediaDescription media : getMediaDescriptions()) {
            if (media.getType().equals(SDP_MEDIA_TYPE_AUDIO)) {
                audioMediaDirection = media.getMode();
            } else if (media.getType().equals(SDP_MEDIA_TYPE_VIDEO)) {
                videoMediaDirection = media.getMode();
            } else if (media.getType().equals(SDP_MEDIA_TYPE_APPLICATION)) {
                if (dataChannelConfigs == null) {
                    // Any application section gives an empty array rather than null, which records
                    // that data channels are present.
                    dataChannelConfigs = new DataChannelConfig[0];
                }
            }
        }

        return new CallConfig(audioMediaDirection, videoMediaDirection, maxAverageBitrate, dataChannelConfigs);
    }

    /**
     * Get a reversed CallConfig from this SDP.
     *
     * @return the reversed call config
     */
    public CallConfig getReverseCallConfig() {
        CallConfig callConfig = getCallConfig();
        // Directions are flipped; the bitrate and data channels are copied as they are.
        return new CallConfig(callConfig.getAudioConfig().getOppositeDirection(),
                callConfig.getVideoConfig().getOppositeDirection(),
                callConfig.getMaxAudioBitrate(),
                callConfig.getDataChannelConfigs());
    }

    /* Set the direction/mode for this media description */
    private static void setMediaFromSdpAttributeField(MediaDescription media,
                                                      String attributeField) {
        MediaDirection mode = MediaDirection.getMediaDirection(attributeField);
        // Attributes that are not a direction leave the mode unchanged.
        if (mode != null) {
            media.setMode(mode);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        // Equality is by exact SDP text.
        return sdp.equals(((SDP) o).sdp);
    }

    @Override
    public int hashCode() {
        return sdp.hashCode();
    }

    /**
     * Parse the session ID from an SDP.
     *
     * @param sdp the sdp to be parsed.
     * @return the session ID, or null if the session ID cannot be parsed from the SDP.
     */
    public static String parseSessionId(String sdp) {
        String sessionId = null;
        String sdpLine;
        if (sdp != null) {
            StringTokenizer sdpTokenizer = new StringTokenizer(sdp, "\r\n");
            while (sdpTokenizer.hasMoreElements()) {
                sdpLine = sdpTokenizer.nextToken();
                // Ex. o=- 7967325669992560354 2 IN IP4 127.0.0.1
                // Tokens are separated by one space. Session id is the second token.
                if (sdpLine.startsWith(SDP_ORIGIN_FIELD)) {
                    // After removing "o=", the first space ends the username, and the session id
                    // runs up to the next space.
                    String value = sdpLine.substring(2); // "o="
                    int sessionIdStart = value.indexOf(' ') + 1; // after "-" token
                    int sessIdEnd = value.indexOf(' ', sessionIdStart);
                    sessionId = value.substring(sessionIdStart, sessIdEnd);
                    break;
                }
            }
        }
        return sessionId;
    }

    /**
     * Returns the global maxAverageBitrate value
     *
     * @return maxAverageBitrate value
     */
    public int getMaxAverageBitrate() {
        return maxAverageBitrate;
    }

    /**
     * Class used for representing a media description in a SDP.
     */
    static final class MediaDescription {
        private final String type;
        /**
         * A section without a direction attribute counts as SEND_RECV, and one with port 0 as
         * NONE.
         */
        private MediaDirection mode = MediaDirection.SEND_RECV;
        private final int port;

        public MediaDescription(String attributeValue) {
            // For example "audio 9 UDP/TLS/RTP/SAVPF 111" gives type "audio" and port 9; the rest
            // is kept in one piece. A port that is not numeric throws NumberFormatException.
            String[] mediaFieldAttributes = attributeValue.split(" ", 3);
            if (mediaFieldAttributes.length < 2) {
                throw new IllegalArgumentException("Malformed media-field in sdp " + attributeValue);
            }
            type = mediaFieldAttributes[0];
            port = Integer.parseInt(mediaFieldAttributes[1]);
            if (port == 0) {
                mode = MediaDirection.NONE;
            }
        }

        /**
         * Get the media type of this media description, e.g. audio or video.
         *
         * @return the type
         */
        public String getType() {
            return type;
        }

        /**
         * Get the media mode or direction for this media description.
         *
         * @return the media direction.
         */
        public MediaDirection getMode() {
            return mode;
        }

        /**
         * Set the media mode or direction for this media description. Only if a valid transport port
         * number is used. A media description in an offer with a zero port number means the offer 
         * does not support the media type.
         *
         * @param mode the media direction
         */
        public void setMode(MediaDirection mode) {
            // A section with port 0 stays NONE whatever its attributes say.
            if (port != 0) {
                this.mode = mode;
            }
        }

        /**
         * Get the transport port of this media description.
         *
         * @return the port
         */
        public int getPort() {
            return port;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            MediaDescription other = (MediaDescription) o;
            // The port does not take part in equality.
            return mode == other.mode &&
                    type.equals(other.type);
        }

        @Override
        public int hashCode() {
            return 31 * type.hashCode() + mode.hashCode();
        }
    }
}
