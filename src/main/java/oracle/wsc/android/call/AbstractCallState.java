/*
 * Defines the per-state handlers of a call state machine; each call delegates inbound frames and
 * API calls to the handler for its current state. The base class supplies defaults: an API call
 * made in the wrong state ends the call, and an unexpected inbound frame is answered with Bad
 * request or SHUTDOWN before the call is marked FAILED. CallStateNone handles outbound starts and
 * inbound START requests, CallStateEarly drives a started call to ESTABLISHED, REJECTED or ENDED,
 * and CallStateActive handles in-call re-offers, glare, trickle ICE and shutdown. Every handler
 * works through the call's OfferAnswerState for SDP offers and answers, and through send,
 * setCallState and fireCallUpdateEvent for signalling and notifying the application.
 */
package oracle.wsc.android.call;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.wsc.android.constants.StatusCode;
import oracle.wsc.android.data.Action;
import oracle.wsc.android.data.Control;
import oracle.wsc.android.data.Frame;
import oracle.wsc.android.data.FrameFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;

/**
 * Abstract call state handler. Defines default behavior for client side (UAC).
 */
abstract class AbstractCallState implements CallStateHandler {
    /**
     * Static so that the static helper methods of the nested handlers can log through it too.
     */
    private static final Logger log = LoggerFactory.getLogger(AbstractCallState.class);
    
    /**
     * Initiator header value that, when an offer is pending in the active state, turns an inbound
     * SHUTDOWN into a rejection of that offer instead of the end of the call.
     */
    private static final String LOCAL_CANCEL_INITIATOR = "##re-invite_cancel@server##";
    
    /**
     * By default no request is valid in a state, so it is answered with Bad request and the call
     * fails.
     */
    @Override
    public void doRequest(Call call, Frame frame) {
        doUnexpectedFrame(call, frame);
    }

    @Override
    public void doResponse(Call call, Frame frame) {
        // A PRACK is sent by CallStateEarly for reliable provisional responses, so its response is
        // expected in every state and is simply dropped; any other response goes to the
        // unexpected-frame path, which answers it with a SHUTDOWN message.
        if (Action.PRACK == Action.getAction(frame)) {
            // A response to the PRACK request needs no further handling
            log.debug("Got PRACK response");
        } else {
            doUnexpectedFrame(call, frame);
        }
    }

    @Override
    public void doMessage(Call call, Frame frame) {
        doUnexpectedFrame(call, frame);
    }

    @Override
    public void doError(Call call, Frame frame) {
        doUnexpectedFrame(call, frame);
    }

    /**
     * By default every API method is illegal in a state; each one ends the call through
     * handleException rather than throwing to the caller.
     */
    @Override
    public void doStart(Call call, CallConfig config, 
            Map<String, ?> extHeaders, MediaStream... localStreams) {
        handleException(call);
    }

    @Override
    public void doAccept(Call call, CallConfig config, 
            Map<String, ?> extHeaders, MediaStream[] localStreams) {
        handleException(call);
    }

    @Override
    public void doDecline(Call call, int code, Map<String, ?> extHeaders) {
        handleException(call);
    }

    @Override
    public void doUpdate(Call call, CallConfig config, 
            Map<String, ?> extHeaders, MediaStream[] localStreams) {
        handleException(call);
    }


    @Override
    public void doEnd(Call call, Map<String, ?> extHeaders) {
        handleException(call);
    }

    /**
     * Handle any API method invocation in the wrong state. End the call.
     * 
     * @param call
     */
    private void handleException(Call call) {
        // The exception is never thrown; it only carries the current state's name and captures the
        // stack trace of the misplaced API call for the error log.
        IllegalStateException ex = new IllegalStateException(call.getCallState().name());
        StringWriter errors = new StringWriter();
        ex.printStackTrace(new PrintWriter(errors));
        String trace = errors.toString();
        if (log.isErrorEnabled()) {
            log.error("Illegal state => Ending call" + ex.getMessage() + trace);
        }
        // The call ends with REQUEST_TERMINATED and no extension headers.
        call.setCallState(CallState.ENDED, new Cause(StatusCode.REQUEST_TERMINATED), null);
    }

    /**
     * On unexpected inbound frame, reply with Bad request and end the call.
     * 
     * @param call
     * @param frame
     */
    private static void doUnexpectedFrame(Call call, Frame frame) {
        log.error("Unexpected frame: {}", frame.getDebugMessage());
        // Only a request can be answered with an error frame correlated to it; a response, message
        // or error cannot be answered, so the peer is told to drop the call with SHUTDOWN instead.
        if (frame.getControl().getType() == Control.Type.REQUEST) {
            Frame error = FrameFactory.createError(frame, StatusCode.BAD_REQUEST.getCode(), "Bad request");
            call.send(error);
        } else {
            Frame shutdown = CallFrameFactory.createMessage(call, Action.SHUTDOWN, null);
            call.send(shutdown);
        }
        // Both branches fail the call with BAD_REQUEST, passing the offending frame's extension
        // headers.
        call.setCallState(CallState.FAILED, new Cause(StatusCode.BAD_REQUEST), frame.getHeaders()
                .getExtensionHeaders());
    }

    /** Handler for final call states. */
    public static final class FinalCallState extends AbstractCallState {

    }

    /** State handler used when call is started, responded or fully established. */
    public static class CallStateActive extends AbstractCallState {

        /**
         * If our own offer is still pending, any inbound request is glare and gets
         * REQUEST_PENDING; otherwise only START (a re-offer) is handled and every other request
         * action is silently ignored here, without failing the call.
         */
        @Override
        public final void doRequest(Call call, Frame frame) {
            if (call.getOfferAnswerState().isPending()) {
                call.send(FrameFactory.createError(frame, StatusCode.REQUEST_PENDING.getCode(), "Glare"));
            } else {
                switch (Action.getAction(frame)) {
                case START:
                    doUpdateCallRequest(call, frame);
                    break;
                default:
                    break;
                }
            }
        }

        @Override
        public final void doResponse(Call call, Frame frame) {
            switch (Action.getAction(frame)) {
            case START:
                // Response to our re-offer: the answer is applied as final, COMPLETE confirms it
                // to the peer, the offer is acked, and the application gets ACCEPTED with the
                // call's current config; other actions fall back to the base handler.
                if (frame.getPayload().getSdp() != null) {
                    //set remote answer if any
                    call.getOfferAnswerState().setRemoteAnswer(frame.getPayload().getSdp(), false);
                }
                
                // Send COMPLETE message
                Frame complete = CallFrameFactory.createMessage(call, Action.COMPLETE, null);
                call.send(complete);
                call.getOfferAnswerState().acked();
                call.fireCallUpdateEvent(CallUpdateEvent.ACCEPTED, call.getCallConfig(), new Cause(StatusCode.OK), frame.getHeaders().getExtensionHeaders());
                break;
            default:
                super.doResponse(call, frame);
                break;
            }
        }

        @Override
        public final void doMessage(Call call, Frame frame) {
            switch (Action.getAction(frame)) {
            case SHUTDOWN:
                // SHUTDOWN with the marker initiator while our offer is pending only rejects that
                // update and keeps the call up; any other SHUTDOWN ends the call.
                if (call.getOfferAnswerState().isPending() 
                        && LOCAL_CANCEL_INITIATOR.equals(frame.getHeaders().getInitiator())) {
                    call.getOfferAnswerState().declined();
                    call.fireCallUpdateEvent(CallUpdateEvent.REJECTED, null, Cause.create(frame), frame
                            .getHeaders().getExtensionHeaders());
                } else {
                    call.setCallState(CallState.ENDED, frame.getHeaders().getExtensionHeaders());
                }
                break;
            case COMPLETE:
                /* counterpart confirmed offer's SDP processed and accepted */
                call.getOfferAnswerState().acked();
                break;
            // Candidates trickled by the peer are fed into the peer connection as they arrive.
            case TRICKLE:
                doTrickleIce(call, frame);
                break;    
            default:
                super.doMessage(call, frame);
                break;
            }
        }

        @Override
        public final void doError(Call call, Frame frame) {
            // An error while our offer is pending is read as a rejection of that update and the
            // call continues; otherwise the error fails the whole call.
            if (call.getOfferAnswerState().isPending()) {
                /* pending sent call offer is declined */
                call.getOfferAnswerState().declined();
                call.fireCallUpdateEvent(CallUpdateEvent.REJECTED, null, Cause.create(frame), 
                        frame.getHeaders().getExtensionHeaders());
            } else {
                call.setCallState(CallState.FAILED, Cause.create(frame), frame.getHeaders().getExtensionHeaders());
            }
        }

        @Override
        public void doUpdate(Call call, CallConfig config, Map<String, ?> extHeaders, MediaStream[] localStreams) {
            // Starts an in-call update; the answer arrives later through doResponse with START,
            // and SENT is fired now with the requested config.
            call.getOfferAnswerState().createOffer(localStreams, config, extHeaders);
            call.fireCallUpdateEvent(CallUpdateEvent.SENT, config, new Cause(StatusCode.OK), extHeaders);
        }

        @Override
        public void doStart(Call call, CallConfig config, Map<String, ?> extHeaders, MediaStream... localStreams) {
            // Only creates an offer; unlike doUpdate it fires no event and changes no state.
            call.getOfferAnswerState().createOffer(localStreams, config, extHeaders);
        }

        @Override
        public void doAccept(Call call, CallConfig config, Map<String, ?> extHeaders, MediaStream[] localStreams) {
            // Answers a received update that was reported to the application with RECEIVED, then
            // fires ACCEPTED with the chosen config.
            call.getOfferAnswerState().createAnswer(localStreams, config, extHeaders);
            call.fireCallUpdateEvent(CallUpdateEvent.ACCEPTED, config, new Cause(StatusCode.OK), extHeaders);
        }

        @Override
        public void doDecline(Call call, int code, Map<String, ?> extHeaders) {
            // The pending offer is marked declined before the reject is sent, and the call itself
            // stays in its current state; only a REJECTED update event is fired.
            call.getOfferAnswerState().declined();
            Frame rejectFrame = CallFrameFactory.createReject(call, code, null, extHeaders);
            call.send(rejectFrame);
            call.fireCallUpdateEvent(CallUpdateEvent.REJECTED, null, new Cause(code), extHeaders);
        }

        @Override
        public void doEnd(Call call, Map<String, ?> extHeaders) {
            // SHUTDOWN is sent before the state changes to ENDED, so the peer is told even though
            // the call is then final.
            Frame frame = CallFrameFactory.createMessage(call, Action.SHUTDOWN, extHeaders);
            call.send(frame);
            call.setCallState(CallState.ENDED, extHeaders);
        }
        
        
        /**
         * Handle in call media update request, trigger a CallUpdateEvent if it is an upgrade. Otherwise answered directly
         * @param call
         * @param frame
         */
        private static void doUpdateCallRequest(Call call, Frame frame) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Received Update call request.. " + call);
                }
                // Compares the remote description currently applied on the peer connection with
                // the SDP of the new offer.
                SDP activeRemoteSdp = new SDP(call.getPeerConnection().getRemoteDescription().description);
                SDP newRemoteSdp = new SDP(frame.getPayload().getSdp());
               

                
                // Is this a media upgrade?
                List<SDP.MediaDescription> oldMedias = new LinkedList<SDP.MediaDescription>();
                // Only active media lines count: a line with direction NONE or port 0 is skipped,
                // so disabling a line in the new offer does not by itself count as a change.
                for (SDP.MediaDescription oldMedia : activeRemoteSdp.getMediaDescriptions()) {
                    if (oldMedia.getMode() != MediaDirection.NONE && oldMedia.getPort() != 0) {
                        oldMedias.add(oldMedia);
                    }
                }
                
                List<SDP.MediaDescription> newMedias = new LinkedList<SDP.MediaDescription>();
                for (SDP.MediaDescription newMedia : newRemoteSdp.getMediaDescriptions()) {
                    if (newMedia.getMode() != MediaDirection.NONE && newMedia.getPort() != 0) {
                        newMedias.add(newMedia);
                    }
                }
                
                // Lists are compared element by element in order using MediaDescription equality;
                // e.g. old [audio] and new [audio, video] differ, so the application must decide,
                // while identical lists are answered automatically below.
                boolean isMediaUpgrade = !oldMedias.equals(newMedias);
                
                if (log.isDebugEnabled()) {
                    log.debug("isMediaUpgrade = " + isMediaUpgrade);
                }
                if (isMediaUpgrade) {
                    // On an upgrade the remote offer is stored and RECEIVED is fired; no answer is
                    // created until the application calls doAccept or doDecline.
                    CallConfig callConfig = newRemoteSdp.getReverseCallConfig();
                    call.getOfferAnswerState().setRemoteOffer(frame.getPayload().getSdp(), callConfig);
                    call.fireCallUpdateEvent(CallUpdateEvent.RECEIVED, callConfig, new Cause(StatusCode.OK), 
                            frame.getHeaders().getExtensionHeaders());
                } else {
                    // Without an upgrade the offer is answered at once with the existing config
                    // and local streams, and no event reaches the application.
                    CallConfig callConfig = call.getOfferAnswerState().getCallConfig();
                    call.getOfferAnswerState().setRemoteOffer(frame.getPayload().getSdp(), callConfig);
                    call.getOfferAnswerState().createAnswer(call.getOfferAnswerState().getLocalStreams(), callConfig, null);
                }
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from parsing or applying the offer is rejected with
                // DECLINED; the call state is not changed.
                log.error(e.getMessage(), e);
                Frame rejectFrame = CallFrameFactory.createReject(call, StatusCode.DECLINED.getCode(), e.getMessage(), null);
                call.send(rejectFrame);
            } catch (IllegalStateException e) {
                // An IllegalStateException is rejected with REQUEST_PENDING, again leaving the
                // call state unchanged.
                log.error(e.getMessage(), e);
                Frame rejectFrame = CallFrameFactory.createReject(call, StatusCode.REQUEST_PENDING.getCode(), e.getMessage(), null);
                call.send(rejectFrame);
            }
        }
        
        private static void doTrickleIce(Call call, Frame frame) {
            // A TRICKLE frame without candidates is ignored; otherwise each converted candidate is
            // added to the peer connection in list order.
            if (frame.getPayload().getCandidates() != null) {
                log.debug("Received remote trickle candidates: {}", frame.getPayload().getCandidates());
                List<IceCandidate> list = RTCHelper.populateIceCandidateList(frame.getPayload().getCandidates());
                log.debug("Converted received ice candidate list: {}", list);
                for (IceCandidate candidate : list) {
                    log.debug("PeerConnection: addIceCandidate({})", candidate);
                    call.getPeerConnection().addIceCandidate(candidate);
                    log.debug("PeerConnection: addIceCandidate(...) done!");
                }
            }
        }
    }

    /** State handler used when call is not existing. CallState.NONE is starting point for inbound calls. */
    public static class CallStateNone extends AbstractCallState {

        @Override
        public final void doRequest(Call call, Frame frame) {
            // Only an inbound START is valid in this state; any other request gets Bad request and
            // fails the call.
            switch (Action.getAction(frame)) {
            case START:
                doStartCallRequest(call, frame);
                break;
            default:
                super.doRequest(call, frame);
                break;
            }
        }

        @Override
        public void doStart(Call call, CallConfig config, 
                Map<String, ?> extHeaders, MediaStream... localStreams) {
            // The offer is created before the state moves to STARTED, the starting point of an
            // outbound call.
            call.getOfferAnswerState().createOffer(localStreams, config, extHeaders);
            call.setCallState(CallState.STARTED, extHeaders);
        }

        /** Serves inbound START (OFFER) request. Sends RESPONSE with Ringing. */
        private static void doStartCallRequest(Call call, Frame frame) {
            try {
                // Order of an inbound start: STARTED, remember the request's correlation id, take
                // in the remote offer, RESPONDED with RINGING, send the ringing response, then
                // notify the observer.
                call.setCallState(CallState.STARTED, frame.getHeaders().getExtensionHeaders());
                call.setStartReqCorrId(frame.getControl().getCorrelationId());
                final String sdp = frame.getPayload().getSdp();
                final CallConfig callConfig;
                // A START without SDP is still accepted; the observer gets an empty CallConfig and
                // no remote offer is set.
                if (sdp != null) {
                    callConfig = new SDP(sdp).getReverseCallConfig();
                    call.getOfferAnswerState().setRemoteOffer(sdp, callConfig);
                } else {
                    callConfig = new CallConfig();
                }
                call.setCallState(CallState.RESPONDED, new Cause(StatusCode.RINGING), frame.getHeaders()
                        .getExtensionHeaders());

                Frame ringing = CallFrameFactory.createResponse(call, Action.START, null);
                ringing.getControl().setMessageState(Control.MessageState.SUBSEQUENT);
                call.send(ringing);
                
                CallPackage.Observer callPackageObserver = call.getPackage().getCallPackageObserver();
                if (callPackageObserver != null) {
                    // Observer exceptions are logged and swallowed, so the call stays RESPONDED
                    // and the ringing response already sent stands.
                    try {
                        log.info("Call arrived {}", call.getId());
                        callPackageObserver.callArrived(call, callConfig, frame.getHeaders().getExtensionHeaders());
                    } catch (RuntimeException e) {
                        log.error("Exception thrown by observer", e);
                    }
                }
            } catch (IllegalArgumentException e) {
                // On an IllegalArgumentException the call is declined, but its state stays at
                // whatever was reached before the throw, STARTED or RESPONDED.
                log.error("Error processing start request", e);
                Frame rejectFrame = CallFrameFactory.createReject(call, StatusCode.DECLINED.getCode(), null, null);
                call.send(rejectFrame);
            }
        }
    }

    /**
     * State handler used when call has not established yet. Call started by client. Call provisionally responded by
     * server.
     */
    public static class CallStateEarly extends AbstractCallState {
        
        @Override
        public final void doResponse(Call call, Frame frame) {
            // Only responses to START are handled here; PRACK responses and anything else go to
            // the base handler.
            switch (Action.getAction(frame)) {
            case START:
                doStartResponse(call, frame);
                break;
            default:
                super.doResponse(call, frame);
                break;
            }
        }

        @Override
        public final void doMessage(Call call, Frame frame) {
            switch (Action.getAction(frame)) {
            // SHUTDOWN ends a call that is not yet established.
            case SHUTDOWN:
                call.setCallState(CallState.ENDED, frame.getHeaders().getExtensionHeaders());
                break;
            case COMPLETE:
                /*
                 * Counterpart confirmed requests's SDP processed and accepted. State transition from EARLY to
                 * ESTABLISHED indicates counterpart ACK for offer SDP.
                 */
                call.setCallState(CallState.ESTABLISHED, frame.getHeaders().getExtensionHeaders());
                call.getOfferAnswerState().acked();
                break;
            default:
                super.doMessage(call, frame);
                break;
            }
        }

        /**
         * An error to our START rejects the offer and the call as a whole with the cause from the
         * frame; other errors fail the call through the base handler.
         */
        @Override
        public void doError(Call call, Frame frame) {
            switch (Action.getAction(frame)) {
            case START:
                call.getOfferAnswerState().declined();
                call.setCallState(CallState.REJECTED, Cause.create(frame), frame.getHeaders()
                        .getExtensionHeaders());
                break;
            default:
                super.doError(call, frame);
                break;
            }
        }

        @Override
        public void doAccept(Call call, CallConfig config, Map<String, ?> extHeaders, MediaStream[] localStreams) {
            // Accepting an inbound call creates the answer and moves the call to STARTED; COMPLETE
            // from the peer later moves it to ESTABLISHED.
            call.getOfferAnswerState().createAnswer(localStreams, config, extHeaders);
            call.setCallState(CallState.STARTED, extHeaders);
        }

        @Override
        public void doDecline(Call call, int code, Map<String, ?> extHeaders) {
            // Declining before establishment rejects the offer, sends the reject and moves the
            // call to REJECTED with the given code.
            call.getOfferAnswerState().declined();
            Frame rejectFrame = CallFrameFactory.createReject(call, code, null, extHeaders);
            call.send(rejectFrame);
            call.setCallState(CallState.REJECTED, new Cause(code), extHeaders);
        }

        @Override
        public void doEnd(Call call, Map<String, ?> extHeaders) {
            // If the call is still STARTED, the offer may not have gone out, so the base handler
            // ends the call locally with REQUEST_TERMINATED; otherwise only SHUTDOWN is sent and
            // the state is not changed here.
            if (call.getStateHolder().getState() == CallState.STARTED) {
                log.error("User cancelled before the offer was sent out; peerconnection took too long to return a SDP?");
                super.doEnd(call, extHeaders);
            } else {             
                Frame frame = CallFrameFactory.createMessage(call, Action.SHUTDOWN, extHeaders);
                call.send(frame);
            }
        }

        /**
         * Process RESPONSE to START request.
         */
        private static void doStartResponse(Call call, Frame frame) {
            Integer responseCode = frame.getHeaders().getResponseCode();
            if (responseCode != null) {
                int intCode = responseCode.intValue();
                // Codes 101 to 199 are provisional and 200 to 299 are success; e.g. 180 goes to
                // the provisional path and 200 to the success path, while exactly 100 or any code
                // of 300 or more is silently ignored.
                if (intCode > 100 && intCode < 200) {
                    /* Provisional response */
                    doStartProvisionalResponse(call, frame, intCode);
                } else if (intCode >= 200 && intCode < 300) {
                    doStartSuccessResp(call, frame);
                }
            } else {
                log.warn("response_code invalid or missing");
            }
        }

        /**
         * The remote SDP, if present, is applied as a final answer before COMPLETE is sent and the
         * offer acked; only then does the call become ESTABLISHED.
         */
        private static void doStartSuccessResp(Call call, Frame frame) {
            /* Success response */
            if (frame.getPayload().getSdp() != null) {
                /* Process accepted SDP */
                call.getOfferAnswerState().setRemoteAnswer(frame.getPayload().getSdp(), false);
            }
            Frame complete = CallFrameFactory.createMessage(call, Action.COMPLETE, null);
            call.send(complete);
            call.getOfferAnswerState().acked();
            // The extension headers come from the received response.
            call.setCallState(CallState.ESTABLISHED, frame.getHeaders().getExtensionHeaders());
        }

        private static void doStartProvisionalResponse(Call call, Frame frame, int code) {
            /* Provisional response */
            call.setCallState(CallState.RESPONDED, new Cause(code), frame.getHeaders().getExtensionHeaders());

            String sdpString = frame.getPayload().getSdp();

            if (sdpString != null) {
                call.getOfferAnswerState().setRemoteAnswer(sdpString, true);
            }
            /* Always PRACK if response is reliable. */
            if (frame.getHeaders().isReliable()) {
                // The PRACK goes out only for reliable responses, and its own response is later
                // dropped by the base doResponse.
                Frame prack = CallFrameFactory.createPrackRequest(call, null);
                call.send(prack);
            }
        }
    }   
}
