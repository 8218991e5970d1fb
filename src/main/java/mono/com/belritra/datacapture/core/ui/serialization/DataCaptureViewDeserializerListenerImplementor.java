/*
 * Receives data capture view deserialization callbacks and forwards them to native methods that
 * the Mono runtime binds to a .NET handler. It follows the same pattern as the frame source
 * listener, with two callbacks instead of four: the method table is registered at class load, and
 * managed activation happens only for a direct instance. A lazily created list holds references
 * for the managed side.
 */
package mono.com.belritra.datacapture.core.ui.serialization;

public class DataCaptureViewDeserializerListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.belritra.datacapture.core.ui.serialization.DataCaptureViewDeserializerListener
{
	/**
	 * The table has two newline-terminated entries. Each gives the native method name, JNI
	 * signature, handler getter and invoker type with its assembly.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onViewDeserializationFinished:(Lcom/belritra/datacapture/core/ui/serialization/DataCaptureViewDeserializer;Lcom/belritra/datacapture/core/ui/DataCaptureView;Lcom/belritra/datacapture/core/json/JsonValue;)V:GetOnViewDeserializationFinished_Lcom_belritra_datacapture_core_ui_serialization_DataCaptureViewDeserializer_Lcom_belritra_datacapture_core_ui_DataCaptureView_Lcom_belritra_datacapture_core_json_JsonValue_Handler:Com.Belritra.Datacapture.Core.UI.Serialization.IDataCaptureViewDeserializerListenerInvoker, BelritraCaptureCore\n" +
			"n_onViewDeserializationStarted:(Lcom/belritra/datacapture/core/ui/serialization/DataCaptureViewDeserializer;Lcom/belritra/datacapture/core/ui/DataCaptureView;Lcom/belritra/datacapture/core/json/JsonValue;)V:GetOnViewDeserializationStarted_Lcom_belritra_datacapture_core_ui_serialization_DataCaptureViewDeserializer_Lcom_belritra_datacapture_core_ui_DataCaptureView_Lcom_belritra_datacapture_core_json_JsonValue_Handler:Com.Belritra.Datacapture.Core.UI.Serialization.IDataCaptureViewDeserializerListenerInvoker, BelritraCaptureCore\n" +
			"";
		// Registration runs once when the class loads, so both native methods are bound before the
		// first callback.
		mono.android.Runtime.register ("Com.Belritra.Datacapture.Core.UI.Serialization.IDataCaptureViewDeserializerListenerImplementor, BelritraCaptureCore", DataCaptureViewDeserializerListenerImplementor.class, __md_methods);
	}


	public DataCaptureViewDeserializerListenerImplementor ()
	{
		super ();
		// A subclass instance skips this activation, so only a direct instance creates the managed
		// peer named here.
		if (getClass () == DataCaptureViewDeserializerListenerImplementor.class) {
			mono.android.TypeManager.Activate ("Com.Belritra.Datacapture.Core.UI.Serialization.IDataCaptureViewDeserializerListenerImplementor, BelritraCaptureCore", "", this, new java.lang.Object[] {  });
		}
	}


	/**
	 * Both listener methods pass their arguments through unchanged. Whatever happens on started or
	 * finished is decided by the managed handler.
	 */
	public void onViewDeserializationFinished (com.belritra.datacapture.core.ui.serialization.DataCaptureViewDeserializer deserializer, com.belritra.datacapture.core.ui.DataCaptureView view, com.belritra.datacapture.core.json.JsonValue value)
	{
		n_onViewDeserializationFinished (deserializer, view, value);
	}

	/**
	 * The name and signature must match the first table entry, or the call has no managed binding.
	 */
	private native void n_onViewDeserializationFinished (com.belritra.datacapture.core.ui.serialization.DataCaptureViewDeserializer p0, com.belritra.datacapture.core.ui.DataCaptureView p1, com.belritra.datacapture.core.json.JsonValue p2);


	public void onViewDeserializationStarted (com.belritra.datacapture.core.ui.serialization.DataCaptureViewDeserializer deserializer, com.belritra.datacapture.core.ui.DataCaptureView view, com.belritra.datacapture.core.json.JsonValue value)
	{
		n_onViewDeserializationStarted (deserializer, view, value);
	}

	private native void n_onViewDeserializationStarted (com.belritra.datacapture.core.ui.serialization.DataCaptureViewDeserializer p0, com.belritra.datacapture.core.ui.DataCaptureView p1, com.belritra.datacapture.core.json.JsonValue p2);

	private java.util.ArrayList refList;
	/**
	 * Appends without checking for duplicates, and allocates the list on first use.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clearing drops the held references but keeps the list for reuse.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
