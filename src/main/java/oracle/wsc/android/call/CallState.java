package oracle.wsc.android.call;

import java.util.HashMap;
import java.util.Map;

/**
 * Describes various states of the call state machine.
 */
public enum CallState {

    /** none */
    NONE("NONE"),

    /** started */
    STARTED("STARTED"),

    /** responded */
    RESPONDED("RESPONDED"),

    /** established */
    ESTABLISHED("ESTABLISHED"),

    /** failed */
    FAILED("FAILED"),

    /** rejected */
    REJECTED("ERROR"),

    /** ended */
    ENDED("ENDED");

    private String value;

    private static Map<String, CallState> callStateMap;
    static {
        callStateMap = new HashMap<String, CallState>();

        // Create map from value to call state for reverse lookups.
        for (CallState callstate : CallState.values()) {
            // Keyed by value, not by constant name. getCallState("ERROR") gives REJECTED, while
            // getCallState("REJECTED") gives null.
            callStateMap.put(callstate.toString(), callstate);
        }
    }

    CallState(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public static CallState getCallState(String value) {
        return callStateMap.get(value);
    }

    @Override
    public String toString() {
        // Returns the value string, so REJECTED prints as ERROR.
        return this.value;
    }
}
