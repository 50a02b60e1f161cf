package oracle.wsc.android.constants;

import java.util.HashMap;
import java.util.Map;

import oracle.wsc.android.data.Frame;

/**
 * HTTP and SCIM like status codes for extended WebSockets
 *
 */
public enum StatusCode
{
    RINGING(180),
    SESSION_PROGRESS(183),
    OK(200),
    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    FORBIDDEN(403),
    RESOURCE_UNAVAILABLE(404),
    PROXYAUTH_REQUIRED(407),
    REQUEST_TIMEOUT(408),
    TEMPORARILY_UNAVAILABLE(480),
    BUSY_HERE(486),
    REQUEST_TERMINATED(487),
    REQUEST_PENDING(491),
    SERVER_ERROR(500),
    WEBSOCKET_ERROR(599),
    BUSY_EVERYWHERE(600),
    DECLINED(603),
    UNKNOWN(699);

    /**
     * Ranges follow the hundreds digit and are half-open: 1xx provisional, 2xx success, 3xx
     * redirect, 4xx client, 5xx server, 6xx global. So 200 counts only as success and 600 only as
     * a global error.
     */
    public boolean isProvisional()
    {
        return code >= 100 && code < 200;
    }

    public boolean isSuccess()
    {
        return code >= 200 && code < 300;
    }

    public boolean isRedirect()
    {
        return code >= 300 && code < 400;
    }

    public boolean isClientError()
    {
        return code >= 400 && code < 500;
    }

    public boolean isServerError()
    {
        return code >= 500 && code < 600;
    }

    public boolean isGlobalError()
    {
        return code >= 600 && code < 700;
    }

    public int getCode()
    {
        return code;
    }

    StatusCode(int code)
    {
        this.code = code;
    }

    /**
     * Returns Enum instance for a given status code
     *
     * @param code The value for a given status code
     * @return The enum for the status code if found, UNKNOWN otherwise
     */
    public static StatusCode getByCode(int code)
    {
        // Codes not in the table, such as 302 or 999, map to UNKNOWN rather than null.
        StatusCode result = codeMapping.get(code);
        return result == null ? UNKNOWN : result;
    }

    /**
     * Returns Statuscode associated with a json frame.
     * The json frame must be of type response
     * @param frame The frame must be of type response. Its better not to be a request to avoid null result
     * @return StatusCode in frame headers if present, otherwise null
     */
    public static StatusCode getStatusCode(Frame frame)
    {
        // An error code wins over a response code when a frame carries both. The result is null
        // only when neither header is present.
        Integer errorCode = frame.getHeaders().getErrorCode();
        if(errorCode != null)
            return getByCode(errorCode);
        Integer responseCode = frame.getHeaders().getResponseCode();
        if(responseCode != null)
            return getByCode(responseCode);
        return null;
    }

    private static final Map<Integer, StatusCode> codeMapping;

    /**
     * Filled once at class load from values(). Codes must stay unique, because a duplicate would
     * overwrite the earlier constant in the map.
     */
    static
    {
        codeMapping = new HashMap<Integer, StatusCode>();
        for(StatusCode value : values())
            codeMapping.put(value.getCode(), value);
    }

    private int code;
}
