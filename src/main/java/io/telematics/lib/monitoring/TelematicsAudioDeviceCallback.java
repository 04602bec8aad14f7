/*
 * Turns newly connected audio devices into telematics events. Each added device's type is mapped
 * to an event kind, AUDIO_OUTPUT or AUDIO_INPUT, and to a readable type name. Devices mapped to
 * one of those kinds are passed to the completion handler as an event sample stamped now, with a
 * null error and a payload of "typeName|productName". Removed devices are only logged. A repeated
 * type within one batch flips the event kind, so the result for a device can depend on its
 * position in the array.
 */
package io.telematics.lib.monitoring;

import static android.media.AudioDeviceInfo.TYPE_AUX_LINE;
import static android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP;
import static android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
import static android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
import static android.media.AudioDeviceInfo.TYPE_BUILTIN_MIC;
import static android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
import static android.media.AudioDeviceInfo.TYPE_DOCK;
import static android.media.AudioDeviceInfo.TYPE_FM;
import static android.media.AudioDeviceInfo.TYPE_FM_TUNER;
import static android.media.AudioDeviceInfo.TYPE_HDMI;
import static android.media.AudioDeviceInfo.TYPE_HDMI_ARC;
import static android.media.AudioDeviceInfo.TYPE_IP;
import static android.media.AudioDeviceInfo.TYPE_LINE_ANALOG;
import static android.media.AudioDeviceInfo.TYPE_LINE_DIGITAL;
import static android.media.AudioDeviceInfo.TYPE_TELEPHONY;
import static android.media.AudioDeviceInfo.TYPE_TV_TUNER;
import static android.media.AudioDeviceInfo.TYPE_USB_ACCESSORY;
import static android.media.AudioDeviceInfo.TYPE_USB_DEVICE;
import static android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES;
import static android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

import androidx.annotation.RequiresApi;

import io.telematics.lib.TelematicsCompletionHandler;
import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.entity.TelematicsEventSample;

@RequiresApi
class TelematicsAudioDeviceCallback extends AudioDeviceCallback {

    private static final String TAG = "AudioDeviceCallback";
    private TelematicsLogger logger;
    /**
     * May be null; in that case added devices are only logged and no events are sent.
     */
    private TelematicsCompletionHandler<TelematicsEventSample> eventCallback;

    TelematicsAudioDeviceCallback(Context context, TelematicsCompletionHandler<TelematicsEventSample> eventCallback) {
        super();
        this.logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(context);
        this.eventCallback = eventCallback;
    }

    @Override
    public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {

        logger.logDebug(TAG, "Audio devices added. ");
        // -1 acts as "no previous device"; it is reset on every call, so the flip only applies
        // within a single batch.
        int previousType = -1;
        for (AudioDeviceInfo audioDeviceInfo : addedDevices) {
            int type = audioDeviceInfo.getType();

            String eventName = toEventType(type);
            String typeName = toTypeName(type);
            // A repeated type directly after the same type flips the event direction
            if (previousType == type) {
                // Example: two BUILTIN_MIC entries in a row give AUDIO_INPUT for the first and
                // AUDIO_OUTPUT for the second; a third in a row would give AUDIO_INPUT again.
                if (eventName.equals("AUDIO_INPUT"))
                    eventName = "AUDIO_OUTPUT";
                else
                    eventName = "AUDIO_INPUT";
            }

            // Only the immediately preceding device is compared, so the pattern mic, speaker, mic
            // causes no flip.
            previousType = type;

            logger.logDebug(TAG, "Added: eventName=[" + eventName + "], type=[" + typeName
                    + "], productName=[" + audioDeviceInfo.getProductName() + "], id=[" + audioDeviceInfo.getId() + "]");

            // A device whose event name is neither output nor input, for example an IP device,
            // produces no event.
            if (eventCallback != null) {
                if(eventName.equals("AUDIO_OUTPUT"))
                    eventCallback.onComplete(null, TelematicsEventSample.forEventThatOccurredNow("AUDIO_OUTPUT", typeName + "|" + audioDeviceInfo.getProductName()));
                else if (eventName.equals("AUDIO_INPUT"))
                    eventCallback.onComplete(null, TelematicsEventSample.forEventThatOccurredNow("AUDIO_INPUT", typeName + "|" + audioDeviceInfo.getProductName()));
            }

        }
    }

    @Override
    public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {

        logger.logDebug(TAG, "Audio devices removed.");
        // Removals send nothing to eventCallback; they appear only in the debug log.
        for (AudioDeviceInfo audioDeviceInfo : removedDevices) {
            int type = audioDeviceInfo.getType();

            String typeName = toTypeName(type);
            logger.logDebug(TAG, "Removed: type=[" + typeName
                    + "], productName=[" + audioDeviceInfo.getProductName() + "], id=[" + audioDeviceInfo.getId() + "]");
        }
    }

    /**
     * Classifies a device type: only BUILTIN_MIC is input; the listed playback, line, bus, tuner
     * and telephony types are output; anything else, including IP, stays UNKNOWN.
     */
    private String toEventType(int type) {
        String eventType = "UNKNOWN";
        switch (type) {
            case (TYPE_BUILTIN_EARPIECE):
            case (TYPE_BUILTIN_SPEAKER):
            case (TYPE_WIRED_HEADSET):
            case (TYPE_WIRED_HEADPHONES):
            case (TYPE_LINE_ANALOG):
            case (TYPE_LINE_DIGITAL):
            case (TYPE_BLUETOOTH_SCO):
            case (TYPE_BLUETOOTH_A2DP):
            case (TYPE_HDMI):
            case (TYPE_HDMI_ARC):
            case (TYPE_USB_DEVICE):
            case (TYPE_USB_ACCESSORY):
            case (TYPE_DOCK):
            case (TYPE_FM):
            case (TYPE_FM_TUNER):
            case (TYPE_TV_TUNER):
            case (TYPE_TELEPHONY):
            case (TYPE_AUX_LINE):
                eventType = "AUDIO_OUTPUT";
                break;
            case (TYPE_BUILTIN_MIC):
                eventType = "AUDIO_INPUT";
                break;
            // Unlisted types fall through with the initial UNKNOWN value.
            default:
        }
        return eventType;
    }

    /**
     * Maps a device type to the label used in logs and event payloads; IP has a label here even
     * though it has no event kind, and unlisted types return UNKNOWN.
     */
    private String toTypeName(int type) {
        String typeName = "UNKNOWN";
        switch (type) {
            case (TYPE_BUILTIN_EARPIECE):
                typeName = "BUILTIN_EARPIECE";
                break;
            case (TYPE_BUILTIN_SPEAKER):
                typeName = "BUILTIN_SPEAKER";
                break;
            case (TYPE_WIRED_HEADSET):
                typeName = "WIRED_HEADSET";
                break;
            case (TYPE_WIRED_HEADPHONES):
                typeName = "TYPE_WIRED_HEADPHONES";
                break;
            case (TYPE_LINE_ANALOG):
                typeName = "LINE_ANALOG";
                break;
            case (TYPE_LINE_DIGITAL):
                typeName = "LINE_DIGITAL";
                break;
            case (TYPE_BLUETOOTH_SCO):
                typeName = "BLUETOOTH_SCO";
                break;
            case (TYPE_BLUETOOTH_A2DP):
                typeName = "BLUETOOTH_A2DP";
                break;
            case (TYPE_HDMI):
                typeName = "HDMI";
                break;
            case (TYPE_HDMI_ARC):
                typeName = "HDMI_ARC";
                break;
            case (TYPE_USB_DEVICE):
                typeName = "USB_DEVICE";
                break;
            case (TYPE_USB_ACCESSORY):
                typeName = "USB_ACCESSORY";
                break;
            case (TYPE_DOCK):
                typeName = "DOCK";
                break;
            case (TYPE_FM):
                typeName = "FM";
                break;
            case (TYPE_BUILTIN_MIC):
                typeName = "BUILTIN_MIC";
                break;
            case (TYPE_FM_TUNER):
                typeName = "FM_TUNER";
                break;
            case (TYPE_TV_TUNER):
                typeName = "TV_TUNER";
                break;
            case (TYPE_TELEPHONY):
                typeName = "TELEPHONY";
                break;
            case (TYPE_AUX_LINE):
                typeName = "AUX_LINE";
                break;
            case (TYPE_IP):
                typeName = "IP";
                break;
            // Any type not listed above keeps the UNKNOWN label.
            default:
        }
        return typeName;
    }
}
