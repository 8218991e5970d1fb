// Stand-in for the capture SDK's FrameSource (outside code): only what the app's listener implementors name.
package com.belritra.datacapture.core.source;

public interface FrameSource
{
}
