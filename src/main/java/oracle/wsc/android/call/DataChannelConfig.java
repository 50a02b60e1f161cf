package oracle.wsc.android.call;

import oracle.wsc.android.session.JSONHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the configuration class that describe the configuration off the Data Channel.
 */
public class DataChannelConfig
{
    /**
     * String published to the DataChannel to identify the message origin.
     */
    private String label;

    /**
     * Option to be used when establishing the data channel.
     */
    private DataChannelOption dataChannelOption;

    private static final String LABEL = "label";
    private static final String RELIABLE = "reliable";

    // -------------------------------------------------------------------- ///

    /**
     * Gets the optional label published to the DataChannel alongside the Buffer which identifies the Buffer's origin.
     * @return The label published to the DataChannel
     */
    public String getLabel() {
        return label;
    }

    // -------------------------------------------------------------------- ///

    /**
     * Gets the options used when establishing the data channel.
     *
     * @return The options used when establishing the data channel.
     */
    public DataChannelOption getDataChannelOption() {
        return dataChannelOption;
    }

    // -------------------------------------------------------------------- ///

    /**
     * Constructs an empty DataChannel configuration with no label and no options.
     */
    public DataChannelConfig(){

    }

    // -------------------------------------------------------------------- ///

    /**
     * Constructs a DataChannel configuration.
     * @param label Optional label published to the DataChannel
     * @param dataChannelOption Option to be used when establishing the data channel.
     */
    public DataChannelConfig(final String label, final DataChannelOption dataChannelOption) {
        this.label = label;
        this.dataChannelOption = dataChannelOption;
    }

    // -------------------------------------------------------------------- ///

    /**
     * Replaces the object's data with the data read from the provided {@link JSONObject} object.
     *
     * @param root {@link JSONObject} object, from which to read the data
     *
     * @throws JSONException
     */
    protected void onRehydration(JSONObject root) throws JSONException {
        // A null root keeps the current label and option object.
        if (root == null) {
            return;
        }

        this.label = JSONHandler.getString(root, LABEL);
        // The option fields sit flat in the same root as the label, not in a nested object. They
        // are read only when "reliable" is absent (read as null or empty). Otherwise the option
        // keeps its field defaults.
        String reliable = JSONHandler.getString(root, RELIABLE);
        if (reliable == null || reliable.isEmpty()) {
            this.dataChannelOption = new DataChannelOption();
            this.dataChannelOption.onRehydration(root);
        } else {
            this.dataChannelOption = new DataChannelOption();
        }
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
        // The label is added to the option's own flat object, which mirrors how onRehydration
        // reads both from one root. Without an option, the label is written alone.
        JSONObject root = this.dataChannelOption != null ? this.dataChannelOption.toJSON() : new JSONObject();
        JSONHandler.set(root, LABEL, this.label);

        return root;
    }

}
