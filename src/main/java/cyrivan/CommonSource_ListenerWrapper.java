/*
 * Lets a managed listener receive GListener events. Loading the class registers its one native
 * method with the mono.android runtime, and construction activates the managed counterpart.
 * eventsOccurred passes its five arguments straight to native code, and refList keeps Java objects
 * reachable for as long as the peer holds them.
 */
package cyrivan;

public class CommonSource_ListenerWrapper
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.briroto.android.toolbox.listener.GListener,
		com.briroto.android.core.GCommon
{
	/** @hide */
	public static final String __md_methods;
	static {
		// Each entry holds, separated by colons, a native method name, its JNI signature, a
		// handler name and an invoker type, and ends with a newline.
		__md_methods = 
			"n_eventsOccurred:(Lcom/briroto/android/toolbox/listener/GSource;IILjava/lang/Object;Ljava/lang/Object;)V:GeteventsOccurred_Lcom_briroto_android_toolbox_listener_GSource_IILjava_lang_Object_Ljava_lang_Object_Handler:com.briroto.android.toolbox.listener.GListenerInvoker, EnRouteApi.Android\n" +
			"";
		mono.android.Runtime.register ("Briroto.EnRoute.Android.CommonSource+ListenerWrapper, EnRouteApi.Android", CommonSource_ListenerWrapper.class, __md_methods);
	}


	public CommonSource_ListenerWrapper ()
	{
		super ();
		// Only an exact CommonSource_ListenerWrapper activates here; for a subclass this step is
		// skipped.
		if (getClass () == CommonSource_ListenerWrapper.class)
			mono.android.TypeManager.Activate ("Briroto.EnRoute.Android.CommonSource+ListenerWrapper, EnRouteApi.Android", "", this, new java.lang.Object[] {  });
	}


	public void eventsOccurred (com.briroto.android.toolbox.listener.GSource p0, int p1, int p2, java.lang.Object p3, java.lang.Object p4)
	{
		n_eventsOccurred (p0, p1, p2, p3, p4);
	}

	private native void n_eventsOccurred (com.briroto.android.toolbox.listener.GSource p0, int p1, int p2, java.lang.Object p3, java.lang.Object p4);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
