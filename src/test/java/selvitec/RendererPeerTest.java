/*
 * Checks the renderer peers. Constructing a CustomScanEntryRenderer with a context and an
 * attribute set must register its class against its managed type and record exactly one
 * activation, carrying the constructor's managed signature and arguments. A
 * HybridWebViewRenderer_Client's onPageFinished must then reach its native n_ method, which throws
 * UnsatisfiedLinkError with no native library loaded.
 */
package selvitec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.AttributeSet;
import java.util.List;
import mono.android.Runtime;
import mono.android.TypeManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RendererPeerTest
{
	/**
	 * Searches from the end so that the most recent activation of the peer is returned, or null if
	 * it has none.
	 */
	private static TypeManager.Activation lastActivationOf (Object peer)
	{
		List<TypeManager.Activation> all = TypeManager.getActivations ();
		for (int i = all.size () - 1; i >= 0; i--)
			if (all.get (i).peer == peer)
				return all.get (i);
		return null;
	}

	@Test
	public void inflatedPeerRegistersActivatesOnceAndHandsCallbacksToManagedCode ()
	{
		Context context = RuntimeEnvironment.getApplication ();
		// An empty attribute set, as the two-argument view constructor takes.
		AttributeSet attrs = Robolectric.buildAttributeSet ().build ();

		CustomScanEntryRenderer entry = new CustomScanEntryRenderer (context, attrs);

		boolean registered = false;
		// ORs over every registration, so one matching entry anywhere is enough.
		for (Runtime.Registration r : Runtime.getRegistrations ())
			registered |= r.peerClass == CustomScanEntryRenderer.class
				&& r.managedType.startsWith ("Descartes.Mobile.Android.Ui.Renderers.CustomScanEntryRenderer,");
		assertTrue (registered);
		// The subclass alone activates: its base peer saw another class and left it.
		int activations = 0;
		for (TypeManager.Activation a : TypeManager.getActivations ())
			if (a.peer == entry)
				activations++;
		assertEquals (1, activations);
		TypeManager.Activation a = lastActivationOf (entry);
		// The signature lists the managed parameter types, separated by a colon, each with its
		// assembly.
		assertEquals ("Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", a.signature);
		assertSame (context, a.arguments[0]);

		HybridWebViewRenderer_Client client = new HybridWebViewRenderer_Client ();
		try {
			client.onPageFinished (new android.webkit.WebView (context), "file:///android_asset/page.html");
			fail ("the callback must go to managed code");
		} catch (UnsatisfiedLinkError e) {
			assertTrue (e.getMessage (), e.getMessage ().contains ("n_onPageFinished"));
		}
	}
}
