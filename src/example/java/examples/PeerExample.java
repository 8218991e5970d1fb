/*
 * Builds an UnderlineLabelRenderer from the application Context and an empty Robolectric attribute
 * set. It prints every runtime registration, but only the activations whose peer is that instance.
 * It then loads two raw resource names through ResourceLoader.
 */
package examples;

import android.content.Context;
import com.belritra.datacapture.core.internal.sdk.capture.ResourceLoader;
import com.belritra.datacapture.core.internal.sdk.utils.ResourceResolver;
import mono.android.Runtime;
import mono.android.TypeManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import selvitec.UnderlineLabelRenderer;

/**
 * The host's part for the Xamarin peers and the capture SDK's loader: Android builds a renderer peer
 * from a Context and attributes from Robolectric's attribute set builder, and the capture SDK loads a
 * raw resource.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerExample
{
	@Test
	public void run () throws Exception
	{
		Context context = RuntimeEnvironment.getApplication ();
		UnderlineLabelRenderer label = new UnderlineLabelRenderer (context, Robolectric.buildAttributeSet ().build ());
		// Runtime here is mono.android.Runtime, imported over java.lang.Runtime.
		for (Runtime.Registration r : Runtime.getRegistrations ())
			System.out.println ("registered: " + r.managedType + " <- " + r.peerClass.getName ());
		for (TypeManager.Activation a : TypeManager.getActivations ())
			if (a.peer == label)
				System.out.println ("activated: " + a.managedType + " (" + a.signature + ")");

		// ResourceResolver's context is lateinit, so reading it before this call throws.
		ResourceResolver.setContext (context);
		byte[] bytes = new ResourceLoader ().load ("raw/capture_model.bin");
		System.out.println ("raw/capture_model.bin: " + bytes.length + " bytes");
		System.out.println ("raw/missing.bin: " + new ResourceLoader ().load ("raw/missing.bin").length + " bytes");
	}
}
