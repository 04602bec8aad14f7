package io.telematics.lib.security;

import android.content.Intent;

/** Does the host's part of JobIntentService: hands an enqueued intent to the service, which Robolectric's JobScheduler never does. */
public final class TelematicsAuthorizationServiceTestAccess {
    public static void deliver(TelematicsAuthorizationService service, Intent intent) {
        service.onHandleWork(intent);
    }
}
