/*
 * Reads and writes the "control" object in its Frame's JSON and keeps no values of its own. Each
 * accessor passes a property name to the Frame's typed get and set helpers. Type and MessageState
 * are stored as their lowercase names through EnumParser. A setter given null leaves the property
 * as it was, because Frame.set skips null values. The first non-null write creates the control
 * object.
 */
package oracle.wsc.android.data;

/**
 * Holds the control information for a JSON frame, allows easy access, parsing and creationof the JSON frame
 *
 */
public final class Control
{

    public void setVersion(String version)
    {
        parent.setString(KEY, VERSION, version);
    }

    public String getVersion()
    {
        return parent.getString(KEY, VERSION);
    }


    public void setType(Type type)
    {
        parent.setString(KEY, TYPE, CTL_TYPE_PARSER.serialize(type));
    }

    /**
     * Throws IllegalArgumentException when the stored text is not one of the lowercase names, for
     * example "REQUEST" or "reply". Returns null when the property or the whole control object is
     * absent.
     */
    public Type getType()
    {
        return CTL_TYPE_PARSER.deserialize(parent.getString(KEY, TYPE));
    }


    public void setMessageState(MessageState state)
    {
        parent.setString(KEY, MESSAGE_STATE, MSG_STATE_PARSER.serialize(state));
    }

    public MessageState getMessageState()
    {
        return MSG_STATE_PARSER.deserialize(parent.getString(KEY, MESSAGE_STATE));
    }


    public void setSequence(int seq)
    {
        parent.setInt(KEY, SEQUENCE, seq);
    }

    /**
     * Returns null when the property or the control object is absent. Any JSON number is narrowed
     * with intValue, so 3.7 reads as 3.
     */
    public Integer getSequence()
    {
        return parent.getInt(KEY, SEQUENCE);
    }


    public void setSessionId(String id)
    {
        parent.setString(KEY, SESSION_ID, id);
    }

    public String getSessionId()
    {
        return parent.getString(KEY, SESSION_ID);
    }


    public void setSubSessionId(String subSessionId)
    {
        parent.setString(KEY, SUBSESSION_ID, subSessionId);
    }

    public String getSubSessionId()
    {
        return parent.getString(KEY, SUBSESSION_ID);
    }


    public void setCorrelationId(String corId)
    {
        parent.setString(KEY, CORRELATION_ID, corId);
    }

    public String getCorrelationId()
    {
        return parent.getString(KEY, CORRELATION_ID);
    }


    public void setAckSequence(int seq)
    {
        parent.setInt(KEY, ACK_SEQUENCE, seq);
    }

    public Integer getAckSequence()
    {
        return parent.getInt(KEY, ACK_SEQUENCE);
    }


    public void setPackageType(String packageType)
    {
        parent.setString(KEY, PACKAGE_TYPE, packageType);
    }

    public String getPackageType()
    {
        return parent.getString(KEY, PACKAGE_TYPE);
    }

    public void setWscId(String wscId)
    {
        parent.setString(KEY, WSC_ID, wscId);
    }

    public String getWscId()
    {
        return parent.getString(KEY, WSC_ID);
    }

    /**
     * Returns the control object's JSON text, or an empty string when the frame has no control
     * section.
     */
    @Override
    public String toString()
    {
        return parent.getJson().optString(KEY);
    }

    public enum Type
    {
        REQUEST,
        RESPONSE,
        MESSAGE,
        ACKNOWLEDGEMENT,
        ERROR;
    }

    public enum MessageState
    {
        SUBSEQUENT,
        FINAL;
    }

    /**
     * Package-private, so only Frame creates these, one per frame, and all of them write through
     * the same parent JSON.
     */
    Control(Frame parent)
    {
        this.parent = parent;
    }

    /**
     * Each parser builds its maps once from the enum constants. For example, ACKNOWLEDGEMENT maps
     * to "acknowledgement" and FINAL maps to "final".
     */
    private static final EnumParser<Type> CTL_TYPE_PARSER = new EnumParser<Type>(Type.class);
    private static final EnumParser<MessageState> MSG_STATE_PARSER = new EnumParser<MessageState>(MessageState.class);
    public static final String KEY = "control";
    
    private static final String VERSION = "version";
    private static final String TYPE = "type";
    private static final String MESSAGE_STATE = "message_state";
    private static final String SEQUENCE = "sequence";
    private static final String SESSION_ID = "session_id";
    private static final String SUBSESSION_ID = "subsession_id";
    private static final String CORRELATION_ID = "correlation_id";
    private static final String ACK_SEQUENCE = "ack_sequence";
    private static final String PACKAGE_TYPE = "package_type";
    private static final String WSC_ID = "wsc_id";

    private final Frame parent;
}
