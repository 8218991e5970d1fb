// Stand-in for the Mono for Android runtime (Xamarin), which hosts the managed peers and can't run
// here. It only records the Java peers that register, so that a caller can see them.
package mono.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Runtime
{
	/** One call to register: the managed type name, the Java peer class and its method table. */
	public static final class Registration
	{
		public final String managedType;
		public final Class<?> peerClass;
		public final String methods;

		Registration (String managedType, Class<?> peerClass, String methods)
		{
			this.managedType = managedType;
			this.peerClass = peerClass;
			this.methods = methods;
		}
	}

	private static final List<Registration> registrations = Collections.synchronizedList (new ArrayList<Registration> ());

	private Runtime ()
	{
	}

	/**
	 * Only appends to the list; the real native register binds the peer's listed methods to
	 * managed code.
	 */
	public static void register (String managedType, Class<?> peerClass, String methods)
	{
		registrations.add (new Registration (managedType, peerClass, methods));
	}

	public static List<Registration> getRegistrations ()
	{
		synchronized (registrations) {
			return new ArrayList<Registration> (registrations);
		}
	}
}
