/*
 * Java peer for a NumberPicker subclass whose click handling lives in managed code. The static
 * block registers two native methods, and performClick and performLongClick forward to them, so
 * their results come from the managed side. Constructors call the NumberPicker superclass and then
 * activate the managed counterpart.
 */
package quarafen;

public class NumberPickerRenderer_BugFixNumberPicker
	extends android.widget.NumberPicker
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each line gives the native method name, its JNI signature, where ()Z means no arguments
		// and a boolean result, and the managed handler getter; the runtime binds these to the
		// native declarations below.
		__md_methods = 
			"n_performClick:()Z:GetPerformClickHandler\n" +
			"n_performLongClick:()Z:GetPerformLongClickHandler\n" +
			"";
		mono.android.Runtime.register ("DSG.Foundation.Ui.Controls.Droid.Renderers.NumberPickerRenderer+BugFixNumberPicker, DSG.Foundation.Ui.Controls.Droid", NumberPickerRenderer_BugFixNumberPicker.class, __md_methods);
	}


	public NumberPickerRenderer_BugFixNumberPicker (android.content.Context context)
	{
		super (context);
		// Activation is skipped when the runtime class is a subclass rather than exactly this
		// class.
		if (getClass () == NumberPickerRenderer_BugFixNumberPicker.class)
			mono.android.TypeManager.Activate ("DSG.Foundation.Ui.Controls.Droid.Renderers.NumberPickerRenderer+BugFixNumberPicker, DSG.Foundation.Ui.Controls.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public NumberPickerRenderer_BugFixNumberPicker (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == NumberPickerRenderer_BugFixNumberPicker.class)
			mono.android.TypeManager.Activate ("DSG.Foundation.Ui.Controls.Droid.Renderers.NumberPickerRenderer+BugFixNumberPicker, DSG.Foundation.Ui.Controls.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public NumberPickerRenderer_BugFixNumberPicker (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		if (getClass () == NumberPickerRenderer_BugFixNumberPicker.class)
			mono.android.TypeManager.Activate ("DSG.Foundation.Ui.Controls.Droid.Renderers.NumberPickerRenderer+BugFixNumberPicker, DSG.Foundation.Ui.Controls.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}


	public boolean performClick ()
	{
		// The superclass performClick is not called here; the return value comes only from the
		// managed handler.
		return n_performClick ();
	}

	private native boolean n_performClick ();


	public boolean performLongClick ()
	{
		// Long clicks are routed the same way, with the managed handler deciding the result.
		return n_performLongClick ();
	}

	private native boolean n_performLongClick ();

	/**
	 * Keeps added objects reachable for the life of this peer.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Safe to call before any add, because the list exists only after the first one.
		if (refList != null)
			refList.clear ();
	}
}
