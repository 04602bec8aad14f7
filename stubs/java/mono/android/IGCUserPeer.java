// A plain stand-in for the Xamarin/Mono Android runtime host, which is not served in a package
// registry. Only what this project's wrapper classes call is here.
package mono.android;

/**
 * A Java peer of a managed object. The host's garbage collector bridge adds and clears the
 * references that keep the peer's Java-side objects alive.
 */
public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
