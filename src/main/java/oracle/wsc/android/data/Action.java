/*
 * Maps each supported action to its wire string and back. A static map is built once from every
 * constant's wire string, which toString returns, so getAction can turn the action string in a
 * frame's header into a constant.
 */
package oracle.wsc.android.data;

import java.util.HashMap;
import java.util.Map;

/**
* Represents all the supported action values.
*
*/
public enum Action
{
    CONNECT("connect"),
    START("start"),
    SHUTDOWN("shutdown"),
    COMPLETE("complete"),
    NOTIFY("notify"),
    PRACK("prack"),
    TRICKLE("trickle"),
    HIBERNATE("hibernate"),
    ICE_ENQUIRY("iceEnquiry"),
    RELAY_FAILED("relayFailed"),
    SEND("send");

    @Override
    public String toString()
    {
        return value;
    }

    Action(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * The lookup is exact and case-sensitive. It returns null for null and for any string no
     * constant carries: "iceEnquiry" gives ICE_ENQUIRY, but "iceenquiry" gives null.
     */
    public static Action getAction(String action)
    {
        return actionMap.get(action);
    }

    public static Action getAction(Frame frame)
    {
        return getAction(frame.getHeaders().getAction());
    }

    private String value;
    private static Map<String, Action> actionMap;
    static
    {
        actionMap = new HashMap<String, Action>();
        for (Action action : Action.values())
        {
            actionMap.put(action.toString(),
                    action);
        }
    }
}
