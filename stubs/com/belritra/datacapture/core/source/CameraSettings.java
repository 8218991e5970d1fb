// Stand-in for the capture SDK's CameraSettings (outside code): only what the app's listener implementors name.
package com.belritra.datacapture.core.source;

public class CameraSettings
{
}
