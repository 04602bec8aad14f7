package mono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import mono.android.Runtime;
import mono.android.TypeManager;

/** Under the Mono stand-in, loading a wrapper registers its managed type and constructing one activates it. */
@RunWith(RobolectricTestRunner.class)
public class MonoWrappersTest {

    @Test
    public void eachWrapperRegistersOnLoadAndActivatesOnConstruction() throws Exception {
        String[] wrappers = {"brimevio.AppboyBroadcastReceiver", "lanlatix.SMSBroadCastReceiver",
                "mono.io.telematics.lib.data.JourneyRepositoryListenerImplementor"};
        for (String name : wrappers) {
            Class<?> wrapper = Class.forName(name);
            Runtime.Registration registration = Runtime.getRegistrations().get(wrapper);
            assertEquals(wrapper.getField("__md_methods").get(null), registration.methods);

            Object instance = wrapper.getConstructor().newInstance();
            List<TypeManager.Activation> activations = TypeManager.getActivations();
            TypeManager.Activation last = activations.get(activations.size() - 1);
            assertSame(instance, last.instance);
            assertEquals(registration.managedType, last.managedType);
        }
    }
}
