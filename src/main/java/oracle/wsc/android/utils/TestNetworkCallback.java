package oracle.wsc.android.utils;

/**
 * Receives the outcome of a network test; calls may arrive on a worker or timer thread rather than
 * the caller's.
 */
public interface TestNetworkCallback {
    /**
     * Provide notification that test has completed successfully.
     *
     * @param testResult Contains the returned results from testing the network.
     */
    public void onSuccess(TestNetworkResult testResult);

    /**
     * Provide notification that an  error has occurred.
     *
     * @param exception Holds the error details.
     */
    public void onError(TestNetworkException exception);
}
