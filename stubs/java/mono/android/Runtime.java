// A plain stand-in for the Xamarin/Mono Android runtime host, which is not served in a package
// registry. Only what this project's wrapper classes call is here.
package mono.android;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Records each wrapper class that registers its managed type. The real host would bind the
 * class's n_ native methods to managed code here; this stand-in binds nothing.
 */
public class Runtime {
    private static final Map<Class<?>, Registration> registrations = new LinkedHashMap<>();

    /**
     * A managed type name ("Namespace.Type, Assembly") and the native method list a Java class
     * registered it with.
     */
    public static final class Registration {
        public final String managedType;
        public final Class<?> javaClass;
        public final String methods;

        Registration(String managedType, Class<?> javaClass, String methods) {
            this.managedType = managedType;
            this.javaClass = javaClass;
            this.methods = methods;
        }
    }

    public static synchronized void register(String managedType, Class<?> javaClass, String methods) {
        registrations.put(javaClass, new Registration(managedType, javaClass, methods));
    }

    /**
     * What has been registered so far, keyed by Java class, in registration order.
     */
    public static synchronized Map<Class<?>, Registration> getRegistrations() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(registrations));
    }
}
