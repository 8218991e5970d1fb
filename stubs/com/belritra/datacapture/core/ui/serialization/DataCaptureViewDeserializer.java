// Stand-in for the capture SDK's DataCaptureViewDeserializer (outside code): only what the app's listener implementors name.
package com.belritra.datacapture.core.ui.serialization;

public class DataCaptureViewDeserializer
{
}
