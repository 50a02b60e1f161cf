package oracle.wsc.android.platform;

import oracle.wsc.android.data.HibernatedState;

/**
 * Platform utilities generic interface.
 */
public interface PlatformUtils {

    /**
     * Attempts to retrieve an existing session.
     * 
     * @param sessionId
     *        Session ID.
     * 
     * @return Valid hibernated state, if available and not expired;
     *         {@code null} otherwise.
     */
    HibernatedState retriveSessionData(String sessionId);

    /**
     * Persist the session with the underlying platform storage.
     * 
     * @param state
     *        Client session state.
     */
    void persistSessionData(HibernatedState state);

    /**
     * Removes a session with the underlying platform storage.
     * 
     * @param sessionId
     *        Session ID.
     */
    void cleanSessionData(String sessionId);

    /**
     * Retrieves platform information.
     * 
     * @return Supported client features.
     */
    ClientCapability getClientCapability();
}
