/*
 * Java peer for a managed number picker renderer built on ViewRenderer_2. Registration happens
 * once in the static block with an empty method list, so nothing is forwarded to managed code
 * beyond construction. Each constructor passes its arguments to the superclass and then activates
 * the managed object.
 */
package quarafen;

public class NumberPickerRenderer
	extends crc643f46942d9dd1fff9.ViewRenderer_2
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// The type and assembly string must name the managed class for the runtime to pair it with
		// this Java class.
		mono.android.Runtime.register ("DSG.Foundation.Ui.Controls.Droid.Renderers.NumberPickerRenderer, DSG.Foundation.Ui.Controls.Droid", NumberPickerRenderer.class, __md_methods);
	}


	public NumberPickerRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		// The exact-class test keeps subclass instances from activating under this type name.
		if (getClass () == NumberPickerRenderer.class)
			mono.android.TypeManager.Activate ("DSG.Foundation.Ui.Controls.Droid.Renderers.NumberPickerRenderer, DSG.Foundation.Ui.Controls.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}


	public NumberPickerRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		// The signature string lists the managed parameter types, separated by colons, in the same
		// order as the Java arguments.
		if (getClass () == NumberPickerRenderer.class)
			mono.android.TypeManager.Activate ("DSG.Foundation.Ui.Controls.Droid.Renderers.NumberPickerRenderer, DSG.Foundation.Ui.Controls.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public NumberPickerRenderer (android.content.Context context)
	{
		super (context);
		if (getClass () == NumberPickerRenderer.class)
			mono.android.TypeManager.Activate ("DSG.Foundation.Ui.Controls.Droid.Renderers.NumberPickerRenderer, DSG.Foundation.Ui.Controls.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}

	/**
	 * Strong references kept here hold added objects reachable while this peer lives.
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
		// Clearing before any add finds no list, hence the null check.
		if (refList != null)
			refList.clear ();
	}
}
