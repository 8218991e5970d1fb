// Stand-in for the capture SDK's DataCaptureView (outside code): only what the app's listener implementors name.
package com.belritra.datacapture.core.ui;

public class DataCaptureView
{
}
