/*
 * Peer for a managed underline-label renderer built on crc643f46942d9dd1fff9.LabelRenderer.
 * Loading the class registers the managed type, and each constructor creates the parent label view
 * before activating the managed object with the same arguments. The method table is empty, so all
 * underline behaviour lives on the managed side.
 */
package selvitec;

public class UnderlineLabelRenderer
	extends crc643f46942d9dd1fff9.LabelRenderer
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// The registration string pairs the managed type name with its assembly name, which is how
		// Activate later finds the type.
		mono.android.Runtime.register ("Descartes.Mobile.Android.Ui.Renderers.UnderlineLabelRenderer, Descartes.Mobile.Android.Ui", UnderlineLabelRenderer.class, __md_methods);
	}


	public UnderlineLabelRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		// Skipped for subclasses, which keeps activation to instances whose runtime class is
		// exactly UnderlineLabelRenderer.
		if (getClass () == UnderlineLabelRenderer.class)
			mono.android.TypeManager.Activate ("Descartes.Mobile.Android.Ui.Renderers.UnderlineLabelRenderer, Descartes.Mobile.Android.Ui", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}


	public UnderlineLabelRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == UnderlineLabelRenderer.class)
			mono.android.TypeManager.Activate ("Descartes.Mobile.Android.Ui.Renderers.UnderlineLabelRenderer, Descartes.Mobile.Android.Ui", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public UnderlineLabelRenderer (android.content.Context context)
	{
		super (context);
		if (getClass () == UnderlineLabelRenderer.class)
			mono.android.TypeManager.Activate ("Descartes.Mobile.Android.Ui.Renderers.UnderlineLabelRenderer, Descartes.Mobile.Android.Ui", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}

	/**
	 * Holds Java references that managed code asks this peer to keep; an ArrayList also keeps
	 * repeated adds of the same object.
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
		// No-op while the list was never created.
		if (refList != null)
			refList.clear ();
	}
}
