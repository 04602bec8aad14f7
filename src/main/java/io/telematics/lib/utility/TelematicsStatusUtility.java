/*
 * Treats five status values as started: Active, InError, AwaitingJourneyEnd, RecordingStopped and
 * Recording. Any other value, null included, gives false.
 */
package io.telematics.lib.utility;

import io.telematics.lib.TelematicsStatusType;

public class TelematicsStatusUtility {

    public static boolean isStarted(TelematicsStatusType telematicsStatusType) {
        return telematicsStatusType == TelematicsStatusType.Active
                || telematicsStatusType == TelematicsStatusType.InError
                || telematicsStatusType == TelematicsStatusType.AwaitingJourneyEnd
                || telematicsStatusType == TelematicsStatusType.RecordingStopped
                || telematicsStatusType == TelematicsStatusType.Recording;
    }
}
