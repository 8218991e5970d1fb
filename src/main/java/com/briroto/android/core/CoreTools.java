/*
 * Stateless static helpers: the JSON conversions delegate to JsonSerializer, and the method mapper
 * turns the SDK's HTTP method numbers into verb strings.
 */
package com.briroto.android.core;

import com.briroto.android.lib.json.JsonSerializer;

/**
 * Conversions between primitives, JSON text and HTTP method names.
 */
public class CoreTools
{
    public static String primitiveToString(GPrimitive primitive)
    {
        return JsonSerializer.toString(primitive);
    }

    public static GPrimitive stringToPrimitive(String json)
    {
        return JsonSerializer.toPrimitive(json);
    }

    /**
     * 1 GET, 2 POST, 3 PUT, 4 DELETE; anything else is sent as GET.
     */
    public static String httpMethodEnumToString(int method)
    {
        // Case 1 has no branch of its own and reaches default along with every unknown value, so
        // 1, 0 and 9 all give "GET".
        switch (method)
        {
            case 2:
                return "POST";
            case 3:
                return "PUT";
            case 4:
                return "DELETE";
            default:
                return "GET";
        }
    }
}
