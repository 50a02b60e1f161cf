package oracle.wsc.android.call;

import java.util.HashMap;
import java.util.Map;

/**
 * Class represents all possible media direction states.
 *
 */
public enum MediaDirection {
    /**
     * Inactive - Neither Frames nor media are transmitted over this connection.
     */
    NONE("inactive"),
    /**
     * Send/Receive - Frames and media are sent both to and from the remote user.
     */
    SEND_RECV("sendrecv"),
    /**
     * Send only - Frames and media are sent to the remote user only.
     */
    SEND_ONLY("sendonly"),
    /**
     * Receive only - Frames and media are received from the remote user only.
     */
    RECV_ONLY("recvonly");

    /**
     * Keyed by toString, which returns the wire value such as "sendrecv", not the constant name.
     */
    private static Map<String, MediaDirection> mediaDirectionMap = new HashMap<String, MediaDirection>();

    private String value;

    // -------------------------------------------------------------------- //

    static {
        for (MediaDirection mediaDirection : values()) {
            mediaDirectionMap.put(mediaDirection.toString(), mediaDirection);
        }
    }

    // -------------------------------------------------------------------- //

    MediaDirection(String value) {
        this.value = value;
    }

    // -------------------------------------------------------------------- //

    public String getValue() {
        return value;
    }

    // -------------------------------------------------------------------- //

    public MediaDirection getOppositeDirection() {
        MediaDirection result = this;
        // Only SEND_ONLY and RECV_ONLY swap; NONE and SEND_RECV are their own opposite.
        switch (this) {
            case RECV_ONLY:
                result = SEND_ONLY;
                break;
            case SEND_ONLY:
                result = RECV_ONLY;
        }

        return result;
    }

    // -------------------------------------------------------------------- //

    public static MediaDirection getMediaDirection(final String value) {
        // The lookup is by wire value, for example "recvonly" gives RECV_ONLY. A constant name
        // such as "RECV_ONLY" or any unknown string returns null.
        return mediaDirectionMap.get(value);
    }

    // -------------------------------------------------------------------- //

    @Override
    public String toString() {
        // Returns the wire value rather than the constant name, and the lookup map relies on this.
        return value;
    }
}
