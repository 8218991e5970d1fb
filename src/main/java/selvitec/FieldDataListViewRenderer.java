/*
 * Ties a managed list-view renderer to a Java view built on
 * crc643f46942d9dd1fff9.ListViewRenderer. The static block registers the managed type name with
 * the Mono runtime. Every constructor runs the parent view's constructor first and only then
 * activates the managed object with the same arguments. The peer overrides nothing, as its method
 * table is empty.
 */
package selvitec;

public class FieldDataListViewRenderer
	extends crc643f46942d9dd1fff9.ListViewRenderer
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// Must run before any instance exists, because Activate looks up the managed type that
		// this call records for the class.
		mono.android.Runtime.register ("Descartes.Mobile.Android.Ui.Renderers.FieldDataListViewRenderer, Descartes.Mobile.Android.Ui", FieldDataListViewRenderer.class, __md_methods);
	}


	public FieldDataListViewRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		if (getClass () == FieldDataListViewRenderer.class)
			mono.android.TypeManager.Activate ("Descartes.Mobile.Android.Ui.Renderers.FieldDataListViewRenderer, Descartes.Mobile.Android.Ui", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}


	public FieldDataListViewRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		// The two-argument form lists two managed parameter types, Context and IAttributeSet,
		// matching { context, attrs }.
		if (getClass () == FieldDataListViewRenderer.class)
			mono.android.TypeManager.Activate ("Descartes.Mobile.Android.Ui.Renderers.FieldDataListViewRenderer, Descartes.Mobile.Android.Ui", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public FieldDataListViewRenderer (android.content.Context context)
	{
		super (context);
		if (getClass () == FieldDataListViewRenderer.class)
			mono.android.TypeManager.Activate ("Descartes.Mobile.Android.Ui.Renderers.FieldDataListViewRenderer, Descartes.Mobile.Android.Ui", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}

	/**
	 * Holds strong Java references on behalf of managed code so the Java collector does not
	 * reclaim those objects while this peer lives; duplicates are kept as separate entries.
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
		// Clearing before any add finds a null list and does nothing.
		if (refList != null)
			refList.clear ();
	}
}
