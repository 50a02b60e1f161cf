package oracle.wsc.android.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.wsc.android.data.HibernatedState;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Android utilities.
 */
final class AndroidUtils implements PlatformUtils {
    private static final Logger log = LoggerFactory.getLogger(AndroidUtils.class);
    
    /**
     * Per-session keys are the session ID followed by a suffix, e.g. session "s1" stores its TTL
     * under "s1wsc_ttl" and cookie "a" under "s1wsc_ck_a".
     */
    private static final String FAMILY = "Android";
    private static final String PREFS_FILENAME = "wsc.preferences";
    private static final String KEY_SESSION_IDS = "wsc_sid";
    private static final String KEY_TIMESTAMP = "wsc_ts";
    private static final String KEY_TTL = "wsc_ttl";
    private static final String KEY_LASTINBSEQ = "wsc_ltinseq";
    private static final String KEY_UPPERSEQ = "wsc_upseq";
    private static final String KEY_USERID = "wsc_user";
    private static final String KEY_COOKIE_PREFIX = "wsc_ck_";
    private static final String KEY_COOKIE_ALL = "wsc_ckall";
    private static final String DELIMETER = " ";

    private final Context context;
    private final SharedPreferences preferences;
    
    /**
     * Outside Android the given prefs are used as they are; PlatformFactory passes a Context here,
     * so that path is reached only through other callers.
     */
    public AndroidUtils(Object platformContext, SharedPreferences prefs) {
        if (platformContext instanceof Context) {
            context = (Context) platformContext;
            preferences = context.getSharedPreferences(PREFS_FILENAME,
                    Context.MODE_PRIVATE);
        } else {
            context = null;
            preferences = prefs;
            log.warn("Not running on Android platform. Storage support is not enabled.");
        }
    }

    @Override
    public void persistSessionData(HibernatedState state) {
        if (state != null) {
            SharedPreferences.Editor editor = preferences.edit();
            log.debug("Persisting state {} ", state);
            String sid = state.getSessionId();
            // KEY_SESSION_IDS holds a space-separated list of IDs; each persist appends the ID
            // unless it is already listed.
            editor.putString(KEY_SESSION_IDS,
                    getExisting(KEY_SESSION_IDS, state.getSessionId()));
            editor.putInt(sid + KEY_TTL, state.getTimeToLive());
            // Stored as an absolute expiry in ms, e.g. TTL 300 s gives now + 300000.
            editor.putLong(sid + KEY_TIMESTAMP, (state.getTimeToLive() * 1000)
                    + System.currentTimeMillis());
            editor.putInt(sid + KEY_LASTINBSEQ,
                    state.getLastInboundSeq());
            editor.putInt(sid + KEY_UPPERSEQ,
                    state.getUnAckedUpperSeq());
            editor.putString(sid + KEY_USERID, state.getUserId());
            // save cookies
            saveCookies(editor, sid, state.getCookies());
            // apply() updates memory at once and writes to disk asynchronously.
            editor.apply();
        }
    }

    @Override
    public HibernatedState retriveSessionData(String sessionId) {
        long timestamp =
                preferences.getLong(sessionId + KEY_TIMESTAMP, 0);
        log.debug("Timestamp: {} AllSessionKeys: {}",
                timestamp,
                getPreference(KEY_SESSION_IDS));
        HibernatedState state;
        // A missing timestamp reads as 0, so an unknown session counts as expired and null is
        // returned.
        if (timestamp > System.currentTimeMillis()) {
            state = new HibernatedState(sessionId);
            state.setLastInboundSeq(preferences.getInt(sessionId
                    + KEY_LASTINBSEQ, 0));
            state.setUnAckedUpperSeq(preferences.getInt(sessionId
                    + KEY_UPPERSEQ, 0));
            state.setUserId(preferences
                    .getString(sessionId + KEY_USERID, null));
            state.setCookies(retrieveCookies(sessionId));
            state.setTimeToLive(preferences.getInt(sessionId + KEY_TTL, 0));
            log.debug("Retrieved valid hibernatedSessionState {} ", state);
        } else {
            state = null;
            log.warn("Session data expired at: {}", new Date(timestamp));
        }
        return state;
    }

    @Override
    public void cleanSessionData(String sessionId) {
        // A null result from removeValue, when no other id is left, removes the list key entirely.
        setPreferences(removeValue(KEY_SESSION_IDS, sessionId), null,
                KEY_SESSION_IDS);
        // Must run before KEY_COOKIE_ALL is removed below, because it reads the cookie names from
        // that key.
        removeCookies(sessionId);
        setPreferences(null, sessionId, KEY_TIMESTAMP, KEY_TTL,
                KEY_COOKIE_ALL, KEY_USERID, KEY_LASTINBSEQ, KEY_UPPERSEQ);
    }

    @Override
    public ClientCapability getClientCapability() {
        // Null when there is no Android Context.
        ClientCapability cap = null;
        if (context != null) {
            cap =
                    ClientCapability.of(FAMILY,
                            Integer.toString(Build.VERSION.SDK_INT),
                            context.getPackageName());
            // If the package lookup fails, the capability is returned without an app version.
            try {
                cap.withAppVersion(context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                // ignore
            }
        }
        return cap;
    }

    /**
     * Saves a preference.
     * 
     * @param key
     *        Key.
     * @param value
     *        Value.
     */
    public void savePreference(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.apply();
    }

    /**
     * Returns a preference.
     * 
     * @param key
     *        Key.
     * 
     * @return Value.
     */
    public String getPreference(String key) {
        return preferences.getString(key, null);
    }

    /**
     * Saves a JSON preference.
     * 
     * @param key
     *        Key.
     * @param value
     *        JSON value; {@code null} removes the preference.
     */
    public void saveJsonPreference(String key, JSONObject value) {
        savePreference(key, value != null ? value.toString() : null);
    }

    /**
     * Returns a JSON preference.
     * 
     * @param key
     *        Key.
     * 
     * @return Value.
     * 
     * @throws JSONException
     *         When conversion fails.
     */
    public JSONObject getJsonPreference(String key) throws JSONException {
        return new JSONObject(preferences.getString(key, null));
    }

    /**
     * Sets all preferences to given value with parent string as prefix.
     * 
     * @param value
     *        Value to set; {@code null} removes the preferences.
     * @param parent
     *        Parent string.
     * @param names
     *        All possible names.
     */
    private void setPreferences(String value, String parent, String... names) {
        SharedPreferences.Editor editor = preferences.edit();
        // With a null parent the names are used as keys unchanged.
        String p = parent == null ? "" : parent;
        if (names != null) {
            for (String key : names) {
                if (value == null) {
                    editor.remove(p + key);
                } else {
                    editor.putString(p + key, value);
                }
            }
        }
        editor.apply();
    }

    /**
     * Persists cookies.
     * 
     * @param editor
     *        SharedPreferences editor.
     * @param parent
     *        Parent tag.
     * @param cookies
     *        All current cookies to persist; can be {@code null}.
     */
    private void saveCookies(SharedPreferences.Editor editor, String parent,
            Map<String, List<String>> cookies) {
        if (cookies != null) {
            StringBuilder keyBuffer = new StringBuilder();
            // Names are joined with a trailing comma, e.g. "a,b,"; split(",") drops the trailing
            // empty token when reading back.
            for (String key : cookies.keySet()) {
                keyBuffer.append(key).append(",");
                // Only the first value of each cookie list is stored, so every list must hold at
                // least one value.
                editor.putString(parent + KEY_COOKIE_PREFIX + key, cookies
                        .get(key).get(0));
            }
            editor.putString(parent + KEY_COOKIE_ALL, keyBuffer.toString());
        }
        log.debug("Saved cookies {} ", cookies != null ? cookies.keySet() : null);
    }

    /**
     * Retrieves cookies.
     * 
     * @param parent
     *        Parent tag.
     * 
     * @return Map of cookies.
     */
    private Map<String, List<String>> retrieveCookies(String parent) {
        Map<String, List<String>> cookies = new HashMap<String, List<String>>();
        String keysList = getPreference(parent + KEY_COOKIE_ALL);
        if (keysList != null) {
            String[] keys = keysList.split(",");
            for (String key : keys) {
                String listValue = getPreference(parent + KEY_COOKIE_PREFIX + key);
                // Each restored list holds one value, or a single null element when its key is
                // missing.
                cookies.put(key, Arrays.asList(listValue));
            }
        }
        log.debug("Retrieved cookies {} ", cookies.keySet());
        return cookies;
    }

    /**
     * Removes cookies.
     * 
     * @param parent
     *        Parent tag.
     */
    private void removeCookies(String parent) {
        String keysList = getPreference(parent + KEY_COOKIE_ALL);
        if (keysList != null) {
            String[] keys = keysList.split(",");
            setPreferences(null, parent + KEY_COOKIE_PREFIX, keys);
        }
    }

    /**
     * Gets existing value appended with a space.
     * 
     * @param key
     *        Lookup key.
     * @param newVal
     *        New value.
     * 
     * @return existing value with new value appended, or {@code newVal} if
     *         there is no previous value.
     */
    private String getExisting(String key, String newVal) {
        String existing = getPreference(key);
        // E.g. existing "s1" and new "s2" give "s1 s2"; existing "s1 s2" and new "s1" stay "s1 s2".
        if (existing != null && Arrays.asList(existing.split(DELIMETER)).contains(newVal)) {
            return existing;
        }
        return (existing == null) ? newVal : existing + DELIMETER + newVal;
    }

    /**
     * Remove value and its delimiter from value list.
     * 
     * @param key
     *        Lookup key.
     * @param delValue
     *        Value to remove.
     * 
     * @return Value with removed token and delimiter, the value list unchanged
     *         if the value is not found, or {@code null} if nothing remains.
     */
    private String removeValue(String key, String delValue) {
        String current = getPreference(key);
        String newVal = null;

        if (current != null && !current.equals(key)) {
            // Only a whole token matches, so "s1" is not found inside "s10".
            int pos = (DELIMETER + current + DELIMETER).indexOf(DELIMETER + delValue + DELIMETER);
            if (pos >= 0) {
                // E.g. removing "s2" from "s1 s2 s3": pos 3, endPos 3 + 2 + 1 = 6, giving "s1 " +
                // "s3" = "s1 s3"; removing the only item "s1" leaves null.
                int endPos = pos + delValue.length() + DELIMETER.length();

                if (pos == 0) {
                    // if at the beginning and not the last item
                    if (endPos < current.length()) {
                        newVal = current.substring(endPos);
                    }
                } else {
                    // after the first position, and there are more items
                    if (endPos <= current.length()) {
                        newVal = current.substring(0, pos);
                        newVal += current.substring(endPos);
                    } else {
                        // last value, keep everything before its delimiter
                        newVal = current.substring(0, pos - DELIMETER.length());
                    }
                }
            } else {
                newVal = current;
            }
        }
        return newVal;
    }

}
