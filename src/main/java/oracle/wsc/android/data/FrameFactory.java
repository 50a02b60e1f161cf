package oracle.wsc.android.data;

/**
* Creates different types of frames, initial request frame, response frame, session messages and session notifications.
* Created frame is correctly initialized without specific payloads or headers.
*
*/
public final class FrameFactory
{
    private FrameFactory()
    {
        // Utility class
    }

    /**
     * Creates sendable frame with necessary replying information set
     *
     * @param type frame type (REQUEST, RESPONSE, ...)
     * @param verb frame verb (connect, start, ...)
     * @param pack package type
     * @param sessionId session Id
     * @param subSessionId subSession Id 
     * @param correlationId correlationId
     * @return complete frame with all header and control information in place
     */
    public static Frame createFrame(Control.Type type, String verb, String pack, String sessionId, String subSessionId, String correlationId)
    {
        // The setters skip null arguments, so a missing id is simply omitted from the new frame.
        Frame frame = new Frame();
        Control c = frame.getControl();
        c.setType(type);
        c.setPackageType(pack);
        c.setSessionId(sessionId);
        c.setSubSessionId(subSessionId);
        c.setCorrelationId(correlationId);
        frame.getHeaders().setAction(verb);
        return frame;
    }

    /**
     * Creates error frame with necessary replying information set
     *
     * @param orig Original frame
     * @param code Custom error code
     * @param reason Description of error
     * @return new frame with all valid error information sent to peer
     */
    public static Frame createError(Frame orig, int code, String reason)
    {

        Frame frame = createFrame(orig, Control.Type.ERROR);
        // Copies the sequence of the original frame into the error frame.
        frame.getControl().setSequence(orig.getControl().getSequence());
        frame.getHeaders().setErrorCode(code);
        frame.getHeaders().setReason(reason);
        return frame;
    }

    /**
     * Creates an acknowledge frame from the original frame control information for RELIABLE transport support
     *
     * @param orig Original frame
     * @return complete acknowledge frame
     */
    public static Frame createAck(Frame orig)
    {

        Frame frame = createFrame(orig, Control.Type.ACKNOWLEDGEMENT);
        // The acknowledgement carries the sequence of the frame it acknowledges.
        frame.getControl().setSequence(orig.getControl().getSequence());
        return frame;
    }

    /**
     * Creates sendable frame with necessary reply information set for a given frame type
     *
     * @param orig frame to respond to
     * @param type frame type (RESPONSE, ...)
     * @return complete frame with all header and control information in place
     */
    public static Frame createFrame(Frame orig, Control.Type type)
    {
        // Copies action, package type, session, subsession and correlation ids from the original.
        // Sequence, other headers and payload are not carried over.
        Control c = orig.getControl();
        return createFrame(type, orig.getHeaders().getAction(), c.getPackageType(), c.getSessionId(),
                c.getSubSessionId(), c.getCorrelationId());
    }

}
