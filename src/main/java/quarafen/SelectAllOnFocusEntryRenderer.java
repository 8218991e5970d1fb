/*
 * Java peer for a managed entry renderer that extends EntryRenderer. Registration in the static
 * block uses an empty method list, so all behavior comes from the superclass and the managed
 * object. Each constructor calls the superclass and then activates the managed counterpart with
 * matching argument types.
 */
package quarafen;

public class SelectAllOnFocusEntryRenderer
	extends crc643f46942d9dd1fff9.EntryRenderer
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// The type and assembly string has to match the managed class for the runtime to pair it
		// with this class.
		mono.android.Runtime.register ("DSG.Foundation.Ui.Controls.Droid.Renderers.SelectAllOnFocusEntryRenderer, DSG.Foundation.Ui.Controls.Droid", SelectAllOnFocusEntryRenderer.class, __md_methods);
	}


	public SelectAllOnFocusEntryRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		// Only an instance of exactly this class activates here; subclass instances skip the call.
		if (getClass () == SelectAllOnFocusEntryRenderer.class)
			mono.android.TypeManager.Activate ("DSG.Foundation.Ui.Controls.Droid.Renderers.SelectAllOnFocusEntryRenderer, DSG.Foundation.Ui.Controls.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}


	public SelectAllOnFocusEntryRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		// The colon-separated signature matches the Java arguments in order: context, then
		// attribute set.
		if (getClass () == SelectAllOnFocusEntryRenderer.class)
			mono.android.TypeManager.Activate ("DSG.Foundation.Ui.Controls.Droid.Renderers.SelectAllOnFocusEntryRenderer, DSG.Foundation.Ui.Controls.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public SelectAllOnFocusEntryRenderer (android.content.Context context)
	{
		super (context);
		if (getClass () == SelectAllOnFocusEntryRenderer.class)
			mono.android.TypeManager.Activate ("DSG.Foundation.Ui.Controls.Droid.Renderers.SelectAllOnFocusEntryRenderer, DSG.Foundation.Ui.Controls.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}

	/**
	 * Strong references stored here keep added objects reachable while this peer lives.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on the first add, not at construction.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing keeps the list object, and the null check handles a peer that never had a
		// reference added.
		if (refList != null)
			refList.clear ();
	}
}
