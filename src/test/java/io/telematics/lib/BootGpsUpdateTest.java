/*
 * Runs TelematicsService under Robolectric through a reboot, a host update and the GPS provider
 * being switched off and on, and checks TelematicsServiceManager's answers about battery
 * optimisation and versions. Each test begins with a registered host application and a newly
 * created service. Broadcasts and enqueued JobIntentService work do not run by themselves: tests
 * idle the main looper to run receivers, then call TelematicsTestHost.deliverEnqueued, which hands
 * queued work to the service and returns the actions it delivered. Results are read back through
 * the stored keys that isStored checks, the status from getStatus, Play services registrations and
 * host-visible broadcasts.
 */
package io.telematics.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static io.telematics.lib.configuration.TelematicsTestHost.isStored;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.JobIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.telematics.lib.collaboration.TelematicsEventBroadcaster;
import io.telematics.lib.configuration.TelematicsTestHost;
import io.telematics.lib.monitoring.TelematicsRecordingTriggerFactory;
import standin.playservices.PlayServicesStandIn;

/** Boot, GPS switched off and on, a host update, and what the library answers from the device and itself. */
@RunWith(RobolectricTestRunner.class)
public class BootGpsUpdateTest {

    /**
     * Comes from setUpRegistered, so every test starts past registration.
     */
    private Application application;
    /**
     * Replaced inside the boot test so that the reboot reaches a newly created instance.
     */
    private TelematicsService service;

    @Before
    public void setUp() throws Exception {
        application = TelematicsTestHost.setUpRegistered();
        service = Robolectric.buildService(TelematicsService.class).create().get();
    }

    @Test
    public void bootRestartsMonitoringOfAStartedService() {
        // startWithFix puts the service into the started state with a location fix; the boot and
        // update responses below depend on that state.
        TelematicsTestHost.startWithFix(application, service);
        // A reboot: Play services forgets the requests, and the process starts afresh.
        PlayServicesStandIn.reset();
        // Clearing the process-wide trigger factory as well means that monitoring can only come
        // back through the boot handling.
        TelematicsRecordingTriggerFactory.getInstance().setRecordingTriggers(null);
        service = Robolectric.buildService(TelematicsService.class).create().get();

        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The idle runs the boot receiver, which enqueues the work that is delivered on the next
        // line.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one action is delivered: the boot broadcast produces RESPOND_TO_BOOT_ACTION and
        // nothing else.
        assertEquals(Arrays.asList(TelematicsService.RESPOND_TO_BOOT_ACTION), TelematicsTestHost.deliverEnqueued(service));
        // A second idle runs main-looper work posted while the boot action was handled, before the
        // registrations are counted.
        shadowOf(Looper.getMainLooper()).idle();

        // One activity update request and one geofence show that monitoring was registered again
        // once, not twice.
        assertEquals(1, PlayServicesStandIn.activityUpdates.size());
        assertEquals(1, PlayServicesStandIn.geofences.size());
        assertTrue(isStored(application, "SVC_REBOOT"));
    }

    /** The host sends RESPOND_TO_UPDATE after an update; only a started service responds. */
    @Test
    public void updateIsAnsweredOnceStarted() {
        Intent update = new Intent(application, TelematicsService.class).setAction(TelematicsService.RESPOND_TO_UPDATE);
        JobIntentService.enqueueWork(application, TelematicsService.class, 1, update);
        // Before the service is started, the update is delivered but leaves no SVC_UPDT record.
        TelematicsTestHost.deliverEnqueued(service);
        assertFalse(isStored(application, "SVC_UPDT"));

        TelematicsTestHost.startWithFix(application, service);
        JobIntentService.enqueueWork(application, TelematicsService.class, 1, update);
        // The same intent enqueued after the start is delivered as RESPOND_TO_UPDATE, and this
        // time it is recorded.
        assertEquals(Arrays.asList(TelematicsService.RESPOND_TO_UPDATE), TelematicsTestHost.deliverEnqueued(service));
        assertTrue(isStored(application, "SVC_UPDT"));
    }

    @Test
    public void gpsOffSetsInErrorAndGpsOnReturnsToActive() {
        TelematicsTestHost.startWithFix(application, service);
        // Gathers, in arrival order, only the two actions in the filter that the library
        // broadcasts to the host.
        List<String> hostReceived = new ArrayList<>();
        IntentFilter filter = new IntentFilter(TelematicsEventBroadcaster.TELEMATICS_GPS_OFF_ACTION);
        filter.addAction(TelematicsEventBroadcaster.LOCATION_SERVICE_NOTIFICATION_ACTION);
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                hostReceived.add(intent.getAction());
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);

        // Disabling the provider makes the system send its provider-change broadcast, which the
        // idle on the next line delivers to the library's receiver.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(TelematicsService.ACTION_GPS_SWITCHED_OFF), TelematicsTestHost.deliverEnqueued(service));
        // The GPS being off moves the status to InError until the provider comes back.
        assertEquals(TelematicsStatusType.InError, TelematicsService.getStatus(application));

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(TelematicsService.ACTION_GPS_SWITCHED_ON), TelematicsTestHost.deliverEnqueued(service));
        // Switching the provider on again brings the status back to Active.
        assertEquals(TelematicsStatusType.Active, TelematicsService.getStatus(application));
        // Across both switches the host receives exactly these two broadcasts, in this order.
        assertEquals(Arrays.asList(TelematicsEventBroadcaster.TELEMATICS_GPS_OFF_ACTION,
                TelematicsEventBroadcaster.LOCATION_SERVICE_NOTIFICATION_ACTION), hostReceived);
    }

    @Test
    public void batteryOptimisationAndVersionsAnswerFromDeviceAndLibrary() {
        // By default the package is not exempt, so the method reports true; once the package is
        // exempted it reports false.
        assertTrue(TelematicsServiceManager.isOptimisedForBattery(application));
        shadowOf((PowerManager) application.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(application.getPackageName(), true);
        assertFalse(TelematicsServiceManager.isOptimisedForBattery(application));

        // Both values come straight from BuildConfig, with no need for the service to have
        // started.
        assertEquals(BuildConfig.VERSION_NAME, TelematicsServiceManager.getTelematicsVersion());
        assertEquals(BuildConfig.MINIMUM_PLAY_SERVICES_BUILD, TelematicsServiceManager.getMinimumSupportedGooglePlayServicesId());
    }
}
