/*
 * Key manager factory peer that adds no overrides of its own. Its method table is empty, and
 * factory work goes through the spi passed in. Construction also activates the managed counterpart
 * with the same three arguments.
 */
package sellarix;

public class KeyChainKeyManagerFactory
	extends javax.net.ssl.KeyManagerFactory
	implements
		mono.android.IGCUserPeer
{
	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Descartes.Mobile.Android.KeyChainKeyManagerFactory, Descartes.Mobile.Android.Ui", KeyChainKeyManagerFactory.class, __md_methods);
	}


	public KeyChainKeyManagerFactory (javax.net.ssl.KeyManagerFactorySpi p0, java.security.Provider p1, java.lang.String p2)
	{
		super (p0, p1, p2);
		// The type list names the three managed parameter types in order, separated by colons, one
		// per array element.
		if (getClass () == KeyChainKeyManagerFactory.class)
			mono.android.TypeManager.Activate ("Descartes.Mobile.Android.KeyChainKeyManagerFactory, Descartes.Mobile.Android.Ui", "Javax.Net.Ssl.KeyManagerFactorySpi, Mono.Android:Java.Security.Provider, Mono.Android:System.String, mscorlib", this, new java.lang.Object[] { p0, p1, p2 });
	}

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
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
