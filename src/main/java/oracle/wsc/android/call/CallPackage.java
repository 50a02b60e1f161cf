package oracle.wsc.android.call;

import java.util.Collection;
import java.util.Map;

import oracle.wsc.android.data.Control;
import oracle.wsc.android.data.Frame;
import oracle.wsc.android.session.JSONHandler;
import oracle.wsc.android.session.SubSession;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the package responsible for handling logical communication over call path/channel
 * when call api is used. It provides the concrete implementation of the abstract
 * Package base class, by parsing incoming call request frames from the WebSocket and
 * creating <code>Call</code> subsessions.
 * <p>
 * See <code>CallPackage.Observer</code> for the defined call package events.
 * @see Call
 * @see oracle.wsc.android.session.Package
 * @see oracle.wsc.android.session.WSCSession
 */
public class CallPackage extends oracle.wsc.android.session.Package {

    /**
     * The package type for call api.
     */
    public final static String PACKAGE_TYPE = "call";

    private static final Logger log = LoggerFactory.getLogger(CallPackage.class);

    private Observer callPackageObserver;

    public CallPackage() {
        this(PACKAGE_TYPE);
    }

    public CallPackage(String packageType) {
        super(packageType);
    }

    @Override
    protected void onMessage(Frame frame) {
        String caller = frame.getHeaders().getInitiator();
        String callee = frame.getHeaders().getTarget();

        // If this is a server request, then we need to create and dispatch the call
        if (frame.getControl().getType() == Control.Type.REQUEST) {
            // Only server REQUEST frames create a call here, using the sub-session id from the
            // frame. This method drops all other frame types.
            Call call = new Call(this, caller, callee, frame.getControl().getSubSessionId());
            // Registered before dispatch, so the call is in the package while its first request is
            // handled. A final state reached during that handling removes it again.
            putSubSession(call);
            call.onMessage(frame);
        }
    }

    /**
     * Create a <code>Call</code> object.
     *
     * @param calleeId The identity of the callee.
     * @return The created <code>Call</code> object.
     * @throws IllegalArgumentException If the callee is null or empty.
     */
    public Call createCall(String calleeId) {
        // The caller of the new call is the session user.
        if (calleeId == null || calleeId.isEmpty()) {
            throw new IllegalArgumentException("CallPackage.createCall(): Empty callee exception.");
        }

        log.info("Creating call {}", calleeId);
        Call call = new Call(this, getSession().getUserName(), calleeId);
        putSubSession(call);
        return call;
    }

    /**
     * Create a <code>Call</code> object with a given sub session id.
     * @param callerId The identity of the caller.
     * @param calleeId The identity of the callee.
     * @param subSessionId The call sub session id.
     * @return The created <code>Call</code> object.
     */
    public Call createCall(String callerId, String calleeId, String subSessionId) {
        // No validation here; the given ids are used as they are.
        Call call = new Call(this, callerId, calleeId, subSessionId);
        putSubSession(call);
        return call;
    }

    void onDestroyCall(Call call) {
        // Called from Call.setCallState when the call enters a final state.
        removeSubSession(call.getId());
    }

    Observer getCallPackageObserver() {
        return this.callPackageObserver;
    }

    /**
     * Set a call package observer to receive call package events.
     * @see CallPackage.Observer
     * @param value The observer.
     */
    public void setObserver (Observer value) {
        this.callPackageObserver = value;
    }

    /**
     * This is the call package observer interface definition.
     * <p>
     * Applications can register for call package specific events by
     * extending this class and implementing its abstract methods defined
     * for each event.
     */
    public static abstract class Observer {
        /**
         * Called when an incoming call arrives.
         *
         * @param call The <code>Call</code>.
         * @param callConfig Call config data.
         * @param extHeaders Headers retrieved from the signaling server
         */
        public abstract void callArrived(Call call, CallConfig callConfig, Map<String, ?> extHeaders);

        /**
         * This is triggered once the rehydration of a remembered call is complete on
         * a reconnection.
         * @param call The rehydrated <code>Call</code>.
         */
        public abstract void callResurrected(Call call);
    }

    @Override
    protected void onRehydration(Collection<SubSession> subSessions) {
        for (SubSession subSession : subSessions) {
            // Every sub-session of this package must be a Call, or this cast throws
            // ClassCastException.
            Call rehydratedCall = (Call)subSession;
            // Without an observer, rehydrated calls are restored without notice.
            if (callPackageObserver != null) {
                callPackageObserver.callResurrected(rehydratedCall);
            }
        }
    }

    @Override
    protected JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        // Writes PACKAGE_TYPE even when the package was built with another type string.
        JSONHandler.set(jsonObject, PACKAGE_TYPE_STR, PACKAGE_TYPE);

        return jsonObject;
    }
}
