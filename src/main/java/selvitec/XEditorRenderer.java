/*
 * Peer for a managed editor renderer built on crc643f46942d9dd1fff9.EditorRenderer. The static
 * block registers it with the Mono runtime, and each of the three constructors builds the parent
 * view and then activates the managed object. No Java methods are overridden, since the method
 * table is empty.
 */
package selvitec;

public class XEditorRenderer
	extends crc643f46942d9dd1fff9.EditorRenderer
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// Class loading runs this once, so registration always comes before the first
		// constructor's Activate call.
		mono.android.Runtime.register ("Descartes.Mobile.Android.Ui.Renderers.XEditorRenderer, Descartes.Mobile.Android.Ui", XEditorRenderer.class, __md_methods);
	}


	public XEditorRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		// Int32 in the signature corresponds to defStyleAttr, the third element of the argument
		// array.
		if (getClass () == XEditorRenderer.class)
			mono.android.TypeManager.Activate ("Descartes.Mobile.Android.Ui.Renderers.XEditorRenderer, Descartes.Mobile.Android.Ui", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}


	public XEditorRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == XEditorRenderer.class)
			mono.android.TypeManager.Activate ("Descartes.Mobile.Android.Ui.Renderers.XEditorRenderer, Descartes.Mobile.Android.Ui", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public XEditorRenderer (android.content.Context context)
	{
		super (context);
		if (getClass () == XEditorRenderer.class)
			mono.android.TypeManager.Activate ("Descartes.Mobile.Android.Ui.Renderers.XEditorRenderer, Descartes.Mobile.Android.Ui", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}

	/**
	 * Reachable through this peer, so objects added here stay alive as long as the editor view
	 * does.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Lazy allocation means the first add both creates the list and stores the object.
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
