/*
 * Checked exception that carries network test failures to observers and to TestNetworkCallback; it
 * adds no fields, and each constructor passes its arguments straight to Exception.
 */
package oracle.wsc.android.utils;

public class TestNetworkException extends Exception {
    private static final long serialVersionUID = 1L;

    public TestNetworkException() {
    }

    public TestNetworkException(String message) {
        super(message);
    }

    public TestNetworkException(Throwable cause) {
        super(cause);
    }

    public TestNetworkException(String message, Throwable cause) {
        super(message, cause);
    }

    public TestNetworkException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
