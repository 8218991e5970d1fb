/*
 * WebView subclass whose touch handling is decided in managed code. The static block binds one
 * native touch method. The three constructors mirror the WebView ones and activate the managed
 * object with matching argument lists. HybridWebViewRenderer_NativeWebView_MyGestureListener
 * handles fling gestures on the managed side, but nothing in this class connects the two.
 */
package selvitec;

public class HybridWebViewRenderer_NativeWebView
	extends android.webkit.WebView
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// The JNI signature takes a MotionEvent and returns Z, a boolean, which matches the Java
		// override's return type.
		__md_methods = 
			"n_onTouchEvent:(Landroid/view/MotionEvent;)Z:GetOnTouchEvent_Landroid_view_MotionEvent_Handler\n" +
			"";
		mono.android.Runtime.register ("Descartes.Mobile.Android.Ui.Renderers.HybridWebViewRenderer+NativeWebView, Descartes.Mobile.Android.Ui", HybridWebViewRenderer_NativeWebView.class, __md_methods);
	}


	public HybridWebViewRenderer_NativeWebView (android.content.Context context)
	{
		super (context);
		// Calling super first builds the Android WebView, so the managed object is activated on a
		// fully constructed view.
		if (getClass () == HybridWebViewRenderer_NativeWebView.class)
			mono.android.TypeManager.Activate ("Descartes.Mobile.Android.Ui.Renderers.HybridWebViewRenderer+NativeWebView, Descartes.Mobile.Android.Ui", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public HybridWebViewRenderer_NativeWebView (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == HybridWebViewRenderer_NativeWebView.class)
			mono.android.TypeManager.Activate ("Descartes.Mobile.Android.Ui.Renderers.HybridWebViewRenderer+NativeWebView, Descartes.Mobile.Android.Ui", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public HybridWebViewRenderer_NativeWebView (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		if (getClass () == HybridWebViewRenderer_NativeWebView.class)
			mono.android.TypeManager.Activate ("Descartes.Mobile.Android.Ui.Renderers.HybridWebViewRenderer+NativeWebView, Descartes.Mobile.Android.Ui", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}


	@Override
	public boolean onTouchEvent (android.view.MotionEvent event)
	{
		// Whatever the managed handler returns goes straight back to Android: true consumes the
		// event, false lets the view system pass it on. The parent's own touch handling is not
		// called here.
		return n_onTouchEvent (event);
	}

	private native boolean n_onTouchEvent (android.view.MotionEvent event);

	/**
	 * Created lazily on the first managed reference and kept until cleared.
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
		if (refList != null)
			refList.clear ();
	}
}
