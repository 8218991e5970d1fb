/*
 * Java view peer for the managed hybrid web-view renderer, built on
 * crc643f46942d9dd1fff9.ViewRenderer_2. HybridWebViewRenderer_Client,
 * HybridWebViewRenderer_NativeWebView_MyGestureListener and HybridWebViewRenderer_Xamarin each
 * have a constructor that takes an instance of it and hands it to their managed counterparts. The
 * class itself binds no callbacks; it registers, activates and holds references.
 */
package selvitec;

public class HybridWebViewRenderer
	extends crc643f46942d9dd1fff9.ViewRenderer_2
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// The empty table means the parent's methods are used unchanged on the Java side.
		mono.android.Runtime.register ("Descartes.Mobile.Android.Ui.Renderers.HybridWebViewRenderer, Descartes.Mobile.Android.Ui", HybridWebViewRenderer.class, __md_methods);
	}


	public HybridWebViewRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		if (getClass () == HybridWebViewRenderer.class)
			mono.android.TypeManager.Activate ("Descartes.Mobile.Android.Ui.Renderers.HybridWebViewRenderer, Descartes.Mobile.Android.Ui", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}


	public HybridWebViewRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == HybridWebViewRenderer.class)
			mono.android.TypeManager.Activate ("Descartes.Mobile.Android.Ui.Renderers.HybridWebViewRenderer, Descartes.Mobile.Android.Ui", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public HybridWebViewRenderer (android.content.Context context)
	{
		super (context);
		// The one-argument form passes only the context, and the signature string names a single
		// managed type.
		if (getClass () == HybridWebViewRenderer.class)
			mono.android.TypeManager.Activate ("Descartes.Mobile.Android.Ui.Renderers.HybridWebViewRenderer, Descartes.Mobile.Android.Ui", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}

	/**
	 * Stays null until managed code first adds a reference.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// Empties the list but keeps it allocated, so a later add reuses the same list.
		if (refList != null)
			refList.clear ();
	}
}
