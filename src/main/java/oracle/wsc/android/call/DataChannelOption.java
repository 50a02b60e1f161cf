package oracle.wsc.android.call;

import oracle.wsc.android.session.JSONHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Options for opening a WebRTC data channel. By default it is ordered, both retransmit limits and
 * the id are -1, the protocol is empty and it is not negotiated. It is written to and read from
 * one flat JSON object by toJSON and onRehydration.
 */
public class DataChannelOption {
    /**
     * If set to true then data is guaranteed to arrive in the same order it was sent
     */
    private boolean ordered = true;

    /**
     * limits the time (in milliseconds) during which transmissions (and retransmissions) may occur in unreliable mode.
     */
    private int maxRetransmitTimeMs = -1;

    /**
     * limits the number of times a channel will retransmit data if not successfully delivered.
     */
    private int maxRetransmits = -1;

    /**
     * Subprotocol name used for this channel.
     */
    private String protocol = "";

    /**
     * Whether the channel is negotiated.
     */
    private boolean negotiated = false;

    /**
     * The stream ID, or SID, used to communicate with the remote peer.
     */
    private int id = -1;

    private static final String ORDERED = "ordered";
    /**
     * maxRetransmitTimeMs is stored under "maxPacketLifeTime", not under its field name. toJSON
     * and onRehydration both use these constants, so a key change must apply to both.
     */
    private static final String MAX_PACKET_LIFE_TIME = "maxPacketLifeTime";
    private static final String MAX_RETRANSMITS = "maxRetransmits";
    private static final String PROTOCOL = "protocol";
    private static final String NEGOTIATED = "negotiated";
    private static final String ID = "id";

    // -------------------------------------------------------------------- ///

    /**
     * Checks if the channel is ordered
     * @return true if the data is guaranteed to arrive in the same order it was sent
     */
    public boolean isOrdered() {
        return ordered;
    }

    // -------------------------------------------------------------------- ///

    /**
     * Sets the channel's ordered property. The default value is true.
     * @param ordered If set to true the data is guaranteed to arrive in the same order it was sent
     */
    public void setOrdered(final boolean ordered) {
        this.ordered = ordered;
    }

    // -------------------------------------------------------------------- ///

    /**
     * Gets the limiting time (in milliseconds) during which transmissions (and retransmissions) may occur in unreliable mode.
     * @return The limiting time (in milliseconds)
     */
    public int getMaxRetransmitTimeMs() {
        return maxRetransmitTimeMs;
    }

    // -------------------------------------------------------------------- ///

    /**
     * Sets the limit of the time (in milliseconds) during which transmissions (and retransmissions) may occur in unreliable mode.
     * @param maxRetransmitTimeMs The limiting time (in milliseconds)
     */
    public void setMaxRetransmitTimeMs(final int maxRetransmitTimeMs) {
        // No range check is made; any int, including the initial -1, is stored as given. The same
        // holds for maxRetransmits and id.
        this.maxRetransmitTimeMs = maxRetransmitTimeMs;
    }

    // -------------------------------------------------------------------- ///

    /**
     * Gets the limit of number of times a channel will retransmit data if not successfully delivered.
     * @return The limit of number of times
     */
    public int getMaxRetransmits() {
        return maxRetransmits;
    }

    // -------------------------------------------------------------------- ///

    /**
     * Sets the limit of number of times a channel will retransmit data if not successfully delivered.
     * @param maxRetransmits The limit of number of times
     */
    public void setMaxRetransmits(final int maxRetransmits) {
        this.maxRetransmits = maxRetransmits;
    }

    // -------------------------------------------------------------------- ///

    /**
     * Gets sub-protocol name used for this channel.
     * @return The subprotocol name.
     */
    public String getProtocol() {
        return protocol;
    }

    // -------------------------------------------------------------------- ///

    /**
     * Sets sub-protocol name used for this channel.
     *
     * @param protocol The subprotocol name.
     */
    public void setProtocol(final String protocol) {
        this.protocol = protocol;
    }

    // -------------------------------------------------------------------- ///

    /**
     * Checks if the channel uses negotiated channels.
     * @return true if the channel uses negotiated channels.
     */
    public boolean isNegotiated() {
        return negotiated;
    }

    // -------------------------------------------------------------------- ///

    /**
     * Sets whether channel uses negotiated channels.
     *
     * @param negotiated Use negotiated channels if set to true.
     */
    public void setNegotiated(final boolean negotiated) {
        this.negotiated = negotiated;
    }

    // -------------------------------------------------------------------- ///

    /**
     * Get the ID of the channel
     * @return The ID of the channel
     */
    public int getId() {
        return id;
    }

    // -------------------------------------------------------------------- ///

    /**
     * Sets the ID of the channel.
     * @param id The ID of the channel
     */
    public void setId(final int id) {
        this.id = id;
    }

    /**
     * Replaces the object's data with the data read from the provided {@link JSONObject} object.
     *
     * @param root {@link JSONObject} object, from which to read the data
     *
     * @throws JSONException
     */
    protected void onRehydration(JSONObject root) throws JSONException {
        // A null root keeps every current value, including the field defaults.
        if (root == null) {
            return;
        }

        // Each field is assigned unconditionally from root, so a field default does not survive
        // when its key is missing.
        this.ordered = JSONHandler.getBoolean(root, ORDERED);
        this.maxRetransmitTimeMs = JSONHandler.getInteger(root, MAX_PACKET_LIFE_TIME);
        this.maxRetransmits = JSONHandler.getInteger(root, MAX_RETRANSMITS);
        this.protocol = JSONHandler.getString(root, PROTOCOL);
        this.negotiated = JSONHandler.getBoolean(root, NEGOTIATED);
        this.id = JSONHandler.getInteger(root, ID);
    }

    // -------------------------------------------------------------------- ///

    /**
     * Creates the object's {@link JSONObject} representation.
     *
     * @return the newly created object's {@link JSONObject} representation
     *
     * @throws JSONException
     */
    protected JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // All six keys are written, defaults included, so the output carries every key that
        // onRehydration reads.
        JSONHandler.set(jsonObject, ORDERED, this.ordered);
        JSONHandler.set(jsonObject, MAX_PACKET_LIFE_TIME, this.maxRetransmitTimeMs);
        JSONHandler.set(jsonObject, MAX_RETRANSMITS, this.maxRetransmits);
        JSONHandler.set(jsonObject, PROTOCOL, this.protocol);
        JSONHandler.set(jsonObject, NEGOTIATED, this.negotiated);
        JSONHandler.set(jsonObject, ID, this.id);

        return jsonObject;
    }

}
