// Stand-in for the capture SDK's DataCaptureContextDeserializerListener (outside code): only what the app's listener implementors name.
package com.belritra.datacapture.core.capture.serialization;

import com.belritra.datacapture.core.capture.DataCaptureContext;
import com.belritra.datacapture.core.json.JsonValue;

public interface DataCaptureContextDeserializerListener
{
	void onContextDeserializationStarted (DataCaptureContextDeserializer deserializer, DataCaptureContext context, JsonValue json);

	void onContextDeserializationFinished (DataCaptureContextDeserializer deserializer, DataCaptureContext context, JsonValue json);
}
