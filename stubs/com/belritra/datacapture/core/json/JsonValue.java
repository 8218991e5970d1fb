// Stand-in for the capture SDK's JSON value type (outside code): only what the app's listener implementors name.
package com.belritra.datacapture.core.json;

public class JsonValue
{
}
