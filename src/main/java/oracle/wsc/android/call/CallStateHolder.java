package oracle.wsc.android.call;

import oracle.wsc.android.constants.StatusCode;
import oracle.wsc.android.session.JSONHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class represents and stores information about the state of the call.
 */
final class CallStateHolder {
    /**
     * A new holder starts in NONE, so isInitialState is true until setCallState or onRehydration
     * assigns a state.
     */
    private CallState state = CallState.NONE;
    private StatusCode statusCode;
    private static final String STATE = "state";
    private static final String STATUS = "status";
    private static final String CODE = "code";
    private static final String REASON = "reason";

    // -------------------------------------------------------------------- //

    /**
     * Gets the call state represented by the {@link CallState} enum.
     *
     * @return {@link CallState} object representing the call state
     */
    public CallState getState() {
        return this.state;
    }

    // -------------------------------------------------------------------- //

    /**
     * Gets the status code of the call.
     *
     * @return the call status code
     */
    StatusCode getStatusCode() {
        return this.statusCode;
    }

    // -------------------------------------------------------------------- //

    /**
     * Checks if the call is in the initial state (i.e. the call is not started yet).
     *
     * @return true if the call is not started yet; otherwise false
     */
    boolean isInitialState() {
        return CallState.NONE == this.state;
    }

    // -------------------------------------------------------------------- //

    /**
     * Checks if the call is in a final state (ended, failed or rejected).
     *
     * @return true if the call is ended, failed or rejected
     */
    boolean isFinalState() {
        return CallState.ENDED == this.state || CallState.FAILED == this.state || CallState.REJECTED == this.state;
    }

    // -------------------------------------------------------------------- //

    /**
     * Returns string representation of the CallState class.
     *
     * @return string representation of the class
     */
    @Override
    public String toString() {
        return "State=" + this.state.name() + ", code=" + this.statusCode;
    }

    // -------------------------------------------------------------------- //

    void setCallState(CallState callState, StatusCode statusCode) {
        this.state = callState;
        this.statusCode = statusCode;
    }

    // -------------------------------------------------------------------- //

    protected void onRehydration(JSONObject root) throws JSONException {
        // A null root leaves both the current state and the status code unchanged.
        if (root == null) {
            return;
        }

        // When the stored state name maps to no CallState, the call is restored as ESTABLISHED
        // rather than left null.
        this.state = CallState.getCallState(JSONHandler.getString(root, STATE));
        if (this.state == null) {
            this.state = CallState.ESTABLISHED;
        }
        JSONObject statusJSONObject = JSONHandler.getJSONObject(root, STATUS);
        Integer statusCodeInt = JSONHandler.getInteger(statusJSONObject, CODE);
        // A stored code of 0 becomes UNKNOWN without a lookup; any other code is resolved through
        // StatusCode.getByCode.
        this.statusCode = statusCodeInt == 0 ? StatusCode.UNKNOWN : StatusCode.getByCode(statusCodeInt);
    }

    // -------------------------------------------------------------------- //

    protected JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        JSONHandler.set(jsonObject, STATE, this.state.toString());

        JSONObject statusJSONObject = new JSONObject();
        JSONHandler.set(statusJSONObject, CODE, this.statusCode.getCode());
        // The reason is always written empty, and onRehydration reads back only the code.
        JSONHandler.set(statusJSONObject, REASON, "");
        JSONHandler.set(jsonObject, STATUS, statusJSONObject);

        return jsonObject;
    }
}
