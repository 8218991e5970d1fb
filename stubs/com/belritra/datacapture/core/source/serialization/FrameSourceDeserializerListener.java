// Stand-in for the capture SDK's FrameSourceDeserializerListener (outside code): only what the app's listener implementors name.
package com.belritra.datacapture.core.source.serialization;

import com.belritra.datacapture.core.json.JsonValue;
import com.belritra.datacapture.core.source.CameraSettings;
import com.belritra.datacapture.core.source.FrameSource;

public interface FrameSourceDeserializerListener
{
	void onFrameSourceDeserializationStarted (FrameSourceDeserializer deserializer, FrameSource frameSource, JsonValue json);

	void onFrameSourceDeserializationFinished (FrameSourceDeserializer deserializer, FrameSource frameSource, JsonValue json);

	void onCameraSettingsDeserializationStarted (FrameSourceDeserializer deserializer, CameraSettings settings, JsonValue json);

	void onCameraSettingsDeserializationFinished (FrameSourceDeserializer deserializer, CameraSettings settings, JsonValue json);
}
