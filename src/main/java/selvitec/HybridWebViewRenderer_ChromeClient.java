/*
 * Web Chrome client whose geolocation permission prompt is answered by managed code. The Java
 * override forwards origin and callback to a native method that the static block binds to a
 * managed handler. Construction runs the parent constructor and then activates the managed object
 * with no arguments.
 */
package selvitec;

public class HybridWebViewRenderer_ChromeClient
	extends android.webkit.WebChromeClient
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// The entry holds the native method name, its JNI signature (String and
		// GeolocationPermissions.Callback in, void out) and the managed handler getter, ending
		// with a newline.
		__md_methods = 
			"n_onGeolocationPermissionsShowPrompt:(Ljava/lang/String;Landroid/webkit/GeolocationPermissions$Callback;)V:GetOnGeolocationPermissionsShowPrompt_Ljava_lang_String_Landroid_webkit_GeolocationPermissions_Callback_Handler\n" +
			"";
		mono.android.Runtime.register ("Descartes.Mobile.Android.Ui.Renderers.HybridWebViewRenderer+ChromeClient, Descartes.Mobile.Android.Ui", HybridWebViewRenderer_ChromeClient.class, __md_methods);
	}


	public HybridWebViewRenderer_ChromeClient ()
	{
		super ();
		// The empty signature string matches the empty argument array.
		if (getClass () == HybridWebViewRenderer_ChromeClient.class)
			mono.android.TypeManager.Activate ("Descartes.Mobile.Android.Ui.Renderers.HybridWebViewRenderer+ChromeClient, Descartes.Mobile.Android.Ui", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onGeolocationPermissionsShowPrompt (java.lang.String origin, android.webkit.GeolocationPermissions.Callback callback)
	{
		// WebView waits for an answer through callback. No answer is given on the Java side, so
		// whether the origin gets access is left to the managed handler.
		n_onGeolocationPermissionsShowPrompt (origin, callback);
	}

	private native void n_onGeolocationPermissionsShowPrompt (java.lang.String origin, android.webkit.GeolocationPermissions.Callback callback);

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
