/*
 * Plain Java object that exposes call and html to JavaScript in a web view through
 * @JavascriptInterface. Each method forwards its string to managed code through a native method.
 * It has no Android parent class and can be activated with or without a HybridWebViewRenderer.
 */
package selvitec;

public class HybridWebViewRenderer_Xamarin
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// Both entries use the __export__ marker in place of a handler getter, binding methods
		// declared only by this class rather than overrides.
		__md_methods = 
			"n_Call:(Ljava/lang/String;)V:__export__\n" +
			"n_Html:(Ljava/lang/String;)V:__export__\n" +
			"";
		mono.android.Runtime.register ("Descartes.Mobile.Android.Ui.Renderers.HybridWebViewRenderer+Xamarin, Descartes.Mobile.Android.Ui", HybridWebViewRenderer_Xamarin.class, __md_methods);
	}


	public HybridWebViewRenderer_Xamarin ()
	{
		super ();
		if (getClass () == HybridWebViewRenderer_Xamarin.class)
			mono.android.TypeManager.Activate ("Descartes.Mobile.Android.Ui.Renderers.HybridWebViewRenderer+Xamarin, Descartes.Mobile.Android.Ui", "", this, new java.lang.Object[] {  });
	}


	public HybridWebViewRenderer_Xamarin (selvitec.HybridWebViewRenderer renderer)
	{
		super ();
		if (getClass () == HybridWebViewRenderer_Xamarin.class)
			mono.android.TypeManager.Activate ("Descartes.Mobile.Android.Ui.Renderers.HybridWebViewRenderer+Xamarin, Descartes.Mobile.Android.Ui", "Descartes.Mobile.Android.Ui.Renderers.HybridWebViewRenderer, Descartes.Mobile.Android.Ui", this, new java.lang.Object[] { renderer });
	}


	/**
	 * On current Android versions only methods carrying this annotation can be called from page
	 * JavaScript once the object is added to a WebView.
	 */
	@android.webkit.JavascriptInterface

	public void call (java.lang.String data)
	{
		// The string comes straight from JavaScript; any checks on it happen in managed code.
		n_Call (data);
	}

	private native void n_Call (java.lang.String data);


	@android.webkit.JavascriptInterface

	public void html (java.lang.String html)
	{
		// Receives an HTML string from script and passes it to managed code without changing it.
		n_Html (html);
	}

	private native void n_Html (java.lang.String html);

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
		if (refList != null)
			refList.clear ();
	}
}
