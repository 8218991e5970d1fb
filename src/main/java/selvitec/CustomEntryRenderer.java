/*
 * Serves as the Java side of a managed renderer on the Mono Android runtime. The static block
 * registers the class with the runtime under its managed type name before any instance exists.
 * Each constructor calls the Android superclass and then asks TypeManager to create the matching
 * managed object, passing the constructor's arguments and a signature string naming their managed
 * types. The two reference methods let the runtime keep other objects alive through this peer.
 */
package selvitec;

/**
 * Java peer registered under the managed type name below. Since no method overrides are listed, it
 * only handles construction and object references.
 */
public class CustomEntryRenderer
	extends crc643f46942d9dd1fff9.EntryRenderer
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Descartes.Mobile.Android.Ui.Renderers.CustomEntryRenderer, Descartes.Mobile.Android.Ui", CustomEntryRenderer.class, __md_methods);
	}


	public CustomEntryRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		// Only this exact class activates here. A subclass does its own check and activation, so
		// the managed object is never created twice.
		if (getClass () == CustomEntryRenderer.class)
			mono.android.TypeManager.Activate ("Descartes.Mobile.Android.Ui.Renderers.CustomEntryRenderer, Descartes.Mobile.Android.Ui", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}


	public CustomEntryRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		// This uses the same guard as the three-argument constructor; its signature string lists
		// two parameter types to match the two arguments.
		if (getClass () == CustomEntryRenderer.class)
			mono.android.TypeManager.Activate ("Descartes.Mobile.Android.Ui.Renderers.CustomEntryRenderer, Descartes.Mobile.Android.Ui", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public CustomEntryRenderer (android.content.Context context)
	{
		super (context);
		if (getClass () == CustomEntryRenderer.class)
			mono.android.TypeManager.Activate ("Descartes.Mobile.Android.Ui.Renderers.CustomEntryRenderer, Descartes.Mobile.Android.Ui", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}

	/**
	 * Null until the first add. It holds strong references so the added objects stay reachable as
	 * long as this peer is.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on first use. The same object can be added more than once, and it is
		// then held once per add.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// Clearing keeps the list object for later adds; if nothing has been added yet, there is
		// nothing to clear.
		if (refList != null)
			refList.clear ();
	}
}
