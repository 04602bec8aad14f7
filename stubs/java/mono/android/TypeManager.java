// A plain stand-in for the Xamarin/Mono Android runtime host, which is not served in a package
// registry. Only what this project's wrapper classes call is here.
package mono.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records each activation of a managed peer. The real host would create the managed object for
 * the Java instance here; this stand-in creates none.
 */
public class TypeManager {
    private static final List<Activation> activations = new ArrayList<>();

    /**
     * One constructor call: the managed type, the managed constructor signature (empty for the
     * default constructor), the Java instance and the constructor arguments.
     */
    public static final class Activation {
        public final String managedType;
        public final String signature;
        public final Object instance;
        public final Object[] parameters;

        Activation(String managedType, String signature, Object instance, Object[] parameters) {
            this.managedType = managedType;
            this.signature = signature;
            this.instance = instance;
            this.parameters = parameters;
        }
    }

    public static synchronized void Activate(String managedType, String signature, Object instance, Object[] parameters) {
        activations.add(new Activation(managedType, signature, instance, parameters));
    }

    /**
     * Every activation so far, oldest first.
     */
    public static synchronized List<Activation> getActivations() {
        return Collections.unmodifiableList(new ArrayList<>(activations));
    }
}
