// Stand-in for the Mono for Android runtime's peer interface: what every Java peer implements so that
// the runtime can keep the objects it adds reachable.
package mono.android;

public interface IGCUserPeer
{
	void monodroidAddReference (Object obj);

	void monodroidClearReferences ();
}
