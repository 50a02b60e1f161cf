package oracle.wsc.android.call;

import java.util.Map;

import oracle.wsc.android.data.Frame;

import org.webrtc.MediaStream;

/**
 * Interface represents the handlers for each state of the call.
 *
 */
interface CallStateHandler {

    // -------------------------------------------------------------------- //

    /**
     * Invoked when a request frame is received.
     */
    void doRequest(final Call call, final Frame frame);

    // -------------------------------------------------------------------- //

    /**
     * Invoked when a response frame is received.
     */
    void doResponse(final Call call, final Frame frame);

    // -------------------------------------------------------------------- //

    /**
     * Invoked when a message frame is received.
     */
    void doMessage(final Call call, final Frame frame);

    // -------------------------------------------------------------------- //

    /**
     * Invoked when an error frame is received.
     */
    void doError(final Call call, final Frame frame);

    // -------------------------------------------------------------------- //

    /**
     * Start the call.
     */
    void doStart(final Call call, final CallConfig conf, final Map<String, ?> headers, final MediaStream... localStreams);

    // -------------------------------------------------------------------- //

    /**
     * Accept or Answered the call.
     */
    void doAccept(final Call call, final CallConfig conf, final Map<String, ?> headers, final MediaStream[] localStreams);

    // -------------------------------------------------------------------- //

    /**
     * Reject the call.
     */
    void doDecline(final Call call, final int statusCode, final Map<String, ?> headers);

    // -------------------------------------------------------------------- //

    /**
     * Update the call.
     */
    void doUpdate(final Call call, final CallConfig conf, final Map<String, ?> headers, final MediaStream[] localStreams);

    // -------------------------------------------------------------------- //

    /**
     * End the call.
     */
    void doEnd(final Call call, final Map<String, ?> headers);

}
