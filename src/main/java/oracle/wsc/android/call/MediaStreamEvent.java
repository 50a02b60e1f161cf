package oracle.wsc.android.call;

/**
 * Events for media streams on the local and on the remote peer connection, each with added,
 * removed and error.
 */
public enum MediaStreamEvent {
    /**
     * A stream is added to local peer connection
     */
    LOCAL_STREAM_ADDED,
    /**
     * A stream is removed from local peer connection
     */
    LOCAL_STREAM_REMOVED,
    /**
     * An error occurred on local stream operation
     */
    LOCAL_STREAM_ERROR,
    /**
     * A stream is added to remote peer connection
     */
    REMOTE_STREAM_ADDED,
    /**
     * A stream is removed from remote peer connection
     */
    REMOTE_STREAM_REMOVED,
    /**
     * An error occurred on remote stream operation
     */
    REMOTE_STREAM_ERROR
}
