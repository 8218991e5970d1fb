/*
 * Checks that a CommonSource_ListenerWrapper appears exactly once among TypeManager's activations
 * once constructed, and that after it is added to a CommonSource, an event reaches its native
 * n_eventsOccurred. With no native library loaded, the JVM throws UnsatisfiedLinkError naming that
 * method, which the test takes as proof that the call was handed on.
 */
package cyrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briroto.android.lib.LibFactory;
import com.briroto.android.toolbox.listener.CommonSource;
import mono.android.TypeManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListenerWrapperPeerTest
{
	@Test
	public void wrapperListensToTheSdksSourceAndHandsEventsToManagedCode ()
	{
		CommonSource_ListenerWrapper wrapper = new CommonSource_ListenerWrapper ();
		int activations = 0;
		for (TypeManager.Activation a : TypeManager.getActivations ())
			if (a.peer == wrapper)
				activations++;
		assertEquals (1, activations);

		CommonSource source = new CommonSource ("TaskManager", LibFactory.createHandler ());
		assertTrue (source.addListener (wrapper));
		try {
			source.eventsOccurred (source, 2, 1, null, null);
			fail ("the event must go to managed code");
		} catch (UnsatisfiedLinkError e) {
			assertTrue (e.getMessage (), e.getMessage ().contains ("n_eventsOccurred"));
		}
	}
}
