package oracle.wsc.android.call;

import oracle.wsc.android.session.JSONHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class encapsulates various parameters used for the call signaling server
 * negotiation and the client-server video call setup.
 *
 * <p>
 * When an incoming call is received, the user is presented with an array of
 * MediaStreamConstraints provided by the negotiated call offer from the
 * remote side and the respective winning answer from the local side. The media
 * constraints object contains the actual number of negotiated media
 * stream.
 * </p>
 */
public final class CallConfig {

    private MediaDirection audioConfig;
    private MediaDirection videoConfig;
    /**
     * Null means data channels are disabled. An empty array still counts as enabled, because
     * isDataChannelEnabled checks only for null.
     */
    private DataChannelConfig[] dataChannelConfigs;
    /**
     * Zero unless set. hasMaxAudioBitrate treats both 0 and 1 as unset.
     */
    private int maxAudioBitrate;

    private static final String AUDIO_CONFIG = "audioConfig";
    private static final String VIDEO_CONFIG = "videoConfig";
    private static final String DATA_CHANNEL_CONFIG = "dataChannelConfig";
    private static final String MAX_AUDIO_BITRATE = "maxAudioBitrate";

    /**
     * Default constructor with audioMediaDirection and
     * videoMediaDirection set to MediaDirection.NONE
     */
    public CallConfig() {
        // Leaves data channels null and maxAudioBitrate at 0.
        this(MediaDirection.NONE, MediaDirection.NONE);
    }

    /**
     * Constructor.
     *
     * <p>
     * Explicitly specifies audio and video media directions that go into the
     * offer sent by this party to other party.
     * </p>
     * @param audioMediaDirection
     *            Audio media direction.
     * @param videoMediaDirection
     *            Video media direction.
     */
    public CallConfig(MediaDirection audioMediaDirection, MediaDirection videoMediaDirection) {
        this.audioConfig = audioMediaDirection;
        this.videoConfig = videoMediaDirection;
    }

    /**
     * Constructor.
     *
     * <p>
     * Explicitly specifies audio and video media directions that go into the
     * offer sent by this party to other party and data channel configurations.
     * </p>
     * @param audioMediaDirection Audio media direction.
     * @param videoMediaDirection Video media direction.
     * @param dataChannelConfigs The data channel config.
     */
    public CallConfig(MediaDirection audioMediaDirection, MediaDirection videoMediaDirection, DataChannelConfig... dataChannelConfigs) {
        this.audioConfig = audioMediaDirection;
        this.videoConfig = videoMediaDirection;
        // Stores the given array itself, so later changes to it show through here.
        this.dataChannelConfigs = dataChannelConfigs;
    }

    /**
     * Constructor.
     *
     * <p>
     * Explicitly specifies audio and video media directions that go into the
     * offer sent by this party to other party and data channel configurations.
     * </p>
     * @param audioMediaDirection Audio media direction.
     * @param videoMediaDirection Video media direction.
     * @param maxAudioBitrate the max bitrate for the audio media stream.
     * @param dataChannelConfigs The data channel config.
     */
    public CallConfig(MediaDirection audioMediaDirection, MediaDirection videoMediaDirection,
                      int maxAudioBitrate,
                      DataChannelConfig... dataChannelConfigs) {
        this.audioConfig = audioMediaDirection;
        this.videoConfig = videoMediaDirection;
        this.dataChannelConfigs = dataChannelConfigs;
        this.maxAudioBitrate = maxAudioBitrate;
    }

    /**
     *
     * @param maxAudioBitrate the max bitrate for the audio media stream.
     */
    public void setMaxAudioBitrate(int maxAudioBitrate) {
        this.maxAudioBitrate = maxAudioBitrate;
    }

    public MediaDirection getAudioConfig() {
        return audioConfig;
    }

    public MediaDirection getVideoConfig() {
        return videoConfig;
    }

    public int getMaxAudioBitrate() {
        return maxAudioBitrate;
    }

    public DataChannelConfig[] getDataChannelConfigs() {
        // Returns the internal array, so writing into it changes this configuration.
        return dataChannelConfigs;
    }

    /**
     * Add new data channel config variable number of parameters to the
     * existing data channel configs.
     * For example it can be used to add dataChannelConfig(s) in an
     * update call.
     * @param addedDataChannelConfigs Variable number of data channel
     *                               configurations to add to the
     *                               existing datachannel
     * @return dataChannelConfigs for chaining calls
     */
    public DataChannelConfig[] addDataChannelConfigs(DataChannelConfig... addedDataChannelConfigs) {
        // Null or empty input returns the current configs unchanged.
        if (addedDataChannelConfigs == null || addedDataChannelConfigs.length <= 0) {
            return this.dataChannelConfigs;
        }

        // With nothing to merge into, the given array is adopted directly, without a copy.
        if (this.dataChannelConfigs == null || this.dataChannelConfigs.length <= 0) {
            this.dataChannelConfigs = addedDataChannelConfigs;
            return this.dataChannelConfigs;
        }

        // Existing configs keep their positions and the added ones follow them; duplicates are
        // kept. Example: 2 existing plus 1 added gives length 3, with the added config at index 2.
        DataChannelConfig[] newDataChannelConfigs = new DataChannelConfig[this.dataChannelConfigs.length + addedDataChannelConfigs.length];
        System.arraycopy(this.dataChannelConfigs,
                0,
                newDataChannelConfigs,
                0,
                this.dataChannelConfigs.length);
        System.arraycopy(addedDataChannelConfigs,
                0,
                newDataChannelConfigs,
                this.dataChannelConfigs.length,
                addedDataChannelConfigs.length);
        this.dataChannelConfigs = newDataChannelConfigs;

        return this.dataChannelConfigs;
    }

    /**
     * Helper method to check if audio media shall be sent.
     *
     * @return True if audio media shall be sent, otherwise false.
     */
    public boolean shouldSendAudio() {
        // A null or NONE direction means neither send nor receive.
        return MediaDirection.SEND_RECV.equals(audioConfig)
                || MediaDirection.SEND_ONLY.equals(audioConfig);
    }

    /**
     * Helper method to check if video media shall be sent.
     *
     * @return True if video media shall be sent, otherwise false.
     */
    public boolean shouldSendVideo() {
        return MediaDirection.SEND_RECV.equals(videoConfig)
                || MediaDirection.SEND_ONLY.equals(videoConfig);
    }

    /**
     * Helper method to check if audio media shall be received.
     *
     * @return True if audio media shall be received, otherwise false.
     */
    public boolean shouldReceiveAudio() {
        return MediaDirection.SEND_RECV.equals(audioConfig)
                || MediaDirection.RECV_ONLY.equals(audioConfig);
    }

    /**
     * Helper method to check if video media shall be received.
     *
     * @return True if video media shall be received, otherwise false.
     */
    public boolean shouldReceiveVideo() {
        return MediaDirection.SEND_RECV.equals(videoConfig)
                || MediaDirection.RECV_ONLY.equals(videoConfig);
    }

    /**
     * Helper method to check if datachannel is enabled.
     *
     * @return True if datachannel is enabled, otherwise false.
     */
    public boolean isDataChannelEnabled() {
        return (dataChannelConfigs != null);
    }


    /**
     * Helper method to check if maxAudioBitrate is set.
     *
     * @return True if maxAudioBitrate is set, otherwise false.
     */
    public boolean hasMaxAudioBitrate() {
        // The test is strictly greater than 1, so 0 and 1 both mean no limit is set.
        return (maxAudioBitrate > 1);
    }

    @Override
    public String toString() {
        return "audio=" + audioConfig + ", video=" + videoConfig + ", datachannel="
                + isDataChannelEnabled() + ", maxAudioBitrate=" + getMaxAudioBitrate();
    }

    /**
     * This should be called on JSON rehydration to update java members with
     * json data.
     *
     * @param jsonObject The JSONObject to be parsed and use
     *                   it to update member variables.
     * @throws JSONException This is thrown in case JSON instance is not valid
     */
    protected void onRehydration(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return;
        }

        /*
         * AUDIO
         *
         * Pick Media direction enum based on value.
         */
        String audioConfig = JSONHandler.getString(jsonObject, AUDIO_CONFIG);
        // A missing value, or "none" in any case, maps to NONE. Other values are lower-cased
        // before lookup, which matches the upper-case form toJSON writes.
        this.audioConfig = (audioConfig != null && !audioConfig.equalsIgnoreCase("none"))
                ? MediaDirection.getMediaDirection(audioConfig.toLowerCase()) : MediaDirection.NONE;

        /*
         * VIDEO
         *
         */
        String videoConfig = JSONHandler.getString(jsonObject, VIDEO_CONFIG);
        this.videoConfig = (videoConfig != null && !videoConfig.equalsIgnoreCase("none"))
                ? MediaDirection.getMediaDirection(videoConfig.toLowerCase()) : MediaDirection.NONE;

        /*
         * DATA CHANNEL CONFIG
         */
        JSONObject[] dataChannelConfigsJSONObject = JSONHandler.getJSONObjectArray(jsonObject, DATA_CHANNEL_CONFIG);
        // If the array is absent, the current data channel configs stay as they were.
        if (dataChannelConfigsJSONObject != null) {
            this.dataChannelConfigs = new DataChannelConfig[dataChannelConfigsJSONObject.length];
            for (int i = 0; i < dataChannelConfigsJSONObject.length; i++) {
                DataChannelConfig configEntry = new DataChannelConfig();
                configEntry.onRehydration(dataChannelConfigsJSONObject[i]);
                this.dataChannelConfigs[i] = configEntry;
            }
        }

        /*
         * MAX BITRATE
         */
        this.maxAudioBitrate = JSONHandler.getInteger(jsonObject, MAX_AUDIO_BITRATE);
    }

    protected JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        /*
         * AUDIO
         */
        if (this.audioConfig == null) {
            JSONHandler.setNull(jsonObject, AUDIO_CONFIG);
        } else {
            // Written upper-cased. The NONE check below makes NONE always stored as "NONE",
            // whatever its value string is, and onRehydration maps that back to NONE.
            String state = this.audioConfig.toString().toUpperCase();

            if (state.equalsIgnoreCase(MediaDirection.NONE.getValue())) {
                state = "NONE";
            }

            JSONHandler.set(jsonObject, AUDIO_CONFIG, state);
        }

        /*
         * VIDEO
         */
        if (this.videoConfig == null) {
            JSONHandler.setNull(jsonObject, VIDEO_CONFIG);
        } else {
            String state = this.videoConfig.toString().toUpperCase();

            if (state.equalsIgnoreCase(MediaDirection.NONE.getValue())) {
                state = "NONE";
            }
            JSONHandler.set(jsonObject, VIDEO_CONFIG, state);
        }

        /*
         * DATA CHANNEL CONFIG
         */
        if (this.dataChannelConfigs == null) {
            // Null is written explicitly, so the key is always present.
            JSONHandler.setNull(jsonObject, DATA_CHANNEL_CONFIG);
        } else {
            JSONObject[] dataChannelConfigsJSONObject = new JSONObject[this.dataChannelConfigs.length];
            for (int i = 0; i < this.dataChannelConfigs.length; i++) {
                dataChannelConfigsJSONObject[i] = this.dataChannelConfigs[i].toJSON();
            }
            JSONHandler.set(jsonObject, DATA_CHANNEL_CONFIG, JSONHandler.getJSONArrayFromArray(dataChannelConfigsJSONObject));
        }

        /*
         * MAX BITRATE
         */
        JSONHandler.set(jsonObject, MAX_AUDIO_BITRATE, this.maxAudioBitrate);

        return jsonObject;
    }
}
