/*
 * Service provider peer behind a KeyManagerFactory. Both engineInit forms and engineGetKeyManagers
 * forward to native methods registered when the class loads, so both setup and the returned key
 * managers come from the managed side. The two engineInit overloads share the name n_engineInit
 * and are told apart by their JNI signatures in the method table.
 */
package sellarix;

public class KeyChainKeyManagerFactory_KeyChainKeyManagerFactorySPI
	extends javax.net.ssl.KeyManagerFactorySpi
	implements
		mono.android.IGCUserPeer
{
	/** @hide */
	public static final String __md_methods;
	static {
		// The two n_engineInit entries differ only in signature: one takes a KeyStore with a
		// password char array, the other takes ManagerFactoryParameters.
		__md_methods = 
			"n_engineGetKeyManagers:()[Ljavax/net/ssl/KeyManager;:GetEngineGetKeyManagersHandler\n" +
			"n_engineInit:(Ljava/security/KeyStore;[C)V:GetEngineInit_Ljava_security_KeyStore_arrayCHandler\n" +
			"n_engineInit:(Ljavax/net/ssl/ManagerFactoryParameters;)V:GetEngineInit_Ljavax_net_ssl_ManagerFactoryParameters_Handler\n" +
			"";
		mono.android.Runtime.register ("Descartes.Mobile.Android.KeyChainKeyManagerFactory+KeyChainKeyManagerFactorySPI, Descartes.Mobile.Android.Ui", KeyChainKeyManagerFactory_KeyChainKeyManagerFactorySPI.class, __md_methods);
	}


	public KeyChainKeyManagerFactory_KeyChainKeyManagerFactorySPI ()
	{
		super ();
		// Only an exact instance of this class activates here; for a subclass this step is
		// skipped.
		if (getClass () == KeyChainKeyManagerFactory_KeyChainKeyManagerFactorySPI.class)
			mono.android.TypeManager.Activate ("Descartes.Mobile.Android.KeyChainKeyManagerFactory+KeyChainKeyManagerFactorySPI, Descartes.Mobile.Android.Ui", "", this, new java.lang.Object[] {  });
	}

	public KeyChainKeyManagerFactory_KeyChainKeyManagerFactorySPI (java.lang.String p0)
	{
		super ();
		// Passes the one string to the managed constructor, typed System.String.
		if (getClass () == KeyChainKeyManagerFactory_KeyChainKeyManagerFactorySPI.class)
			mono.android.TypeManager.Activate ("Descartes.Mobile.Android.KeyChainKeyManagerFactory+KeyChainKeyManagerFactorySPI, Descartes.Mobile.Android.Ui", "System.String, mscorlib", this, new java.lang.Object[] { p0 });
	}


	public javax.net.ssl.KeyManager[] engineGetKeyManagers ()
	{
		return n_engineGetKeyManagers ();
	}

	private native javax.net.ssl.KeyManager[] n_engineGetKeyManagers ();


	/**
	 * The password array is handed over as is; the Java side neither copies nor clears it.
	 */
	public void engineInit (java.security.KeyStore p0, char[] p1)
	{
		n_engineInit (p0, p1);
	}

	private native void n_engineInit (java.security.KeyStore p0, char[] p1);


	public void engineInit (javax.net.ssl.ManagerFactoryParameters p0)
	{
		n_engineInit (p0);
	}

	private native void n_engineInit (javax.net.ssl.ManagerFactoryParameters p0);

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
