/*
 * Reads and writes the "header" object in its Frame's JSON and keeps no state of its own. Scalar
 * headers go through the Frame's typed get and set helpers. Authorization and authenticate are
 * nested JSON objects, converted to and from string maps. A fixed set of system header names
 * separates the headers this class manages from user-defined extension headers, so
 * setExtensionHeaders cannot overwrite them and getExtensionHeaders does not return them. Getters
 * return null, false or an empty map when a value, or the whole header section, is missing.
 */
package oracle.wsc.android.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Holds the header information for a JSON frame, allows easy access, parsing and creation of the JSON frame headers.
 *
 */
public final class Headers
{

    public void setInitiator(String initiator)
    {
        parent.setString(KEY, INITIATOR, initiator);
    }

    public String getInitiator()
    {
        return parent.getString(KEY, INITIATOR);
    }


    public void setTarget(String destination)
    {
        parent.setString(KEY, TARGET, destination);
    }

    public String getTarget()
    {
        return parent.getString(KEY, TARGET);
    }


    /**
     * Action.getAction matches against this string, so it must equal a constant's wire value, such
     * as "start", to resolve.
     */
    public void setAction(String action)
    {
        parent.setString(KEY, ACTION, action);
    }

    public String getAction()
    {
        return parent.getString(KEY, ACTION);
    }

    // User Defined headers
    public void setExtensionHeaders(Map<String, ?> headers)
    {
        // A null map does nothing. Entries whose value is null are dropped by Frame.set, and other
        // values are stored as given.
        if(headers != null)
        {
            for(Map.Entry<String, ?> entry : headers.entrySet())
            {
                if(SYSTEM_HEADERS.contains(entry.getKey()))
                    continue; // Ignore system entries (safeguard against accidental overriding)
                parent.set(KEY, entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Collects every header key outside the system set, so "reliable" and "ttl" appear here next
     * to user headers. Returns a new map, which is empty when there is no header section.
     */
    public Map<String, ?> getExtensionHeaders()
    {
        Map<String, Object> result = new HashMap<String, Object>();
        JSONObject headers = parent.getJson().optJSONObject(KEY);
        if(headers != null)
        {
            for(Iterator<?> iterator = headers.keys(); iterator.hasNext(); /* nothing */)
            {
                String key = (String) iterator.next();
                if(SYSTEM_HEADERS.contains(key))
                    continue;
                result.put(key, headers.opt(key));
            }
        }
        return result;
    }

    // Connection session size limits
    public void setConnectCslr(Integer cslr)
    {
        parent.setInt(KEY, CSLR, cslr);
    }

    public Integer getConnectCslr()
    {
        return parent.getInt(KEY, CSLR);
    }


    public void setConnectCslw(Integer cslw)
    {
        parent.setInt(KEY, CSLW, cslw);
    }

    public Integer getConnectCslw()
    {
        return parent.getInt(KEY, CSLW);
    }


    public void setConnectCsuw(Integer csuw)
    {
        parent.setInt(KEY, CSUW, csuw);
    }

    public Integer getConnectCsuw()
    {
        return parent.getInt(KEY, CSUW);
    }


    public void setConnectSslr(Integer sslr)
    {
        parent.setInt(KEY, SSLR, sslr);
    }

    public Integer getConnectSslr()
    {
        return parent.getInt(KEY, SSLR);
    }


    /**
     * Returns null when absent. StatusCode.getStatusCode reads this before response_code, so an
     * error code wins when both are set.
     */
    public Integer getErrorCode()
    {
        return parent.getInt(KEY, ERROR_CODE);
    }

    public void setErrorCode(int errorCode)
    {
        parent.setInt(KEY, ERROR_CODE, errorCode);
    }


    public String getReason()
    {
        return parent.getString(KEY, REASON);
    }

    public void setReason(String reason)
    {
        parent.setString(KEY, REASON, reason);
    }


    public Integer getResponseCode()
    {
        return parent.getInt(KEY, RESPONSE_CODE);
    }

    public void setResponseCode(int responseCode)
    {
        parent.setInt(KEY, RESPONSE_CODE, responseCode);
    }


    /**
     * Returns false when the header section or the property is absent, since Frame.getBoolean
     * falls back to optBoolean's default.
     */
    public boolean isReliable()
    {
        return parent.getBoolean(KEY, RELIABLE);
    }

    // Authentication header
    public Map<String, String> getAuthorization()
    {
        Map<String, String> result = new HashMap<String, String>();
        JSONObject headers = parent.getJson().optJSONObject(KEY);
        if(headers != null)
        {
            JSONObject auth = headers.optJSONObject(AUTHORIZATION);
            if(auth != null)
            {
                for(Iterator<?> iterator = auth.keys(); iterator.hasNext(); /* Nothing */)
                {
                    String key = (String) iterator.next();
                    // optString turns each value into text, so a number 5 comes back as "5". An
                    // authorization value that is not an object yields an empty map.
                    result.put(key, auth.optString(key));
                }
            }
        }
        return result;
    }

    public void setAuthorization(Map<String, String> authHeaders)
    {
        if(authHeaders != null)
        {
            // Replaces any previous authorization object as a whole instead of merging keys.
            // Frame.getDebugMessage masks this entry when logging.
            JSONObject json = new JSONObject(authHeaders);
            parent.set(KEY, AUTHORIZATION, json);
        }
    }

    public Map<String, String> getAuthenticate()
    {
        Map<String, String> result = new HashMap<String, String>();
        JSONObject headers = parent.getJson().optJSONObject(KEY);
        if(headers != null)
        {
            JSONObject auth = headers.optJSONObject(AUTHENTICATE);
            if(auth != null)
            {
                for(Iterator<?> iterator = auth.keys(); iterator.hasNext(); /* Nothing */)
                {
                    String key = (String) iterator.next();
                    result.put(key, auth.optString(key));
                }
            }
        }
        return result;
    }

    public void setAuthenticate(Map<String, String> authenticateHeader)
    {
        if(authenticateHeader != null)
        {
            // Replaces the object as a whole, the same way setAuthorization does, but stores it
            // under "authenticate".
            JSONObject json = new JSONObject(authenticateHeader);
            parent.set(KEY, AUTHENTICATE, json);
        }
    }

    //Hibernate header
    public Integer getHibernateTTL()
    {
        // Returns null when no ttl header is present, so callers can tell a missing value from
        // zero.
        return parent.getInt(KEY, HIBERNATE_TTL);
    }
    public void setHibernateTTL(int ttl)
    {
        parent.setInt(KEY, HIBERNATE_TTL, ttl);
    }
    
    @Override
    public String toString()
    {
        // Returns the header object's JSON text, or an empty string when there is no header
        // section.
        return parent.getJson().optString(KEY);
    }

    Headers(Frame parent)
    {
        this.parent = parent;
    }

    /**
     * Package-visible, like AUTHORIZATION, so Frame.getDebugMessage can find the header section
     * and its authorization entry.
     */
    static final String KEY = "header";
    // system headers
    private static final String INITIATOR = "initiator";
    private static final String TARGET = "target";
    private static final String ACTION = "action";
    private static final String CSLR = "cslr";
    private static final String CSLW = "cslw";
    private static final String CSUW = "csuw";
    private static final String SSLR = "sslr";
    private static final String ERROR_CODE = "error_code";
    private static final String RESPONSE_CODE = "response_code";
    private static final String RELIABLE = "reliable";
    private static final String REASON = "reason";
    static final String AUTHORIZATION = "authorization";
    private static final String AUTHENTICATE = "authenticate";

    private static final String HIBERNATE_TTL = "ttl";
    // not forgetting to add new entries to static init below please !
    private static final Set<String> SYSTEM_HEADERS = new HashSet<String>();
    /**
     * Membership in this set decides what setExtensionHeaders skips and what getExtensionHeaders
     * hides. The ttl key is not added here.
     */
    static
    {
        SYSTEM_HEADERS.add(INITIATOR);
        SYSTEM_HEADERS.add(TARGET);
        SYSTEM_HEADERS.add(ACTION);
        SYSTEM_HEADERS.add(CSLR);
        SYSTEM_HEADERS.add(CSLW);
        SYSTEM_HEADERS.add(CSUW);
        SYSTEM_HEADERS.add(SSLR);
        SYSTEM_HEADERS.add(ERROR_CODE);
        SYSTEM_HEADERS.add(RESPONSE_CODE);
        // RELIABLE is not treated as a system header
        SYSTEM_HEADERS.add(REASON);
        SYSTEM_HEADERS.add(AUTHORIZATION);
        SYSTEM_HEADERS.add(AUTHENTICATE);
    }

    private final Frame parent;
}
