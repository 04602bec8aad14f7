package io.telematics.lib;

import android.content.Intent;

/** Does the host's part of JobIntentService: hands an enqueued intent to the service, which Robolectric's JobScheduler never does. */
public final class TelematicsServiceTestAccess {
    public static void deliver(TelematicsService service, Intent intent) {
        service.onHandleWork(intent);
    }
}
