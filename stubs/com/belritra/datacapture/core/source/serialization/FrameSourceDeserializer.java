// Stand-in for the capture SDK's FrameSourceDeserializer (outside code): only what the app's listener implementors name.
package com.belritra.datacapture.core.source.serialization;

public class FrameSourceDeserializer
{
}
