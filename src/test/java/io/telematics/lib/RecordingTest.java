/*
 * Drives TelematicsRecordingService with simulated battery, accelerometer, gravity and GPS input,
 * and checks the JSON posts it stores. The checks cover how the samples of a time-limited
 * recording are split into posts and what each post holds, how user acceleration is derived from
 * gravity, and whether a second recording request that reaches the same service instance also
 * records. Time is moved by ShadowSystemClock, and fix() stamps each location with the shadow
 * wall-clock and elapsed times, so advancing the clock changes both. Each test ends with delivery
 * of RECORDING_STOPPED_ACTION, after which the posts are read.
 */
package io.telematics.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import io.telematics.lib.configuration.ActiveTelematicsTestBase;
import io.telematics.lib.monitoring.JourneyEndMonitoringService;
import io.telematics.lib.recording.TelematicsRecordingService;

public class RecordingTest extends ActiveTelematicsTestBase {

    @Test
    public void recordingStoresItsSamplesAsPostsUntilItsMaximumTime() throws Exception {
        // A sticky battery broadcast at level 80 of 100 gives the recording a battery reading to
        // sample.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        ShadowLocationManager gps = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));

        // requestTestRecording(120) yields reason "TEST", a time of 120_000 ms (120 s times 1000),
        // and the Recording status straight away.
        Intent record = requestTestRecording(120);
        assertEquals("TEST", record.getStringExtra(TelematicsService.RECORDING_REASON_EXTRA));
        assertEquals(120_000, record.getIntExtra(TelematicsService.RECORDING_TIME_EXTRA, 0));
        assertEquals(TelematicsStatusType.Recording, TelematicsService.getStatus(context));
        startRequestedService(TelematicsRecordingService.class);
        // Waits until the service has registered its sensor listener; an event sent before then
        // would reach no one.
        await(() -> !sensors.getListeners().isEmpty());

        gps.simulateLocation(fix(10f));
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0.1f, 0.2f, 9.9f}).build());
        settle();
        // 61 seconds later a second fix arrives, and the wait on the next line holds until a post
        // containing location samples has been stored.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        gps.simulateLocation(fix(10f));
        await(() -> storedPosts().stream().anyMatch(post -> post.contains("\"location\"")));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        // A fix with its bearing removed still counts as a location sample but adds no heading
        // sample.
        Location withoutBearing = fix(10f);
        withoutBearing.removeBearing();
        gps.simulateLocation(withoutBearing);
        settle();
        // 61 + 20 + 40 = 121 s goes past the 120-second maximum, which ends the recording.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(40));
        awaitAndDeliverWork(TelematicsService.RECORDING_STOPPED_ACTION);

        List<String> journeyPosts = storedPosts().stream().filter(post -> post.contains("\"location\"")).collect(Collectors.toList());
        // Exactly two posts hold location samples, carrying the times 00:01:01 and 00:01:21, which
        // match the clock after 61 s and after 61 + 20 = 81 s.
        assertEquals(2, journeyPosts.size());
        assertTrue(journeyPosts.get(0).contains("00:01:01") && journeyPosts.get(1).contains("00:01:21"));
        // The first post also carries the accelerometer's motion sample and the two battery
        // samples.
        for (String sampleType : new String[]{"motion", "batterylevel", "batterystate"}) {
            assertTrue(sampleType, journeyPosts.get(0).contains("\"sampleType\":\"" + sampleType + "\""));
        }
        String journey = String.join("", journeyPosts);
        // Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one is
        // the number of occurrences. There are 3 location samples but only 2 heading samples
        // because the third fix has no bearing.
        assertEquals(3, journey.split("\"sampleType\":\"location\"", -1).length - 1);
        assertEquals(2, journey.split("\"sampleType\":\"heading\"", -1).length - 1);
        // Once the recording has stopped, the status becomes AwaitingJourneyEnd and
        // JourneyEndMonitoringService is started.
        assertEquals(TelematicsStatusType.AwaitingJourneyEnd, TelematicsService.getStatus(context));
        assertEquals(JourneyEndMonitoringService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void userAccelerationIsTheAccelerometerReadingLessGravity() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(gravity);
        sensors.addSensor(accelerometer);
        requestTestRecording(600);
        startRequestedService(TelematicsRecordingService.class);
        await(() -> !sensors.getListeners().isEmpty());

        // Gravity (0, 0, g) arrives 2 s before the accelerometer reading (g/2, 0, g).
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[]{0f, 0f, SensorManager.GRAVITY_EARTH}).build());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{SensorManager.GRAVITY_EARTH / 2, 0f, SensorManager.GRAVITY_EARTH}).build());
        settle();
        // No fix within the first-fix timeout ends the recording, which stores its samples.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        awaitAndDeliverWork(TelematicsService.RECORDING_STOPPED_ACTION);

        // (g/2, 0, g) − (0, 0, g) = (g/2, 0, 0), and dividing by g gives (0.5, 0.0, 0.0), the
        // values expected in the stored post.
        assertTrue(storedPosts().stream().anyMatch(post -> post.contains("\"userAccelerationX\":0.5,\"userAccelerationY\":0.0,\"userAccelerationZ\":0.0")));
    }

    @Test
    public void aSecondRecordingThatReachesTheSameServiceRecordsToo() throws Exception {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        // The same controller is kept for both recordings so that the second start reaches the
        // same service instance.
        ServiceController<TelematicsRecordingService> recordingService = null;
        for (int recording = 1; recording <= 2; recording++) {
            requestTestRecording(600);
            if (recordingService == null) {
                recordingService = startRequestedService(TelematicsRecordingService.class);
            } else {
                Intent start;
                // Skips other started-service intents until it reaches the one for the recording
                // service.
                do {
                    start = shadowOf(context).getNextStartedService();
                } while (!start.getComponent().getClassName().equals(TelematicsRecordingService.class.getName()));
                // The service stopped itself after the first recording; this start reaches it before it is destroyed.
                recordingService.withIntent(start).startCommand(0, 2);
            }
            await(() -> !sensors.getListeners().isEmpty());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0.1f, 0.2f, 9.9f}).build());
            settle();
            // No fix within the first-fix timeout ends the recording, which stores its samples.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
            awaitAndDeliverWork(TelematicsService.RECORDING_STOPPED_ACTION);
            // Each recording adds one motion sample, so the count equals the loop index: 1, then
            // 2.
            assertEquals(recording, storedPosts().stream().filter(post -> post.contains("\"sampleType\":\"motion\"")).count());
        }
    }

    /**
     * Builds a GPS fix with a fixed position, a bearing of 90, an accuracy of 5 and the given
     * speed. Taking both timestamps from the shadow clocks keeps the fix current after advanceBy.
     */
    static Location fix(float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(51.5);
        location.setLongitude(-0.12);
        location.setSpeed(speed);
        location.setBearing(90f);
        location.setAccuracy(5f);
        location.setTime(ShadowSystem.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
