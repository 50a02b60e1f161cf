package oracle.wsc.android.call;

/**
 * Describes all possible events regarding the MediaUpdate operation.
 */
public enum CallUpdateEvent {
    /**
     * MediaUpdate received from callee.
     */
    RECEIVED,

    /**
     * MediaUpdate sent to callee.
     */
    SENT,

    /**
     * MediaUpdate accepted from callee.
     */
    ACCEPTED,

    /**
     * MediaUpdate rejected from callee.
     */
    REJECTED
}
