// Stand-in for the capture SDK's DataCaptureViewDeserializerListener (outside code): only what the app's listener implementors name.
package com.belritra.datacapture.core.ui.serialization;

import com.belritra.datacapture.core.json.JsonValue;
import com.belritra.datacapture.core.ui.DataCaptureView;

public interface DataCaptureViewDeserializerListener
{
	void onViewDeserializationStarted (DataCaptureViewDeserializer deserializer, DataCaptureView view, JsonValue json);

	void onViewDeserializationFinished (DataCaptureViewDeserializer deserializer, DataCaptureView view, JsonValue json);
}
