/*
 * Checks two peers. Building a KeyChainKeyManagerFactory must record an activation whose managed
 * type and first argument are checked. Calls on the factory and on a KeyChainKeyManager must reach
 * native methods, shown by the UnsatisfiedLinkError that each throws with no native library
 * loaded.
 */
package sellarix;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.Provider;
import mono.android.TypeManager;
import org.junit.Test;

public class KeyManagerPeerTest
{
	@Test
	public void factoryActivatesItsPeerAndHandsKeyManagerCallsToManagedCode ()
	{
		KeyChainKeyManagerFactory_KeyChainKeyManagerFactorySPI spi = new KeyChainKeyManagerFactory_KeyChainKeyManagerFactorySPI ();
		// Provider's constructors are protected, hence the empty anonymous subclass.
		Provider provider = new Provider ("KeyChain", "1.0", "client certificates from the key chain") { };
		KeyChainKeyManagerFactory factory = new KeyChainKeyManagerFactory (spi, provider, "X509");

		TypeManager.Activation activation = null;
		for (TypeManager.Activation a : TypeManager.getActivations ())
			if (a.peer == factory)
				activation = a;
		// The trailing comma makes the managed type name match whole, up to its assembly part.
		assertTrue (activation.managedType.startsWith ("Descartes.Mobile.Android.KeyChainKeyManagerFactory,"));
		assertSame (spi, activation.arguments[0]);

		try {
			// getKeyManagers on the factory must arrive at the SPI's engineGetKeyManagers.
			factory.getKeyManagers ();
			fail ("the SPI's call must go to managed code");
		} catch (UnsatisfiedLinkError e) {
			assertTrue (e.getMessage (), e.getMessage ().contains ("n_engineGetKeyManagers"));
		}
		try {
			new KeyChainKeyManager ("alias").getPrivateKey ("alias");
			fail ("the key manager's call must go to managed code");
		} catch (UnsatisfiedLinkError e) {
			assertTrue (e.getMessage (), e.getMessage ().contains ("n_getPrivateKey"));
		}
	}
}
