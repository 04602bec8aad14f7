/*
 * Chooses a recording resolution from the battery monitor's current level: a level at or below the
 * configured threshold gives LowResolution, and any higher level gives HighResolution. For
 * example, with a threshold of 25, a level of 25 gives low resolution and 25.5 gives high.
 */
package io.telematics.lib.recording;

import io.telematics.lib.TelematicsBatteryMonitor;

public class TelematicsRecordingEvaluator {

    private TelematicsBatteryMonitor batteryMonitor;

    private double lowResolutionRecordingThreshold;

    public TelematicsRecordingEvaluator(double lowResolutionRecordingThreshold,
                                        TelematicsBatteryMonitor batteryMonitor) {

        this.batteryMonitor = batteryMonitor;
        this.lowResolutionRecordingThreshold = lowResolutionRecordingThreshold;
    }

    public TelematicsRecordingType evaluateRecording() {

        double currentBatteryLevel = this.batteryMonitor.getCurrentBatteryLevel();
        if (currentBatteryLevel <= this.lowResolutionRecordingThreshold) {
            return TelematicsRecordingType.LowResolution;
        }
        return TelematicsRecordingType.HighResolution;
    }
}
