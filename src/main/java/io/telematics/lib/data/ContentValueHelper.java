/*
 * Flattens telematics entities into Android ContentValues keyed by column name, one map per
 * record, for journeys, location, heading, battery, motion, event and post rows. Each sample
 * builder takes the owning journey's id and stores it under "journeyId", linking the row to its
 * journey; events and posts carry no journey id. Calendars become formatted strings through
 * DateTimeUtility. The motion builder adds sensor groups only when present, always writes nine
 * rotation-matrix values and adds quaternions only when four are available.
 */
package io.telematics.lib.data;

import android.content.ContentValues;

import io.telematics.lib.entity.BatteryLevelSample;
import io.telematics.lib.entity.BatteryStateSample;
import io.telematics.lib.entity.HeadingSample;
import io.telematics.lib.entity.Journey;
import io.telematics.lib.entity.LocationSample;
import io.telematics.lib.entity.MotionSample;
import io.telematics.lib.entity.SensorReading;
import io.telematics.lib.entity.TelematicsEventSample;
import io.telematics.lib.entity.TelematicsPost;
import io.telematics.lib.utility.DateTimeUtility;

final class ContentValueHelper {
    /**
     * Start and end dates are turned into strings with DateTimeUtility.calendarToFormattedString;
     * every other value is put as the journey's getter returns it.
     */
    static ContentValues createJourneyContentValues(Journey journey) {
        ContentValues values = new ContentValues();
        values.put("userId", journey.getUserId());
        values.put("phoneOS", journey.getPhoneOS());
        values.put("phoneId", journey.getPhoneId());
        values.put("endSuburb", journey.getEndSuburb());
        values.put("phoneModel", journey.getPhoneModel());
        values.put("startSuburb", journey.getStartSuburb());
        values.put("isGPSEnabled", journey.getIsGPSEnabled());
        values.put("isSynchronised", journey.isSyncedWithServer());
        values.put("monitoringStartReason", journey.getStartReason());
        values.put("triggerTypeId", journey.getJourneyTriggerTypeId());
        values.put("telematicsVersion", journey.getTelematicsVersion());
        values.put("endDate", DateTimeUtility.calendarToFormattedString(journey.getEndDate()));
        values.put("startDate", DateTimeUtility.calendarToFormattedString(journey.getStartDate()));
        return values;
    }

    /**
     * pointInTime comes from getTimeStamp and sampleTime from getSampleTimeStamp, two separate
     * values of the sample, while course holds the bearing to true north.
     */
    static ContentValues createGeolocationContentValues(long journeyId, LocationSample locationSample) {
        ContentValues values = new ContentValues();
        values.put("journeyId", journeyId);
        values.put("speed", locationSample.getSpeed());
        values.put("altitude", locationSample.getAltitude());
        values.put("latitude", locationSample.getLatitude());
        values.put("longitude", locationSample.getLongitude());
        values.put("pointInTime", locationSample.getTimeStamp());
        values.put("course", locationSample.getBearingToTrueNorth());
        values.put("sampleTime", locationSample.getSampleTimeStamp());
        values.put("isSynchronised", locationSample.isSynchronisedWithServer());
        values.put("horizontalAccuracy", locationSample.getHorizontalAccuracy());
        return values;
    }

    static ContentValues createHeadingContentValues(long journeyId, HeadingSample headingSample) {
        ContentValues values = new ContentValues();
        values.put("journeyId", journeyId);
        values.put("pointInTime", headingSample.getTimeStamp());
        values.put("batteryState", headingSample.getTrueHeading());
        return values;
    }

    static ContentValues createBatteryStateContentValues(long journeyId, BatteryStateSample batteryStateSample) {
        ContentValues values = new ContentValues();
        values.put("journeyId", journeyId);
        values.put("batteryState", batteryStateSample.getState());
        values.put("pointInTime", batteryStateSample.getTimeStamp());
        return values;
    }

    static ContentValues createBatteryLevelContentValues(long journeyId, BatteryLevelSample batteryLevelSample) {
        ContentValues values = new ContentValues();
        values.put("journeyId", journeyId);
        values.put("batteryLevel", batteryLevelSample.getPercent());
        values.put("pointInTime", batteryLevelSample.getTimeStamp());
        return values;
    }

    /**
     * A null sensor group leaves its keys out of the map entirely rather than writing zeros for
     * them.
     */
    static ContentValues createMotionSampleContentValues(long journeyId, MotionSample motionSample) {
        ContentValues values = new ContentValues();
        values.put("journeyId", journeyId);
        values.put("pointInTime", motionSample.getTimeStamp());
        SensorReading attitudeSample = motionSample.getAttitude();
        if (attitudeSample != null) {
            addAttitudeSampleContentValues(values, attitudeSample);
        }
        SensorReading gravitySample = motionSample.getGravitySample();
        if (gravitySample != null) {
            addGravitySampleContentValues(values, gravitySample);
        }
        SensorReading magneticFieldSample = motionSample.getMagneticFieldSample();
        if (magneticFieldSample != null) {
            addMagneticFieldSampleContentValues(values, magneticFieldSample);
        }
        SensorReading userAccelerationSample = motionSample.getUserAccelerationSample();
        if (userAccelerationSample != null) {
            addUserAccelerationSample(values, userAccelerationSample);
        }
        // Rotation-matrix keys are always present, zero-filled if needed, whereas the quaternion
        // keys may be absent.
        addRotationMatrix(values, motionSample);
        addQuaternions(values, motionSample);
        return values;
    }

    static ContentValues createEventContentValues(TelematicsEventSample telematicsEventSample) {
        ContentValues values = new ContentValues();
        values.put("pointInTime", telematicsEventSample.getSampleTimeStamp());
        values.put("eventCode", telematicsEventSample.getEventCode());
        // A null note is stored as an empty string, so the notes key always carries a value.
        if(telematicsEventSample.getNotes() != null) {
            values.put("notes", telematicsEventSample.getNotes()); 
        } else {
            values.put("notes", "");
        }
        values.put("isSynchronised", telematicsEventSample.isSynchronisedWithServer());
        return values;
    }

    /**
     * The nine entries are read row-major: indices 0 to 2 fill row 1, 3 to 5 row 2 and 6 to 8 row
     * 3, so for [a,b,c,d,e,f,g,h,i] e lands in M22. A null array, one shorter than nine, or one
     * isEmptyMatrix reports empty is replaced by nine zeros. Entries beyond the ninth are ignored.
     */
    private static void addRotationMatrix(ContentValues values, MotionSample motionSample) {
        float[] rotationMatrix = motionSample.getRotationMatrix();
        if (rotationMatrix == null || rotationMatrix.length < 9 || isEmptyMatrix(rotationMatrix)) {
            rotationMatrix = new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0 };
        }
        values.put("rotationMatrixM11", rotationMatrix[0]);
        values.put("rotationMatrixM12", rotationMatrix[1]);
        values.put("rotationMatrixM13", rotationMatrix[2]);
        values.put("rotationMatrixM21", rotationMatrix[3]);
        values.put("rotationMatrixM22", rotationMatrix[4]);
        values.put("rotationMatrixM23", rotationMatrix[5]);
        values.put("rotationMatrixM31", rotationMatrix[6]);
        values.put("rotationMatrixM32", rotationMatrix[7]);
        values.put("rotationMatrixM33", rotationMatrix[8]);
    }

    /**
     * An array shorter than four entries is skipped whole rather than partly written; indices 0 to
     * 3 are x, y, z and w.
     */
    private static void addQuaternions(ContentValues values, MotionSample motionSample) {
        float[] quaternions = motionSample.getmQuaternions();
        if (quaternions == null || quaternions.length < 4) {
            return;
        }
        values.put("qauternionX", quaternions[0]);
        values.put("qauternionY", quaternions[1]);
        values.put("qauternionZ", quaternions[2]);
        values.put("qauternionW", quaternions[3]);
    }

    /**
     * Returns false at the first entry greater than zero, so {0, 0, 0.5, ...} is not empty while
     * an all-zero array is.
     */
    private static boolean isEmptyMatrix(float[] matrix) {
        for(float value : matrix) {
            if(value > 0) {
                return false;
            }
        }
        return true;
    }
    /**
     * The accuracy is stored beside the three axis readings; the other sensor groups store their
     * axes only.
     */
    private static void addMagneticFieldSampleContentValues(ContentValues values, SensorReading magneticFieldSample) {
        values.put("magenticFieldAccuracy", magneticFieldSample.getAccuracy());
        values.put("magenticFieldX", magneticFieldSample.getXReading());
        values.put("magenticFieldY", magneticFieldSample.getYReading());
        values.put("magenticFieldZ", magneticFieldSample.getZReading());
    }

    private static void addGravitySampleContentValues(ContentValues values, SensorReading gravitySample) {
        values.put("gravityX", gravitySample.getXReading());
        values.put("gravityY", gravitySample.getYReading());
        values.put("gravityZ", gravitySample.getZReading());
    }

    /**
     * The reading's x, y and z axes hold yaw, pitch and roll respectively.
     */
    private static void addAttitudeSampleContentValues(ContentValues values, SensorReading attitudeSample) {
        values.put("attitudeYaw", attitudeSample.getXReading());
        values.put("attitudePitch", attitudeSample.getYReading());
        values.put("attitudeRoll", attitudeSample.getZReading());
    }

    private static void addUserAccelerationSample(ContentValues values, SensorReading userAccelerationSample) {
        values.put("userAccelerationX", userAccelerationSample.getXReading());
        values.put("userAccelerationY", userAccelerationSample.getYReading());
        values.put("userAccelerationZ", userAccelerationSample.getZReading());
    }

    /**
     * The creation date uses calendarToFormattedSampleDateString, a different formatter from the
     * journey dates, and the whole post is stored as its JSON text.
     */
    static ContentValues createPostContentValues(TelematicsPost telematicsPost) {
        ContentValues postContentValue = new ContentValues();
        postContentValue.put("creationDate", DateTimeUtility.calendarToFormattedSampleDateString(telematicsPost.getCreationDate()));
        postContentValue.put("post", telematicsPost.toJSON());
        return postContentValue;
    }
}
