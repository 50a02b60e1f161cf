/*
 * Builds every outgoing signaling frame a Call sends: start and prack requests, responses,
 * messages, errors and rejects. Each one goes through createFrame, which stamps the package type,
 * session id, call id, initiator, target and extension headers, and then gets a correlation id.
 * createStartRequest makes a fresh id and stores it on the call, and createMessage reuses that
 * stored id. Responses, pracks and errors echo the id of the last request or response that arrived
 * from the server.
 */
package oracle.wsc.android.call;

import java.util.Map;

import oracle.wsc.android.data.Action;
import oracle.wsc.android.data.Control;
import oracle.wsc.android.data.Frame;
import oracle.wsc.android.data.FrameFactory;
import oracle.wsc.android.data.Headers;

final class CallFrameFactory {
    private CallFrameFactory() { }

    public static Frame createStartRequest(Call call, Map<String, ?> extHeaders) {
        Frame frame = createFrame(call, Control.Type.REQUEST, Action.START, getInitiator(call), getTarget(call), extHeaders);
        String correlationId = call.getPackage().getSession().generateCorrelationId();
        // The id is stored on the call because later messages must carry this same id.
        call.setStartReqCorrId(correlationId);
        frame.getControl().setCorrelationId(correlationId);
        return frame;
    }

    public static Frame createPrackRequest(Call call, Map<String, ?> extHeaders) {
        Frame frame = createFrame(call, Control.Type.REQUEST, Action.PRACK, getInitiator(call), getTarget(call), extHeaders);
        frame.getControl().setCorrelationId(call.getLastServerCorrelationId());
        return frame;
    }

    public static Frame createResponse(Call call, Action action, Map<String, ?> extHeaders) {
        // Responses keep the call's own caller and callee as initiator and target, while requests
        // and messages use the local user.
        Frame frame = createFrame(call, Control.Type.RESPONSE, action, call.getCaller(), call.getCallee(), extHeaders);
        frame.getControl().setCorrelationId(call.getLastServerCorrelationId());
        return frame;
    }

    public static Frame createMessage(Call call, Action action, Map<String, ?> extHeaders) {
        Frame frame = createFrame(call, Control.Type.MESSAGE, action, getInitiator(call), getTarget(call), extHeaders);
        frame.getControl().setCorrelationId(call.getStartReqCorrId());
        return frame;

    }

    public static Frame createError(Call call, Action action, int errorCode, String reason) {
        Frame frame = createFrame(call, Control.Type.ERROR, action, call.getCaller(), call.getCallee(), null);
        frame.getControl().setCorrelationId(call.getLastServerCorrelationId());
        Headers headers = frame.getHeaders();

        // A negative errorCode leaves the header unset, but zero is still written.
        if (errorCode >= 0) {
            headers.setErrorCode(errorCode);
        }

        if (reason != null) {
            headers.setReason(reason);
        }

        return frame;
    }

    public static Frame createReject(Call call, int errorCode, String reason, Map<String, ?> extHeaders) {
        // createError passes null extension headers, so a reject sets them afterwards.
        Frame frame = createError(call, Action.START, errorCode, reason);
        frame.getHeaders().setExtensionHeaders(extHeaders);
        return frame;
    }

    private static Frame createFrame(Call call, Control.Type type, Action action, String initiator, String target, Map<String, ?> extHeaders) {
        Frame frame =  FrameFactory.createFrame(type, action.getValue(), call.getPackage().getPackageType(), getSessionId(call), call.getId(), null);
        Headers headers = frame.getHeaders();
        headers.setInitiator(initiator);
        headers.setTarget(target);
        headers.setExtensionHeaders(extHeaders);
        return frame;
    }

    private static String getInitiator(Call call) {
        return call.getPackage().getSession().getUserName();
    }

    private static String getTarget(Call call) {
        String initiator = getInitiator(call);

        // For example, if the user is "alice" with caller "alice" and callee "bob", the target is
        // "bob". If the user is "bob", or the user name is null, the target is the caller.
        if (initiator != null && initiator.equals(call.getCaller())) {
            return call.getCallee();
        }

        return call.getCaller();
    }

    private static String getSessionId(Call call) {
        return call.getPackage().getSession().getSessionId();
    }
}
