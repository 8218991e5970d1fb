// Stand-in for the Mono for Android runtime's TypeManager, which creates the managed object behind a
// Java peer and can't run here. It only records each activation, so that a caller can see it.
package mono.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TypeManager
{
	/** One call to Activate: the managed type, its constructor's signature, the peer and the arguments. */
	public static final class Activation
	{
		public final String managedType;
		public final String signature;
		public final Object peer;
		public final Object[] arguments;

		Activation (String managedType, String signature, Object peer, Object[] arguments)
		{
			this.managedType = managedType;
			this.signature = signature;
			this.peer = peer;
			this.arguments = arguments;
		}
	}

	private static final List<Activation> activations = Collections.synchronizedList (new ArrayList<Activation> ());

	private TypeManager ()
	{
	}

	/**
	 * Only records the call; the real Activate builds the managed object, so a peer here has none.
	 */
	public static void Activate (String managedType, String signature, Object peer, Object[] arguments)
	{
		activations.add (new Activation (managedType, signature, peer, arguments));
	}

	public static List<Activation> getActivations ()
	{
		synchronized (activations) {
			return new ArrayList<Activation> (activations);
		}
	}
}
