package oracle.wsc.android.data;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a parsed/creatable JSON frame. A frame consists of 3 sections:
 * control, header and payload. For easy access to specific JSON values 3 helper classes were
 * written that can validate the input coming from user and hold the information related to the
 * specific section.
 * To modify these values and get information related to those values, you can use the
 * helper methods provided.
 * Typical usage from an application:
 * Frame frame = new Frame(); // To create.<br>
 * Frame frame = new Frame(jsonString); // To parse.<br>
 * frame.getControl().getType(); // To get the information<br>
 */
public final class Frame
{
    /**
     * To create a frame.
     */
    public Frame()
    {
        this(new JSONObject());
    }

    /**
     * To parse JSON
     *
     * @param frameAsString JSON string to be parsed
     * @throws JSONException If the frame was malformed
     */
    public Frame(String frameAsString) throws JSONException
    {
        this(new JSONObject(frameAsString));
    }

    /**
     * The three section helpers share this one JSONObject, so a write through any of them shows up
     * in toString(). Payload's constructor adds an empty payload object, so even a new frame
     * serializes with one.
     */
    private Frame(JSONObject json)
    {
        this.json = json;

        control = new Control(this);
        headers = new Headers(this);
        payload = new Payload(this);
    }

    /**
     * Returns object that can be used to get and set information in the frame headers.
     *
     * @return Modifiable headers section of the frame.
     */
    public Headers getHeaders()
    {
        return this.headers;
    }

    /**
     * Returns object that can be used to get and set information in the frame control.
     *
     * @return Modifiable control section of the frame.
     */
    public Control getControl()
    {
        return this.control;
    }

    /**
     * Returns object that can be used to get and set information in the frame payload.
     *
     * @return Modifiable payload section of the frame.
     */
    public Payload getPayload()
    {
        return this.payload;
    }

    /**
     * Converts the JSON browsable Java object to JSON text that can be sent over the wire.
     * @return A String that represents the valid JSON text of this object.
     */
    @Override
    public String toString()
    {
        return json.toString();
    }

    /**
     * Returns a modified JSON string for this frame which is safe for logging. It replaces the
     * fields like payload with "****"
     * @return A String that represents the JSON text of this object that can be logged without any
     * security violation.
     */
    public String getDebugMessage()
    {
        Set<String> unsafeKeys = new HashSet<String>();
        // Only top-level keys are checked. The whole payload section is masked, and so is the
        // header's authorization; other control and header values are copied unchanged.
        Collections.addAll(unsafeKeys, Payload.KEY);

        JSONObject copy = new JSONObject();
        for(Iterator<String> it = json.keys(); it.hasNext();)
        {
            String key = it.next();
            try
            {
                if(unsafeKeys.contains(key))
                    copy.put(key, "****");
                else if(key.equals(Headers.KEY) && json.getJSONObject(key).has(Headers.AUTHORIZATION))
                    copy.put(key, new JSONObject(json.getJSONObject(key).toString()).put(Headers.AUTHORIZATION, "****"));
                else
                    copy.put(key, json.get(key));
            }
            catch(JSONException e)
            {
                // Keys that cannot be copied are left out of the debug message.
            }
        }
        return copy.toString();
    }

    /**
     * Returns the live object, not a copy. Changes made through it bypass the section helpers.
     */
    public JSONObject getJson()
    {
        return json;
    }

    <T> T get(String key, String prop, Class<T> clazz)
    {
        // Returns null when the section or the property is missing. A property of another JSON
        // type makes clazz.cast throw ClassCastException.
        JSONObject obj = json.optJSONObject(key);
        return obj == null ? null : clazz.cast(obj.opt(prop));
    }

    boolean getBoolean(String key, String prop)
    {
        JSONObject obj = json.optJSONObject(key);
        // A missing section or property reads as false.
        return obj == null ? false : obj.optBoolean(prop);
    }

    String getString(String key, String prop)

    {
        return get(key, prop, String.class);
    }

    JSONArray getArray(String key, String prop)
    {
        return get(key, prop, JSONArray.class);
    }

    Integer getInt(String key, String prop)
    {
        // Any JSON number is narrowed with intValue(), so 3.7 reads as 3.
        Number obj = get(key, prop, Number.class);
        return obj == null ? null : obj.intValue();
    }

    void set(String key, String prop, Object val)
    {
        // Null values are ignored and leave an earlier value unchanged, so a property cannot be
        // removed through this method.
        if(val == null)
            return;
        try
        {
            // The section must exist before put. If the key holds a non-object, getJSONObject
            // throws, and that is reported as IllegalArgumentException.
            addKey(key);
            JSONObject obj = json.getJSONObject(key);
            obj.put(prop, val);
        }
        catch(JSONException e)
        {
            throw new IllegalArgumentException("Invalid arguments. Param: " + prop + ", value: " + val, e);
        }
    }

    void addKey(String key)
    {
        try
        {
            // An existing section is kept, so values already written are not lost.
            if(!json.has(key))
                json.put(key, new JSONObject());
        }
        catch(Exception e)
        {
            throw new IllegalArgumentException("Invalid arguments. String: " + key);
        }

    }

    void setString(String key, String prop, String val)
    {
        set(key, prop, val);
    }

    void setInt(String key, String prop, int val)
    {
        set(key, prop, val);
    }

    private final Control control;
    private final Headers headers;
    private final Payload payload;
    private final JSONObject json;
}
