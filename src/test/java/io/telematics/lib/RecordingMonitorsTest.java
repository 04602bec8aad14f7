/*
 * Checks the telephony and headset monitoring services that a recording starts. Call-state and
 * audio-device changes that happen during a recording must appear in the stored posts once the
 * recording has ended and both monitors have been stopped and destroyed. Another test checks that
 * starting the headset monitor twice leaves no audio device callback registered after it is
 * destroyed. Shared setup and helpers come from ActiveTelematicsTestBase.
 */
package io.telematics.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import io.telematics.lib.configuration.ActiveTelematicsTestBase;
import io.telematics.lib.monitoring.TelematicsHeadsetMonitoringService;
import io.telematics.lib.monitoring.TelematicsTelephonyMonitoringService;
import io.telematics.lib.recording.TelematicsRecordingService;

public class RecordingMonitorsTest extends ActiveTelematicsTestBase {

    @Test
    public void callAndAudioEventsDuringARecordingAreStoredWhenTheMonitorsStopWithIt() throws Exception {
        // Requests a 600-second test recording; the monitors and the recording service are started
        // from the start requests that this produces.
        requestTestRecording(600);
        ServiceController<TelematicsTelephonyMonitoringService> telephony = startRequestedService(TelematicsTelephonyMonitoringService.class);
        ServiceController<TelematicsHeadsetMonitoringService> headset = startRequestedService(TelematicsHeadsetMonitoringService.class);
        startRequestedService(TelematicsRecordingService.class);

        ShadowTelephonyManager phone = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // Ringing, then off-hook, then idle should be stored as CALL_INCOMING,
        // CALL_INCOMING_CONNECTED and CALL_ENDED. The clock moves one second between states so
        // that each event carries its own time.
        for (int callState : new int[]{TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE}) {
            phone.setCallState(callState);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        }
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A wired headset appearing as an output device should be stored as AUDIO_OUTPUT with
        // WIRED_HEADSET in its first field.
        shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), true);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        AudioDeviceInfo microphone = AudioDeviceInfoBuilder.newBuilder().build();
        // Robolectric builds every device as an output; this internal type is the built-in microphone.
        ReflectionHelpers.setField(ReflectionHelpers.getField(microphone, "mPort"), "mType", 0x80000004);
        shadowOf(audio).addInputDevice(microphone, true);
        // Lets the device callbacks run before the clock is moved on.
        settle();

        // No fix within the first-fix timeout ends the recording.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        // Delivering RECORDING_STOPPED_ACTION stops the telephony monitor first and the headset
        // monitor second.
        awaitAndDeliverWork(TelematicsService.RECORDING_STOPPED_ACTION);
        assertEquals(TelematicsTelephonyMonitoringService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        assertEquals(TelematicsHeadsetMonitoringService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        // Destroying both services runs their teardown before the stored posts are read.
        telephony.destroy();
        headset.destroy();

        List<String> posts = storedPosts();
        // Each expected value is matched as the beginning of event_code. The audio entries also
        // pin the first field, f_0, to the device type.
        for (String event : new String[]{"CALL_INCOMING", "CALL_INCOMING_CONNECTED", "CALL_ENDED", "AUDIO_OUTPUT\",\"f_0\":\"WIRED_HEADSET", "AUDIO_INPUT\",\"f_0\":\"BUILTIN_MIC"}) {
            assertTrue(event, posts.stream().anyMatch(post -> post.contains("\"event_code\":\"" + event)));
        }
    }

    /** A second start command while the headset monitor runs adds no second audio listener to outlive the monitor. */
    @Test
    public void aSecondStartOfTheHeadsetMonitorLeavesNoAudioListenerBehind() {
        // Create, two start commands, then destroy, all on a single instance.
        Robolectric.buildService(TelematicsHeadsetMonitoringService.class).create().startCommand(0, 1).startCommand(0, 2).destroy();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Reads the shadow's private callback set: an empty set means that no callback registered
        // by either start is still held once the monitor is destroyed.
        assertTrue(((Set<?>) ReflectionHelpers.getField(shadowOf(audio), "audioDeviceCallbacks")).isEmpty());
    }
}
