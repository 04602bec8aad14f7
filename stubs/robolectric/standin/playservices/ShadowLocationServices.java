/*
 * Part of the Play services stand-in under Robolectric (see PlayServicesStandIn).
 */
package standin.playservices;

import android.content.Context;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class ShadowLocationServices {

    @Implementation
    protected static GeofencingClient getGeofencingClient(Context context) {
        // Ignores the context, unlike Play services, which builds the client from it.
        return PlayServicesStandIn.geofencingClient();
    }
}
