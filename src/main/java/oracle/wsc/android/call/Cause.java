/*
 * Pairs a call status code with optional extension headers and exposes both unchanged. It is built
 * either directly from a code or, through create, from a received frame; the fields are final once
 * the constructor has run.
 */
package oracle.wsc.android.call;

import java.util.Collections;
import java.util.Map;

import oracle.wsc.android.constants.StatusCode;
import oracle.wsc.android.data.Frame;

/**
 * Status code for the call and its state.
 *
 */
public final class Cause {

    private final StatusCode statusCode;
    private final Map<String, ?> extHeaders;

    public Cause(final int statusCode) {
        // The int is mapped through StatusCode.getByCode, and the headers are left null, so
        // callers of getExtHeaders must handle null.
        this(StatusCode.getByCode(statusCode), null);
    }

    public Cause(final StatusCode statusCode) {
        this(statusCode, null);
    }

    // -------------------------------------------------------------------- //

    public Cause(final StatusCode statusCode, final Map<String, ?> extHeaders) {
        this.statusCode = statusCode;
        this.extHeaders = extHeaders;
    }

    // -------------------------------------------------------------------- //

    public static Cause create(final Frame frame) {
        if (frame != null) {
            // The code and the extension headers are both taken from the same frame.
            final StatusCode code = StatusCode.getStatusCode(frame);
            final Map<String, ?> extHeaders = frame.getHeaders().getExtensionHeaders();
            return new Cause(code, extHeaders);
        } else {
            // Without a frame the result is OK with an empty, not null, header map, unlike the
            // code-only constructors.
            return new Cause(StatusCode.OK, Collections.emptyMap());
        }
    }

    // -------------------------------------------------------------------- //

    public StatusCode getStatusCode() {
        return statusCode;
    }

    // -------------------------------------------------------------------- //

    public Map<String, ?> getExtHeaders() {
        return extHeaders;
    }

    // -------------------------------------------------------------------- //

    @Override
    public String toString() {
        return "Cause{" +
                "statusCode=" + statusCode +
                ", extHeaders=" + extHeaders +
                '}';
    }
}
