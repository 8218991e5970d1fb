/*
 * Java peer for a managed date picker renderer running under the Mono runtime. The static block
 * registers the class under its managed type name with an empty method list, so no Java method is
 * routed to managed code. Each constructor calls the DatePickerRenderer superclass and then asks
 * TypeManager.Activate to build the managed counterpart.
 */
package quarafen;

public class NullableDatePickerRenderer
	extends crc643f46942d9dd1fff9.DatePickerRenderer
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// The managed type and assembly named here must match the managed class for registration
		// to bind it.
		mono.android.Runtime.register ("DSG.Foundation.Ui.Controls.Droid.Renderers.NullableDatePickerRenderer, DSG.Foundation.Ui.Controls.Droid", NullableDatePickerRenderer.class, __md_methods);
	}


	public NullableDatePickerRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		// Activation runs only when the object is exactly this class; a subclass instance skips it
		// here.
		if (getClass () == NullableDatePickerRenderer.class)
			mono.android.TypeManager.Activate ("DSG.Foundation.Ui.Controls.Droid.Renderers.NullableDatePickerRenderer, DSG.Foundation.Ui.Controls.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}


	public NullableDatePickerRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == NullableDatePickerRenderer.class)
			mono.android.TypeManager.Activate ("DSG.Foundation.Ui.Controls.Droid.Renderers.NullableDatePickerRenderer, DSG.Foundation.Ui.Controls.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public NullableDatePickerRenderer (android.content.Context context)
	{
		super (context);
		if (getClass () == NullableDatePickerRenderer.class)
			mono.android.TypeManager.Activate ("DSG.Foundation.Ui.Controls.Droid.Renderers.NullableDatePickerRenderer, DSG.Foundation.Ui.Controls.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}

	/**
	 * Holds strong references so the objects added stay reachable for as long as this peer does.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on the first add, so a peer that never gets a reference allocates
		// none.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// The null check covers a peer that never had a reference added; clearing keeps the list
		// for reuse.
		if (refList != null)
			refList.clear ();
	}
}
