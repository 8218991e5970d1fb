// Stand-in for the capture SDK's DataCaptureContextDeserializer (outside code): only what the app's listener implementors name.
package com.belritra.datacapture.core.capture.serialization;

public class DataCaptureContextDeserializer
{
}
