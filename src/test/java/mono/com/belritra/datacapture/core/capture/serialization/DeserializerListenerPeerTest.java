/*
 * Constructs the deserializer listener implementor, checks that it appears exactly once as a peer
 * among TypeManager's activations, and calls onContextDeserializationFinished, which must reach
 * its native n_ method. With no native library loaded, the JVM throws UnsatisfiedLinkError naming
 * that method. Unlike the Robolectric tests, this one runs under plain JUnit.
 */
package mono.com.belritra.datacapture.core.capture.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belritra.datacapture.core.capture.DataCaptureContext;
import com.belritra.datacapture.core.capture.serialization.DataCaptureContextDeserializer;
import com.belritra.datacapture.core.json.JsonValue;
import mono.android.TypeManager;
import org.junit.Test;

public class DeserializerListenerPeerTest
{
	@Test
	public void listenerActivatesAndHandsEachCallToManagedCode ()
	{
		DataCaptureContextDeserializerListenerImplementor listener = new DataCaptureContextDeserializerListenerImplementor ();

		int activations = 0;
		for (TypeManager.Activation a : TypeManager.getActivations ())
			if (a.peer == listener)
				activations++;
		assertEquals (1, activations);

		try {
			listener.onContextDeserializationFinished (new DataCaptureContextDeserializer (), new DataCaptureContext (), new JsonValue ());
			fail ("the callback must go to managed code");
		} catch (UnsatisfiedLinkError e) {
			assertTrue (e.getMessage (), e.getMessage ().contains ("n_onContextDeserializationFinished"));
		}
	}
}
