/*
 * Web view client that hands page-finished and SSL-error events to managed code. The static block
 * binds two native methods, one per override, and each Java override only forwards its arguments.
 * It can be built with no arguments or with a HybridWebViewRenderer, which is passed on to the
 * managed constructor.
 */
package selvitec;

public class HybridWebViewRenderer_Client
	extends android.webkit.WebViewClient
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// Two newline-terminated entries, one for each native method; the empty string at the end
		// adds nothing.
		__md_methods = 
			"n_onPageFinished:(Landroid/webkit/WebView;Ljava/lang/String;)V:GetOnPageFinished_Landroid_webkit_WebView_Ljava_lang_String_Handler\n" +
			"n_onReceivedSslError:(Landroid/webkit/WebView;Landroid/webkit/SslErrorHandler;Landroid/net/http/SslError;)V:GetOnReceivedSslError_Landroid_webkit_WebView_Landroid_webkit_SslErrorHandler_Landroid_net_http_SslError_Handler\n" +
			"";
		mono.android.Runtime.register ("Descartes.Mobile.Android.Ui.Renderers.HybridWebViewRenderer+Client, Descartes.Mobile.Android.Ui", HybridWebViewRenderer_Client.class, __md_methods);
	}


	public HybridWebViewRenderer_Client ()
	{
		super ();
		if (getClass () == HybridWebViewRenderer_Client.class)
			mono.android.TypeManager.Activate ("Descartes.Mobile.Android.Ui.Renderers.HybridWebViewRenderer+Client, Descartes.Mobile.Android.Ui", "", this, new java.lang.Object[] {  });
	}


	public HybridWebViewRenderer_Client (selvitec.HybridWebViewRenderer renderer)
	{
		super ();
		// Here the signature names one managed type, the renderer, matching the single array
		// element.
		if (getClass () == HybridWebViewRenderer_Client.class)
			mono.android.TypeManager.Activate ("Descartes.Mobile.Android.Ui.Renderers.HybridWebViewRenderer+Client, Descartes.Mobile.Android.Ui", "Descartes.Mobile.Android.Ui.Renderers.HybridWebViewRenderer, Descartes.Mobile.Android.Ui", this, new java.lang.Object[] { renderer });
	}


	@Override
	public void onPageFinished (android.webkit.WebView view, java.lang.String url)
	{
		// Managed code receives the finished page's WebView and URL; nothing happens on the Java
		// side.
		n_onPageFinished (view, url);
	}

	private native void n_onPageFinished (android.webkit.WebView view, java.lang.String url);


	@Override
	public void onReceivedSslError (android.webkit.WebView view, android.webkit.SslErrorHandler handler, android.net.http.SslError error)
	{
		// The load stays paused until handler is told to proceed or cancel. That call happens only
		// inside the managed handler, so the outcome depends entirely on it.
		n_onReceivedSslError (view, handler, error);
	}

	private native void n_onReceivedSslError (android.webkit.WebView view, android.webkit.SslErrorHandler handler, android.net.http.SslError error);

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
