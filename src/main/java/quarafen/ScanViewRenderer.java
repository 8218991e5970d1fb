/*
 * Java peer for a managed scan view renderer on ViewRenderer_2. Its static block registers the
 * class under the managed type name with no forwarded methods. Constructors call the superclass
 * and then ask TypeManager.Activate to create the managed object.
 */
package quarafen;

public class ScanViewRenderer
	extends crc643f46942d9dd1fff9.ViewRenderer_2
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// The registered name must match the managed type and assembly.
		mono.android.Runtime.register ("DSG.Foundation.Ui.Controls.Droid.Renderers.ScanViewRenderer, DSG.Foundation.Ui.Controls.Droid", ScanViewRenderer.class, __md_methods);
	}


	public ScanViewRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		// The exact-class test stops a subclass instance from activating under this type.
		if (getClass () == ScanViewRenderer.class)
			mono.android.TypeManager.Activate ("DSG.Foundation.Ui.Controls.Droid.Renderers.ScanViewRenderer, DSG.Foundation.Ui.Controls.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}


	public ScanViewRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		// The signature lists the managed parameter types, colon-separated, matching the argument
		// array order.
		if (getClass () == ScanViewRenderer.class)
			mono.android.TypeManager.Activate ("DSG.Foundation.Ui.Controls.Droid.Renderers.ScanViewRenderer, DSG.Foundation.Ui.Controls.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public ScanViewRenderer (android.content.Context context)
	{
		super (context);
		if (getClass () == ScanViewRenderer.class)
			mono.android.TypeManager.Activate ("DSG.Foundation.Ui.Controls.Droid.Renderers.ScanViewRenderer, DSG.Foundation.Ui.Controls.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}

	/**
	 * Holds strong references to added objects for the life of this peer.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Allocated lazily on the first add.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// The null check covers peers that never received a reference.
		if (refList != null)
			refList.clear ();
	}
}
