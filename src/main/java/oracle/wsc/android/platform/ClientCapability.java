package oracle.wsc.android.platform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes the client platform to the server; sent as "capability" in the connect payload.
 */
public final class ClientCapability {
    private final String family;
    private final String osVersion;
    private final String packageName;
    private String appVersion;

    private ClientCapability(String family, String osVersion, String packageName) {
        this.family = family;
        this.osVersion = osVersion;
        this.packageName = packageName;
    }

    public static ClientCapability of(String family, String osVersion, String packageName) {
        return new ClientCapability(family, osVersion, packageName);
    }

    /**
     * Sets the application version on this object and returns it.
     */
    public ClientCapability withAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    /**
     * Null fields are left out.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("family", family);
            json.putOpt("osVersion", osVersion);
            json.putOpt("packageName", packageName);
            json.putOpt("appVersion", appVersion);
        } catch (JSONException e) {
            // Not possible with string values.
        }
        return json;
    }
}
