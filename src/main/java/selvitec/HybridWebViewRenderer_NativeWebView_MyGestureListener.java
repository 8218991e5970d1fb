/*
 * Gesture listener that reports fling gestures to managed code, built on SimpleOnGestureListener,
 * so every other gesture keeps the parent's default. One native method is bound at class load. The
 * renderer constructor passes a HybridWebViewRenderer to the managed counterpart, and the
 * no-argument one activates without arguments.
 */
package selvitec;

public class HybridWebViewRenderer_NativeWebView_MyGestureListener
	extends android.view.GestureDetector.SimpleOnGestureListener
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onFling:(Landroid/view/MotionEvent;Landroid/view/MotionEvent;FF)Z:GetOnFling_Landroid_view_MotionEvent_Landroid_view_MotionEvent_FFHandler\n" +
			"";
		mono.android.Runtime.register ("Descartes.Mobile.Android.Ui.Renderers.HybridWebViewRenderer+NativeWebView+MyGestureListener, Descartes.Mobile.Android.Ui", HybridWebViewRenderer_NativeWebView_MyGestureListener.class, __md_methods);
	}


	public HybridWebViewRenderer_NativeWebView_MyGestureListener ()
	{
		super ();
		if (getClass () == HybridWebViewRenderer_NativeWebView_MyGestureListener.class)
			mono.android.TypeManager.Activate ("Descartes.Mobile.Android.Ui.Renderers.HybridWebViewRenderer+NativeWebView+MyGestureListener, Descartes.Mobile.Android.Ui", "", this, new java.lang.Object[] {  });
	}


	public HybridWebViewRenderer_NativeWebView_MyGestureListener (selvitec.HybridWebViewRenderer renderer)
	{
		super ();
		// The renderer is passed as the single activation argument, typed by the one managed name
		// in the signature string.
		if (getClass () == HybridWebViewRenderer_NativeWebView_MyGestureListener.class)
			mono.android.TypeManager.Activate ("Descartes.Mobile.Android.Ui.Renderers.HybridWebViewRenderer+NativeWebView+MyGestureListener, Descartes.Mobile.Android.Ui", "Descartes.Mobile.Android.Ui.Renderers.HybridWebViewRenderer, Descartes.Mobile.Android.Ui", this, new java.lang.Object[] { renderer });
	}


	@Override
	public boolean onFling (android.view.MotionEvent downEvent, android.view.MotionEvent moveEvent, float velocityX, float velocityY)
	{
		// Velocities come from Android in pixels per second along each axis. The managed result is
		// returned unchanged, and true marks the fling as handled.
		return n_onFling (downEvent, moveEvent, velocityX, velocityY);
	}

	private native boolean n_onFling (android.view.MotionEvent downEvent, android.view.MotionEvent moveEvent, float velocityX, float velocityY);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Keeps referenced objects alive for as long as this listener stays reachable.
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
