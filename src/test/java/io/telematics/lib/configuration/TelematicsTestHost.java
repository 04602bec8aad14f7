package io.telematics.lib.configuration;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import io.telematics.lib.TelematicsService;
import io.telematics.lib.TelematicsServiceManager;
import io.telematics.lib.TelematicsServiceTestAccess;
import io.telematics.lib.data.TelematicsRepositoryFactory;
import io.telematics.lib.job.TelematicsJobSchedulerFactory;
import io.telematics.lib.monitoring.TelematicsRecordingTriggerFactory;
import io.telematics.lib.utility.GPSTelematicsLocationSensor;
import standin.jobs.ShadowWorkKeepingJobScheduler;
import standin.playservices.PlayServicesStandIn;

/**
 * Does the host app's part in a test: a fresh process with WorkManager and the runtime permissions,
 * a configuration stored as setup stores it and registered with the server (status Setup), and the
 * delivery of the work enqueued for TelematicsService.
 */
public final class TelematicsTestHost {

    /** What a fresh process would not hold: the factories' instances bound to an earlier test, the stand-ins' requests. */
    public static Application freshProcess() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        TelematicsRepositoryFactory.getInstance().setTelematicsRepositoryInstance(null);
        TelematicsConfigurationManagerFactory.getInstance().setConfigurationManagerInstance(null);
        TelematicsJobSchedulerFactory.getInstance().setTelematicsJobScheduler(null);
        TelematicsRecordingTriggerFactory.getInstance().setRecordingTriggers(null);
        Field sensor = GPSTelematicsLocationSensor.class.getDeclaredField("instance");
        sensor.setAccessible(true);
        sensor.set(null, null);
        PlayServicesStandIn.reset();
        ShadowWorkKeepingJobScheduler.reset();

        // WorkManager keeps one instance per process, so each test puts in its own, run on the calling thread.
        Configuration workConfiguration = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(application, workConfiguration,
                new WorkManagerTaskExecutor(workConfiguration.getTaskExecutor()), true));
        return application;
    }

    public static Application setUpRegistered() throws Exception {
        Application application = freshProcess();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS);

        DefaultTelematicsConfiguration configuration = ConfigurationTestAccess.fromLoginResponse(ConfigurationSetupTest.LOGIN_RESPONSE);
        TelematicsService service = Robolectric.buildService(TelematicsService.class).create().get();
        TelematicsServiceTestAccess.deliver(service, new Intent(application, TelematicsService.class)
                .setAction(TelematicsService.CONFIGURATION_ACTION).putExtra(TelematicsService.CONFIGURATION_EXTRA, configuration));
        // What TelematicsAuthorizationService sends once the server has registered the installation.
        TelematicsServiceTestAccess.deliver(service, new Intent(application, TelematicsService.class)
                .setAction(TelematicsService.REGISTRATION_RESULT_ACTION));
        ShadowWorkKeepingJobScheduler.reset();
        return application;
    }

    /** Hands the work enqueued for TelematicsService to the service, oldest first; returns the actions delivered. */
    public static List<String> deliverEnqueued(TelematicsService service) {
        List<String> actions = new ArrayList<>();
        for (Intent work; (work = ShadowWorkKeepingJobScheduler.take(TelematicsService.class)) != null; ) {
            actions.add(work.getAction());
            TelematicsServiceTestAccess.deliver(service, work);
        }
        return actions;
    }

    /** Whether an event with this code is stored for upload. */
    public static boolean isStored(Application application, String event) {
        try (Cursor cursor = TelematicsRepositoryFactory.getInstance().getTelematicsRepositoryInstance(application).openDatabase()
                .rawQuery("SELECT post FROM TelematicsPost", null)) {
            while (cursor.moveToNext()) {
                if (cursor.getString(0).contains("\"" + event + "\"")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static WorkInfo.State workState(Application application, String uniqueWorkName) throws Exception {
        return WorkManager.getInstance(application).getWorkInfosForUniqueWork(uniqueWorkName).get().get(0).getState();
    }

    public static Location gpsFix(double latitude, double longitude, float accuracy, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    /** Starts the library as a host does, with a fresh fix there, and hands the start to the service. */
    public static void startWithFix(Application application, TelematicsService service) {
        simulateFix(application, gpsFix(51.5, -0.1, 20f, System.currentTimeMillis()));
        TelematicsServiceManager.start(application, null);
        deliverEnqueued(service);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fix of the device's GPS, as LocationManager reports it. */
    public static void simulateFix(Application application, Location location) {
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }
}
