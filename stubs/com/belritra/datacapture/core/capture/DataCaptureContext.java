// Stand-in for the capture SDK's DataCaptureContext (outside code): only what the app's listener implementors name.
package com.belritra.datacapture.core.capture;

public class DataCaptureContext
{
}
