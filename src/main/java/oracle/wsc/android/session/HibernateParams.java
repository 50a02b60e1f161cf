/*
 * Holds a hibernation time-to-live, stored in whole seconds, and writes it into a JSON object
 * under the "ttl" key.
 */
package oracle.wsc.android.session;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class HibernateParams {
    public static final String TTL = "ttl";
    private int timeToLive;

    public static HibernateParams of(int timeToLive, TimeUnit timeUnit) {
        // Argument checking
        Objects.requireNonNull(timeUnit);

        HibernateParams params = new HibernateParams();
        // toSeconds truncates toward zero, so 1500 MILLISECONDS gives 1 and 2 MINUTES gives 120.
        // The long result is then cast to int.
        params.timeToLive = (int)timeUnit.toSeconds(timeToLive);
        return params;
    }

    public int getTimeToLive() {
        return timeToLive;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // The stored value is already in seconds.
            json.put(TTL, timeToLive);
        } catch (JSONException e) {
            // Not possible.
        }

        return json;
    }
}
