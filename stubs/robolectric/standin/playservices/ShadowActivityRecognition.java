/*
 * Part of the Play services stand-in under Robolectric (see PlayServicesStandIn).
 */
package standin.playservices;

import android.content.Context;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ActivityRecognition.class)
public class ShadowActivityRecognition {

    @Implementation
    protected static ActivityRecognitionClient getClient(Context context) {
        // Ignores the context, unlike Play services, which builds the client from it.
        return PlayServicesStandIn.activityRecognitionClient();
    }
}
