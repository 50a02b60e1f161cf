package oracle.wsc.android.session;

import oracle.wsc.android.constants.StatusCode;

/**
 * Callbacks for a hibernate request. Nothing is sent until onRequestCompleted is called, and on
 * cancel it is the only callback made.
 */
public interface HibernationHandler {
    /**
     * Called when oracle service is about to be hibernated.
     * @return Returns HibernateParams. Null is also allowed.
     */
    HibernateParams onRequest();

    /**
     * Called when hibernation is successful.
     */
    void onSuccess();

    /**
     * Called when hibernation has failed.
     * @param statusCode - Failure reason
     */
    void onFailure(StatusCode statusCode);

    /**
     * Called at the end of onRequest to indicate the completion of onRequest call.
     * Until this call is made, hibernate request will not be sent to server and transport connection will not be closed.
     * If hibernation is canceled, only this method will be called.
     * @param statusCode SUCCESS if hibernation can continue. FAILURE if hibernation is canceled.
     */
    void onRequestCompleted(StatusCode statusCode);
}
