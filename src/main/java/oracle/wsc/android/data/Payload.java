/*
 * Reads and writes the "payload" object in its Frame's JSON. SDP, candidates, device token and
 * content are plain strings, capability is stored as JSON, and ICE server entries are turned into
 * IceServer objects. Creating a Payload adds an empty payload object to the frame if none is
 * there, so every Frame, new or parsed, has that section before any write.
 */
package oracle.wsc.android.data;

import java.util.ArrayList;
import java.util.List;

import oracle.wsc.android.platform.ClientCapability;
import oracle.wsc.android.session.IceServerConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the payload information for a JSON frame, allows easy access, parsing and creation of the JSON frame
 * payload.
 *
 */
public final class Payload
{

    public void setCandidates(String candidates)
    {
        parent.setString(KEY, CANDIDATES, candidates);
    }

    public String getCandidates()
    {
        return parent.getString(KEY, CANDIDATES);
    }


    public void setSdp(String sdp)
    {
        parent.setString(KEY, SDP, sdp);
    }

    public String getSdp()
    {
        return parent.getString(KEY, SDP);
    }


    public void setDeviceToken(String token)
    {
        parent.setString(KEY, DEVICETOKEN, token);
    }

    public String getDeviceToken()
    {
        return parent.getString(KEY, DEVICETOKEN);
    }


    /**
     * A null capability leaves the payload unchanged. Otherwise the value returned by toJson is
     * stored whole under "capability".
     */
    public void setCapability(ClientCapability capability)
    {
        if(capability != null)
            parent.set(KEY, CAPABILITY, capability.toJson());
    }

    public String getContent()
    {
        return parent.getString(KEY, CONTENT);
    }
    
    public void setContent(String content)
    {
        parent.setString(KEY, CONTENT, content);
    }
    
    public List<IceServerConfig.IceServer> getIceServers()
    {
        JSONArray jsonArray = parent.getArray(KEY, ICE_SERVERS);
        List<IceServerConfig.IceServer> iceServers = new ArrayList<IceServerConfig.IceServer>();
        for(int i=0; i< jsonArray.length(); i++)
        {
            try
            {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                // Servers for one entry are built in a temporary list and added only after all its
                // URLs parse. A JSONException therefore drops the whole entry instead of part of
                // it.
                List<IceServerConfig.IceServer> tempIceServers = new ArrayList<IceServerConfig.IceServer>();
                // A missing username or credential defaults to an empty string, and a missing
                // lifetime defaults to -1. For example, {"urls":["u1","u2"],"username":"n"} yields
                // two servers, each with user n, password "" and ttl -1.
                String username = "";
                String password = "";
                long ttl = -1;
                if(jsonObj.has("username"))
                    username = jsonObj.getString("username");
                if(jsonObj.has("credential"))
                    password = jsonObj.getString("credential");
                if(jsonObj.has("lifetime"))
                    ttl = jsonObj.getLong("lifetime");
                //Each JsonObject can have multiple URLs
                if(jsonObj.has("urls"))
                {
                    JSONArray urlArray = jsonObj.getJSONArray("urls");
                    for(int j=0; j<urlArray.length(); j++)
                        tempIceServers.add(new IceServerConfig.IceServer(urlArray.getString(j), username, password, ttl));
                }
                iceServers.addAll(tempIceServers);
            } catch(JSONException e)
            {
                // Parse failures are logged and the entry is skipped, so the result holds only
                // entries that parsed fully, possibly none.
                if(log.isErrorEnabled())
                    log.error("Exception in parsing ice-enquiry response: " + e);
            }              
        }
        return iceServers;
    }

    @Override
    public String toString()
    {
        // Returns the payload section's JSON text, or the text "null" when the key is absent.
        return parent.getJson().optString(KEY, JSONObject.NULL.toString());
    }

    Payload(Frame parent)
    {
        // addKey leaves an existing payload value untouched, so a parsed frame keeps whatever the
        // incoming JSON carried there.
        this.parent = parent;
        // Initialize payload key for future client writes
        this.parent.addKey(KEY);
    }
    private static final Logger log = LoggerFactory.getLogger(Payload.class);
    public static final String KEY = "payload";
    private static final String SDP = "sdp";
    private static final String CANDIDATES = "candidates";
    private static final String CAPABILITY = "capability";
    private static final String DEVICETOKEN = "devicetoken";
    private static final String CONTENT = "content";
    private static final String ICE_SERVERS = "iceServers";
    private final Frame parent;
}
