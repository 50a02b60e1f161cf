package oracle.wsc.android.messaging;

/**
 * Class representing a messaging message.
 */
public final class MessagingMessage {

    /**
     * Fields are assigned only in the constructor and have no setters, so an instance does not
     * change after creation.
     */
    private String messageId;
    private String content;
    private String initiator;
    private String target;
    /**
     * Correlation ID of an incoming request, echoed back by accept and reject; null for messages
     * created by send.
     */
    private String correlationId;

    /**
     * Constructor.
     * 
     * @param messageId
     *        Message ID.
     * @param content
     *        Content.
     * @param initiator
     *        Initiator.
     * @param target
     *        Target.
     * @param correlationId
     *        Correlation ID.
     */
    MessagingMessage(String messageId, String content, String initiator, String target,
            String correlationId) {
        this.messageId = messageId;
        this.content = content;
        this.initiator = initiator;
        this.target = target;
        this.correlationId = correlationId;
    }

    /**
     * Returns a message ID.
     * 
     * @return Message ID.
     */
    public String getMessageId() {
        // Equals the subsession ID under which the message is retained.
        return messageId;
    }

    /**
     * Returns content.
     * 
     * @return Content.
     */
    public String getContent() {
        return content;
    }

    /**
     * Returns initiator.
     * 
     * @return Initiator.
     */
    public String getInitiator() {
        return initiator;
    }

    /**
     * Returns target.
     * 
     * @return Target.
     */
    public String getTarget() {
        return target;
    }

    /**
     * Returns correlation ID.
     * 
     * @return Correlation ID.
     */
    String getCorrelationId() {
        return correlationId;
    }
}
