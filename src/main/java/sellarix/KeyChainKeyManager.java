/*
 * Supplies TLS client and server key selection. Each X509ExtendedKeyManager method it overrides
 * returns whatever its private native twin returns, and the six natives are bound through the
 * method table registered when the class loads. Either constructor activates the managed
 * counterpart, with an empty signature or with a single string argument. Nothing is computed in
 * Java, so results and nulls come from the native side.
 */
package sellarix;

public class KeyChainKeyManager
	extends javax.net.ssl.X509ExtendedKeyManager
	implements
		mono.android.IGCUserPeer
{
	/** @hide */
	public static final String __md_methods;
	static {
		// Six entries, one per overridden method; here no invoker type follows the handler name,
		// unlike the interface-based peers.
		__md_methods = 
			"n_chooseClientAlias:([Ljava/lang/String;[Ljava/security/Principal;Ljava/net/Socket;)Ljava/lang/String;:GetChooseClientAlias_arrayLjava_lang_String_arrayLjava_security_Principal_Ljava_net_Socket_Handler\n" +
			"n_chooseServerAlias:(Ljava/lang/String;[Ljava/security/Principal;Ljava/net/Socket;)Ljava/lang/String;:GetChooseServerAlias_Ljava_lang_String_arrayLjava_security_Principal_Ljava_net_Socket_Handler\n" +
			"n_getCertificateChain:(Ljava/lang/String;)[Ljava/security/cert/X509Certificate;:GetGetCertificateChain_Ljava_lang_String_Handler\n" +
			"n_getClientAliases:(Ljava/lang/String;[Ljava/security/Principal;)[Ljava/lang/String;:GetGetClientAliases_Ljava_lang_String_arrayLjava_security_Principal_Handler\n" +
			"n_getPrivateKey:(Ljava/lang/String;)Ljava/security/PrivateKey;:GetGetPrivateKey_Ljava_lang_String_Handler\n" +
			"n_getServerAliases:(Ljava/lang/String;[Ljava/security/Principal;)[Ljava/lang/String;:GetGetServerAliases_Ljava_lang_String_arrayLjava_security_Principal_Handler\n" +
			"";
		mono.android.Runtime.register ("Descartes.Mobile.Android.KeyChainKeyManager, Descartes.Mobile.Android.Ui", KeyChainKeyManager.class, __md_methods);
	}


	public KeyChainKeyManager ()
	{
		super ();
		// Only an exact KeyChainKeyManager activates here; for a subclass this step is skipped.
		if (getClass () == KeyChainKeyManager.class)
			mono.android.TypeManager.Activate ("Descartes.Mobile.Android.KeyChainKeyManager, Descartes.Mobile.Android.Ui", "", this, new java.lang.Object[] {  });
	}

	public KeyChainKeyManager (java.lang.String p0)
	{
		super ();
		// The second argument names the managed parameter type, System.String, matching the one
		// value in the array.
		if (getClass () == KeyChainKeyManager.class)
			mono.android.TypeManager.Activate ("Descartes.Mobile.Android.KeyChainKeyManager, Descartes.Mobile.Android.Ui", "System.String, mscorlib", this, new java.lang.Object[] { p0 });
	}


	/**
	 * Receives the accepted key types, the issuers and the socket, which X509KeyManager allows to
	 * be null.
	 */
	public java.lang.String chooseClientAlias (java.lang.String[] p0, java.security.Principal[] p1, java.net.Socket p2)
	{
		return n_chooseClientAlias (p0, p1, p2);
	}

	private native java.lang.String n_chooseClientAlias (java.lang.String[] p0, java.security.Principal[] p1, java.net.Socket p2);


	public java.lang.String chooseServerAlias (java.lang.String p0, java.security.Principal[] p1, java.net.Socket p2)
	{
		return n_chooseServerAlias (p0, p1, p2);
	}

	private native java.lang.String n_chooseServerAlias (java.lang.String p0, java.security.Principal[] p1, java.net.Socket p2);


	/**
	 * A null or empty chain from native code is returned to the TLS caller unchanged.
	 */
	public java.security.cert.X509Certificate[] getCertificateChain (java.lang.String p0)
	{
		return n_getCertificateChain (p0);
	}

	private native java.security.cert.X509Certificate[] n_getCertificateChain (java.lang.String p0);


	public java.lang.String[] getClientAliases (java.lang.String p0, java.security.Principal[] p1)
	{
		return n_getClientAliases (p0, p1);
	}

	private native java.lang.String[] n_getClientAliases (java.lang.String p0, java.security.Principal[] p1);


	/**
	 * Takes an alias such as one the choose methods returned; the key comes back from native code
	 * with no check here.
	 */
	public java.security.PrivateKey getPrivateKey (java.lang.String p0)
	{
		return n_getPrivateKey (p0);
	}

	private native java.security.PrivateKey n_getPrivateKey (java.lang.String p0);


	public java.lang.String[] getServerAliases (java.lang.String p0, java.security.Principal[] p1)
	{
		return n_getServerAliases (p0, p1);
	}

	private native java.lang.String[] n_getServerAliases (java.lang.String p0, java.security.Principal[] p1);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Objects added here stay reachable from this peer until monodroidClearReferences runs;
		// duplicates are kept.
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
