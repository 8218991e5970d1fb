/*
 * Implements the deserializer listener interface in Java by forwarding both callbacks to native
 * methods bound through the Mono Android runtime. The static initializer registers the class, its
 * managed counterpart and the method table when the class loads, before any instance exists. The
 * constructor then activates the managed peer. Each callback passes its three arguments unchanged
 * to the matching native method. The reference list keeps Java objects reachable for as long as
 * the runtime asks this peer to hold them.
 */
package mono.com.belritra.datacapture.core.capture.serialization;


public class DataCaptureContextDeserializerListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.belritra.datacapture.core.capture.serialization.DataCaptureContextDeserializerListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry gives a native method name and JNI signature, then a handler accessor and a
		// managed type, separated by colons and ended by a newline. The trailing empty string only
		// closes the concatenation.
		__md_methods = 
			"n_onContextDeserializationFinished:(Lcom/belritra/datacapture/core/capture/serialization/DataCaptureContextDeserializer;Lcom/belritra/datacapture/core/capture/DataCaptureContext;Lcom/belritra/datacapture/core/json/JsonValue;)V:GetOnContextDeserializationFinished_Lcom_belritra_datacapture_core_capture_serialization_DataCaptureContextDeserializer_Lcom_belritra_datacapture_core_capture_DataCaptureContext_Lcom_belritra_datacapture_core_json_JsonValue_Handler:Belritra.DataCapture.Core.Capture.Serialization.IDataCaptureContextDeserializerListenerInvoker, BelritraCaptureCore\n" +
			"n_onContextDeserializationStarted:(Lcom/belritra/datacapture/core/capture/serialization/DataCaptureContextDeserializer;Lcom/belritra/datacapture/core/capture/DataCaptureContext;Lcom/belritra/datacapture/core/json/JsonValue;)V:GetOnContextDeserializationStarted_Lcom_belritra_datacapture_core_capture_serialization_DataCaptureContextDeserializer_Lcom_belritra_datacapture_core_capture_DataCaptureContext_Lcom_belritra_datacapture_core_json_JsonValue_Handler:Belritra.DataCapture.Core.Capture.Serialization.IDataCaptureContextDeserializerListenerInvoker, BelritraCaptureCore\n" +
			"";
		// Runs once per class load, so the native methods are bound before either callback can be
		// invoked.
		mono.android.Runtime.register ("Belritra.DataCapture.Core.Capture.Serialization.IDataCaptureContextDeserializerListenerImplementor, BelritraCaptureCore", DataCaptureContextDeserializerListenerImplementor.class, __md_methods);
	}

	public DataCaptureContextDeserializerListenerImplementor ()
	{
		super ();
		// Only an instance of exactly this class activates the managed peer here. A subclass is
		// left to do its own activation, so the peer is not activated twice.
		if (getClass () == DataCaptureContextDeserializerListenerImplementor.class) {
			mono.android.TypeManager.Activate ("Belritra.DataCapture.Core.Capture.Serialization.IDataCaptureContextDeserializerListenerImplementor, BelritraCaptureCore", "", this, new java.lang.Object[] {  });
		}
	}

	public void onContextDeserializationFinished (com.belritra.datacapture.core.capture.serialization.DataCaptureContextDeserializer contextDeserializer, com.belritra.datacapture.core.capture.DataCaptureContext context, com.belritra.datacapture.core.json.JsonValue data)
	{
		// Arguments, including any nulls, reach the managed handler as given, with no checks on
		// the Java side.
		n_onContextDeserializationFinished (contextDeserializer, context, data);
	}

	private native void n_onContextDeserializationFinished (com.belritra.datacapture.core.capture.serialization.DataCaptureContextDeserializer contextDeserializer, com.belritra.datacapture.core.capture.DataCaptureContext context, com.belritra.datacapture.core.json.JsonValue data);


	public void onContextDeserializationStarted (com.belritra.datacapture.core.capture.serialization.DataCaptureContextDeserializer contextDeserializer, com.belritra.datacapture.core.capture.DataCaptureContext context, com.belritra.datacapture.core.json.JsonValue data)
	{
		// Same forwarding as the finished callback, only to the started handler.
		n_onContextDeserializationStarted (contextDeserializer, context, data);
	}

	private native void n_onContextDeserializationStarted (com.belritra.datacapture.core.capture.serialization.DataCaptureContextDeserializer contextDeserializer, com.belritra.datacapture.core.capture.DataCaptureContext context, com.belritra.datacapture.core.json.JsonValue data);

	/**
	 * Holds strong references, so every object added stays reachable until the list is cleared.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on first use, so an instance that never adds a reference never
		// allocates one.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing keeps the list for later additions. An instance that never added anything has
		// no list, so this does nothing.
		if (refList != null)
			refList.clear ();
	}
}
