/*
 * Converts enum constants to their lowercase names and back, using two maps filled once in the
 * constructor. Names are lowercased with Locale.US, so the result does not depend on the device
 * locale.
 */
package oracle.wsc.android.data;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helper class to convert any generic enum to string and string to enum
 */
final class EnumParser<T extends Enum<T>>
{
    public EnumParser(Class<T> type)
    {
        mapToString = new EnumMap<T, String>(type);
        for(T constant: type.getEnumConstants())
        {
            String value = constant.name().toLowerCase(Locale.US);
            mapToEnum.put(value, constant);
            mapToString.put(constant, value);
        }
    }

    /**
     * Null maps to null. An unknown or differently cased name throws, and the message lists the
     * accepted names.
     */
    public T deserialize(String value)
    {
        if(value == null)
            return null;

        T ret = mapToEnum.get(value);
        if(ret == null)
            throw new IllegalArgumentException("Could not map <" + value + "> to any enum in the list " + mapToEnum.keySet());

        return ret;
    }

    /**
     * Null maps to null. Every constant of the class has an entry, so REQUEST serializes to
     * "request".
     */
    public String serialize(T value)
    {
        if(value == null)
            return null;

        String ret = mapToString.get(value);
        if(ret == null)
            throw new IllegalArgumentException("Could not map <" + value + "> to any enum in the list " + mapToString.keySet());

        return ret;
    }

    private final Map<String, T> mapToEnum = new HashMap<String, T>();
    private final Map<T, String> mapToString;
}
