package oracle.wsc.android.messaging;

import java.util.Collection;
import java.util.Map;

import oracle.wsc.android.constants.StatusCode;
import oracle.wsc.android.data.Action;
import oracle.wsc.android.data.Control;
import oracle.wsc.android.data.Frame;
import oracle.wsc.android.data.FrameFactory;
import oracle.wsc.android.data.Headers;
import oracle.wsc.android.session.JSONHandler;
import oracle.wsc.android.session.SubSession;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Messaging package.
 */
public class MessagingPackage extends oracle.wsc.android.session.Package {
    
    /**
     * Messaging package type.
     */
    public static final String PACKAGE_TYPE = "messaging";
    
    private static final Logger LOGGER =
            LoggerFactory.getLogger(MessagingPackage.class);
    
    /**
     * While null, incoming frames are only logged; responses then neither reach a callback nor
     * remove their subsession.
     */
    private Observer observer;

    /**
     * Constructor.
     */
    public MessagingPackage() {
        super(PACKAGE_TYPE);
    }
    
    /**
     * Messaging observer abstract class for receiving message events.
     */
    public static abstract class Observer {
        
        /**
         * Observer callback for receiving messages.
         * 
         * @param message
         *        Message.
         * @param extHeaders
         *        Map of extension headers.
         */
        public abstract void onNewMessage(MessagingMessage message, Map<String, ?> extHeaders);
        
        /**
         * Observer callback for success response received for a previous
         * message.
         * 
         * @param response
         *        Messaging message from request owner.
         * @param extHeaders
         *        Map of extension headers.
         */
        public abstract void onSuccessResponse(MessagingMessage response,
                Map<String, ?> extHeaders);
        
        /**
         * Observer callback for error response received for a previous
         * message.
         * 
         * @param response
         *        Messaging message from request owner.
         * @param errorCode
         *        Message response error code.
         * @param reason
         *        Reason for error.
         * @param extHeaders
         *        Map of extension headers.
         */
        public abstract void onErrorResponse(MessagingMessage response,
                StatusCode errorCode, String reason, Map<String, ?> extHeaders);
        
    }

    /**
     * Sends a messaging content to a target.
     * 
     * @param content
     *        Content.
     * @param target
     *        Target.
     * @param extHeaders
     *        Map of headers.
     * 
     * @return Message ID.
     */
    public String send(String content, String target, Map<String, ?> extHeaders) {
        // This subsession's ID is used as the message ID, the frame's subsession ID and the
        // returned value.
        Messaging messagingSub = new Messaging(this);
        String correlationId = messagingSub.getId();

        // A new request has no peer correlation ID to echo, hence null.
        Frame frame =
                FrameFactory.createFrame(Control.Type.REQUEST, Action.SEND.getValue(),
                        PACKAGE_TYPE, getSession().getSessionId(),
                        correlationId, null);
        Headers headers = frame.getHeaders();
        headers.setInitiator(getSession().getUserName());
        headers.setTarget(target);
        headers.setExtensionHeaders(extHeaders);
        frame.getPayload().setContent(content);

        // The initiator is read back from the headers, so the retained copy matches what was sent.
        MessagingMessage messagingMessage =
                new MessagingMessage(correlationId, content,
                        headers.getInitiator(), target, null);
        // Retain the request message with the messaging subsession
        messagingSub.setMessagingMessage(messagingMessage);
        // Registered before sending, so a response processed right after the send still finds the
        // message via getMessage and reaches the observer.
        putSubSession(messagingSub);

        messagingSub.sendFrame(frame);

        return correlationId;
    }

    /**
     * Accepts a messaging message.
     * 
     * @param message
     *        Messaging message.
     * @param extHeaders
     *        Map of extension headers.
     */
    public void accept(MessagingMessage message, Map<String, ?> extHeaders) {
        // The message ID is the subsession ID under which onMessage retained the request.
        String correlationId = message.getMessageId();

        // The request's correlation ID is echoed back so the peer can match this reply.
        Frame frame =
                FrameFactory.createFrame(Control.Type.RESPONSE, Action.SEND.getValue(),
                        PACKAGE_TYPE, getSession().getSessionId(),
                        correlationId, message.getCorrelationId());
        Headers headers = frame.getHeaders();
        headers.setInitiator(message.getInitiator());
        headers.setTarget(message.getTarget());
        headers.setExtensionHeaders(extHeaders);
        Control control = frame.getControl();
        // The reply is marked FINAL.
        control.setMessageState(Control.MessageState.FINAL);

        // The message must still be pending: its subsession is removed after any reply, so a
        // second accept or reject for it finds nothing.
        Messaging messagingSub = (Messaging) getSubSession(correlationId);
        messagingSub.sendFrame(frame);
        // After this, getMessage returns null for the message.
        removeSubSession(correlationId);
    }

    /**
     * Rejects a messaging message.
     * 
     * @param message
     *        Messaging message.
     * @param errorCode
     *        Error code.
     * @param reason
     *        The user-visible reason.
     * @param extHeaders
     *        Map of headers.
     */
    public void reject(MessagingMessage message, StatusCode errorCode,
            String reason, Map<String, ?> extHeaders) {
        String correlationId = message.getMessageId();

        Frame frame =
                FrameFactory.createFrame(Control.Type.ERROR, Action.SEND.getValue(),
                        PACKAGE_TYPE, getSession().getSessionId(),
                        correlationId, message.getCorrelationId());
        Headers headers = frame.getHeaders();
        headers.setInitiator(message.getInitiator());
        headers.setTarget(message.getTarget());
        // errorCode is dereferenced, so it must not be null.
        headers.setErrorCode(errorCode.getCode());
        headers.setReason(reason);
        headers.setExtensionHeaders(extHeaders);

        Messaging messagingSub = (Messaging) getSubSession(correlationId);
        messagingSub.sendFrame(frame);
        removeSubSession(correlationId);
    }

    /**
     * Returns a messaging message.
     * 
     * @param correlationId
     *        Message ID.
     * 
     * @return Messaging message.
     */
    public MessagingMessage getMessage(String correlationId) {
        // Null when no subsession exists for the ID or it is not a Messaging subsession.
        MessagingMessage message = null;
        SubSession sub = getSubSession(correlationId);
        if (sub instanceof Messaging) {
            Messaging messagingSub = (Messaging) sub;
            message = messagingSub.getMessagingMessage();
        }
        return message;
    }

    /**
     * Sets an observer.
     * 
     * @param observer
     *        Messaging observer.
     */
    public void setObserver(Observer observer) {
        this.observer = observer;
    }

    /**
     * {@inheritDoc}.
     * 
     * @param frame
     *        The frame as delivered.
     */
    @Override
    protected void onMessage(Frame frame) {
        Control control = frame.getControl();
        String correlationId = control.getSubSessionId();
        if (observer != null) {
            Map<String, ?> extHeaders =
                    frame.getHeaders().getExtensionHeaders();
            // REQUEST opens a server-initiated subsession under the frame's subsession ID;
            // RESPONSE completes a request this client sent; any other type is handled as an error
            // response.
            if (frame.getControl().getType() == Control.Type.REQUEST) {
                MessagingMessage message =
                        new MessagingMessage(correlationId, frame.getPayload()
                                .getContent(), frame.getHeaders()
                                .getInitiator(),
                                frame.getHeaders().getTarget(),
                                frame.getControl().getCorrelationId());
                // Retain the request message with the messaging subsession
                Messaging messagingSub =
                        new Messaging(this, correlationId);
                messagingSub.setMessagingMessage(message);
                // Registered before the callback, so the observer can accept or reject from inside
                // onNewMessage.
                putSubSession(messagingSub);
                observer.onNewMessage(message, extHeaders);
            } else if (frame.getControl().getType() == Control.Type.RESPONSE) {
                MessagingMessage message = getMessage(correlationId);
                // A response for an unknown ID reaches no callback, but removeSubSession is still
                // called.
                if (message != null) {
                    observer.onSuccessResponse(message, extHeaders);
                }
                removeSubSession(correlationId);
            } else {
                // error response
                MessagingMessage message = getMessage(correlationId);
                if (message != null) {
                    observer.onErrorResponse(
                            message,
                            StatusCode.getStatusCode(frame),
                            frame.getHeaders().getReason(),
                            extHeaders);
                }
                removeSubSession(correlationId);
            }
        } else {
            LOGGER.warn("No Observer registered for this frame {}", frame);
        }
    }

    /**
     * {@inheritDoc}.
     * 
     * @param subSessions
     *        The rehydrated subsessions.
     */
    @Override
    protected void onRehydration(Collection<SubSession> subSessions) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JSONObject toJSON() {
        // Only the package type is serialized; onRehydration restores no subsessions.
        JSONObject js = new JSONObject();
        JSONHandler.set(js, PACKAGE_TYPE_STR, PACKAGE_TYPE);
        return js;
    }

}
