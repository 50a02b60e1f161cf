package oracle.wsc.android.messaging;

import oracle.wsc.android.data.Frame;
import oracle.wsc.android.session.SubSession;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Messaging sub session.
 */
class Messaging extends SubSession {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(Messaging.class);

    /**
     * Request message retained with this subsession; getMessage in the package reads it back by
     * subsession ID, and dispose clears it.
     */
    private MessagingMessage messagingMessage;

    /**
     * Create a client-initiated Messaging subsession.
     * 
     * @param mp
     *        Package.
     */
    Messaging(MessagingPackage mp) {
        // The ID returned by getId() after this constructor becomes the message ID and correlation
        // ID that MessagingPackage.send returns.
        super(mp);
    }

    /**
     * Create a server-initialized Messaging subsession.
     * 
     * @param mp
     *        Package.
     * @param id
     *        Subsession ID.
     */
    Messaging(MessagingPackage mp, String id) {
        // The ID comes from the incoming request frame, so accept and reject can find this
        // subsession by the message ID.
        super(mp, id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void dispose() {
        messagingMessage = null;
    }

    /**
     * {@inheritDoc}
     * 
     * @param frame
     *        The frame as delivered.
     */
    @Override
    protected void onMessage(Frame frame) {
        // Frames reach the package's handler only when the owner is a MessagingPackage; any other
        // owner just logs them.
        if (getPackage() instanceof MessagingPackage) {
            ((MessagingPackage) getPackage()).onMessage(frame);
        } else {
            LOGGER.warn("Unhandled frame: {} ", frame);
        }
    }

    /**
     * {@inheritDoc}.
     * 
     * @param jobj
     *        The JSON object.
     */
    @Override
    protected void onRehydration(JSONObject jobj) throws JSONException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JSONObject toJSON() throws JSONException {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleRelayFailed() {

    }

    /**
     * Returns a messaging message.
     * 
     * @return Messaging message.
     */
    MessagingMessage getMessagingMessage() {
        return messagingMessage;
    }

    /**
     * Sets a messaging message.
     * 
     * @param messagingMessage
     *        Messaging message.
     */
    void setMessagingMessage(MessagingMessage messagingMessage) {
        this.messagingMessage = messagingMessage;
    }

    /**
     * Sends a frame over the MessagingSubSession.
     * 
     * @param frame
     *        The frame to send
     */
    void sendFrame(Frame frame) {
        // Lets the package send through this subsession's inherited sendMessage.
        sendMessage(frame);
    }

}
