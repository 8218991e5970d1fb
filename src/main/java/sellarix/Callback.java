/*
 * Java peer for KeyChainAliasCallback whose alias callback is forwarded to a native method
 * registered with the mono.android runtime when the class loads; construction activates the
 * managed counterpart with no arguments.
 */
package sellarix;

public class Callback
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		android.security.KeyChainAliasCallback
{
	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_alias:(Ljava/lang/String;)V:GetAlias_Ljava_lang_String_Handler:Android.Security.IKeyChainAliasCallbackInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"";
		mono.android.Runtime.register ("Descartes.Mobile.Android.Callback, Descartes.Mobile.Android.Ui", Callback.class, __md_methods);
	}


	public Callback ()
	{
		super ();
		if (getClass () == Callback.class)
			mono.android.TypeManager.Activate ("Descartes.Mobile.Android.Callback, Descartes.Mobile.Android.Ui", "", this, new java.lang.Object[] {  });
	}

	public void alias (java.lang.String p0)
	{
		// The chosen alias, which may be null when none is picked, goes to native code unchanged.
		n_alias (p0);
	}

	private native void n_alias (java.lang.String p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on first use, so a peer that never stores a reference allocates
		// nothing.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
