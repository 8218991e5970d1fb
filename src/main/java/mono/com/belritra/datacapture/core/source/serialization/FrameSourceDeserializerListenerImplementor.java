/*
 * Receives frame source deserialization callbacks in Java and hands each one to a native method
 * that the Mono runtime binds to a .NET handler. The static block registers the method table when
 * the class loads, so the native methods are linked before any callback can run. The constructor
 * creates the paired managed object only for a direct instance. The reference list keeps Java
 * objects reachable for the managed side until it is cleared.
 */
package mono.com.belritra.datacapture.core.source.serialization;

public class FrameSourceDeserializerListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.belritra.datacapture.core.source.serialization.FrameSourceDeserializerListener
{
	/**
	 * Each entry ends with a newline and has colon-separated fields: the native method name, its
	 * JNI signature, a handler getter name, and the invoker type with its assembly. There are four
	 * entries, one per native method below, and the empty string only closes the concatenation.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCameraSettingsDeserializationFinished:(Lcom/belritra/datacapture/core/source/serialization/FrameSourceDeserializer;Lcom/belritra/datacapture/core/source/CameraSettings;Lcom/belritra/datacapture/core/json/JsonValue;)V:GetOnCameraSettingsDeserializationFinished_Lcom_belritra_datacapture_core_source_serialization_FrameSourceDeserializer_Lcom_belritra_datacapture_core_source_CameraSettings_Lcom_belritra_datacapture_core_json_JsonValue_Handler:Com.Belritra.Datacapture.Core.Source.Serialization.IFrameSourceDeserializerListenerInvoker, BelritraCaptureCore\n" +
			"n_onCameraSettingsDeserializationStarted:(Lcom/belritra/datacapture/core/source/serialization/FrameSourceDeserializer;Lcom/belritra/datacapture/core/source/CameraSettings;Lcom/belritra/datacapture/core/json/JsonValue;)V:GetOnCameraSettingsDeserializationStarted_Lcom_belritra_datacapture_core_source_serialization_FrameSourceDeserializer_Lcom_belritra_datacapture_core_source_CameraSettings_Lcom_belritra_datacapture_core_json_JsonValue_Handler:Com.Belritra.Datacapture.Core.Source.Serialization.IFrameSourceDeserializerListenerInvoker, BelritraCaptureCore\n" +
			"n_onFrameSourceDeserializationFinished:(Lcom/belritra/datacapture/core/source/serialization/FrameSourceDeserializer;Lcom/belritra/datacapture/core/source/FrameSource;Lcom/belritra/datacapture/core/json/JsonValue;)V:GetOnFrameSourceDeserializationFinished_Lcom_belritra_datacapture_core_source_serialization_FrameSourceDeserializer_Lcom_belritra_datacapture_core_source_FrameSource_Lcom_belritra_datacapture_core_json_JsonValue_Handler:Com.Belritra.Datacapture.Core.Source.Serialization.IFrameSourceDeserializerListenerInvoker, BelritraCaptureCore\n" +
			"n_onFrameSourceDeserializationStarted:(Lcom/belritra/datacapture/core/source/serialization/FrameSourceDeserializer;Lcom/belritra/datacapture/core/source/FrameSource;Lcom/belritra/datacapture/core/json/JsonValue;)V:GetOnFrameSourceDeserializationStarted_Lcom_belritra_datacapture_core_source_serialization_FrameSourceDeserializer_Lcom_belritra_datacapture_core_source_FrameSource_Lcom_belritra_datacapture_core_json_JsonValue_Handler:Com.Belritra.Datacapture.Core.Source.Serialization.IFrameSourceDeserializerListenerInvoker, BelritraCaptureCore\n" +
			"";
		// Registration runs once at class load, before any instance exists, and links each native
		// method to the handler its table entry names.
		mono.android.Runtime.register ("Com.Belritra.Datacapture.Core.Source.Serialization.IFrameSourceDeserializerListenerImplementor, BelritraCaptureCore", FrameSourceDeserializerListenerImplementor.class, __md_methods);
	}


	public FrameSourceDeserializerListenerImplementor ()
	{
		super ();
		// The exact-class check means only a direct instance activates the managed type named
		// here, using an empty constructor signature and no arguments. An instance of a subclass
		// skips this call.
		if (getClass () == FrameSourceDeserializerListenerImplementor.class) {
			mono.android.TypeManager.Activate ("Com.Belritra.Datacapture.Core.Source.Serialization.IFrameSourceDeserializerListenerImplementor, BelritraCaptureCore", "", this, new java.lang.Object[] {  });
		}
	}


	/**
	 * There is no Java logic in any of the four listener methods. Each passes its three arguments
	 * unchanged to the matching native method, so all behaviour lives in the managed handler.
	 */
	public void onCameraSettingsDeserializationFinished (com.belritra.datacapture.core.source.serialization.FrameSourceDeserializer deserializer, com.belritra.datacapture.core.source.CameraSettings settings, com.belritra.datacapture.core.json.JsonValue value)
	{
		n_onCameraSettingsDeserializationFinished (deserializer, settings, value);
	}

	/**
	 * This declaration is linked through the matching name and JNI signature in __md_methods. If
	 * the two drift apart, the method has no managed binding.
	 */
	private native void n_onCameraSettingsDeserializationFinished (com.belritra.datacapture.core.source.serialization.FrameSourceDeserializer p0, com.belritra.datacapture.core.source.CameraSettings p1, com.belritra.datacapture.core.json.JsonValue p2);


	public void onCameraSettingsDeserializationStarted (com.belritra.datacapture.core.source.serialization.FrameSourceDeserializer deserializer, com.belritra.datacapture.core.source.CameraSettings settings, com.belritra.datacapture.core.json.JsonValue value)
	{
		n_onCameraSettingsDeserializationStarted (deserializer, settings, value);
	}

	private native void n_onCameraSettingsDeserializationStarted (com.belritra.datacapture.core.source.serialization.FrameSourceDeserializer p0, com.belritra.datacapture.core.source.CameraSettings p1, com.belritra.datacapture.core.json.JsonValue p2);


	public void onFrameSourceDeserializationFinished (com.belritra.datacapture.core.source.serialization.FrameSourceDeserializer deserializer, com.belritra.datacapture.core.source.FrameSource source, com.belritra.datacapture.core.json.JsonValue value)
	{
		n_onFrameSourceDeserializationFinished (deserializer, source, value);
	}

	private native void n_onFrameSourceDeserializationFinished (com.belritra.datacapture.core.source.serialization.FrameSourceDeserializer p0, com.belritra.datacapture.core.source.FrameSource p1, com.belritra.datacapture.core.json.JsonValue p2);


	public void onFrameSourceDeserializationStarted (com.belritra.datacapture.core.source.serialization.FrameSourceDeserializer deserializer, com.belritra.datacapture.core.source.FrameSource source, com.belritra.datacapture.core.json.JsonValue value)
	{
		n_onFrameSourceDeserializationStarted (deserializer, source, value);
	}

	private native void n_onFrameSourceDeserializationStarted (com.belritra.datacapture.core.source.serialization.FrameSourceDeserializer p0, com.belritra.datacapture.core.source.FrameSource p1, com.belritra.datacapture.core.json.JsonValue p2);

	/**
	 * The list is created lazily on the first added reference, so an instance that never receives
	 * one holds no list at all.
	 */
	private java.util.ArrayList refList;
	/**
	 * Each call appends obj, so the object stays strongly reachable for as long as this instance
	 * is. Duplicates are stored as separate entries, and nothing is ever removed here.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Empties the list but keeps it allocated. When nothing was ever added, the call does nothing.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
