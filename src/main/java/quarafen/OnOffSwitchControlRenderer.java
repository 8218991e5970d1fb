/*
 * Java peer for a managed on-off switch renderer extending ViewRenderer_2. The static block
 * registers the managed type with an empty method list, so no Java method here is overridden into
 * managed code. Each of the three constructors calls the superclass and then activates the managed
 * counterpart.
 */
package quarafen;

public class OnOffSwitchControlRenderer
	extends crc643f46942d9dd1fff9.ViewRenderer_2
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// The type and assembly names must match the managed class for the runtime to bind this
		// peer.
		mono.android.Runtime.register ("DSG.Foundation.Ui.Controls.Droid.Renderers.OnOffSwitchControlRenderer, DSG.Foundation.Ui.Controls.Droid", OnOffSwitchControlRenderer.class, __md_methods);
	}


	public OnOffSwitchControlRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		// The check means only an object of exactly this class triggers activation here.
		if (getClass () == OnOffSwitchControlRenderer.class)
			mono.android.TypeManager.Activate ("DSG.Foundation.Ui.Controls.Droid.Renderers.OnOffSwitchControlRenderer, DSG.Foundation.Ui.Controls.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}


	public OnOffSwitchControlRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		// The colon-separated signature names the managed types of the context and attribute set,
		// in Java argument order.
		if (getClass () == OnOffSwitchControlRenderer.class)
			mono.android.TypeManager.Activate ("DSG.Foundation.Ui.Controls.Droid.Renderers.OnOffSwitchControlRenderer, DSG.Foundation.Ui.Controls.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public OnOffSwitchControlRenderer (android.content.Context context)
	{
		super (context);
		if (getClass () == OnOffSwitchControlRenderer.class)
			mono.android.TypeManager.Activate ("DSG.Foundation.Ui.Controls.Droid.Renderers.OnOffSwitchControlRenderer, DSG.Foundation.Ui.Controls.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}

	/**
	 * Strong references held here keep added objects from being collected while this peer lives.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Created on the first add, so an unused peer holds no list.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// The null check lets clearing run before anything was added.
		if (refList != null)
			refList.clear ();
	}
}
