/*
 * Rebuilds a MotionSample from the current row of a cursor over stored motion data.
 * getMotionSample reads the row id and time, then hands each sensor group to a private reader that
 * looks up fixed column names. It assembles the parts with MotionSample.MotionSampleBuilder and
 * marks every sample as not synchronised. The cursor must already be on a row, since none of the
 * methods move it.
 */
package io.telematics.lib.data;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.hardware.SensorManager;

import io.telematics.lib.entity.MotionSample;
import io.telematics.lib.entity.SensorReading;
import io.telematics.lib.utility.DateTimeUtility;

import java.util.Calendar;

class MotionSampleCursorWrapper extends CursorWrapper {

    MotionSampleCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    MotionSample getMotionSample() throws NoSuchFieldException, IllegalAccessException {
        int databaseId = this.getInt(this.getColumnIndex("motionSampleId"));

        Calendar calendar = this.getPointInTime();
        // The same epoch milliseconds are passed as both builder arguments.
        long pointInTimeInMilliseconds = DateTimeUtility.calendarToEpochMilliseconds(calendar);

        SensorReading gravitySample = getGravitySample();
        SensorReading magneticFieldSample = getMagneticFieldSample();
        SensorReading userAccelerationSample = getUserAccelerationSample();
        SensorReading attitudeReading = getAttitudeReading();
        float[] rotationMatrix = getRotationMatrix();
        float[] quaternions = getQuaternions();

        return new MotionSample.MotionSampleBuilder(
                pointInTimeInMilliseconds, pointInTimeInMilliseconds).
                setDatabaseId(databaseId).
                setAttitude(attitudeReading).
                setGravitySample(gravitySample).
                setMagneticFieldSample(magneticFieldSample).
                setUserAccelerationSample(userAccelerationSample).
                setRotationMatrix(rotationMatrix).
                setQuaternions(quaternions).
                setIsSynchronised(false).
                build();
    }

    private float[] getRotationMatrix() {
        // The loop overwrites all nine slots; the zero fill only fixes the length.
        float[] readings = {0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};

        // The name order gives a row-major layout, so index 0 is M11, index 3 is M21 and index 8
        // is M33; reordering these names scrambles the matrix.
        String[] ROTATION_MATRIX_COLUMNS = new String[]{
                "rotationMatrixM11",
                "rotationMatrixM12",
                "rotationMatrixM13",
                "rotationMatrixM21",
                "rotationMatrixM22",
                "rotationMatrixM23",
                "rotationMatrixM31",
                "rotationMatrixM32",
                "rotationMatrixM33"
        };

        for (int fieldIndex = 0; fieldIndex < ROTATION_MATRIX_COLUMNS.length; ++fieldIndex) {

            String columnName = ROTATION_MATRIX_COLUMNS[fieldIndex];

            float value = this.getFloat(this.getColumnIndex(columnName));
            readings[fieldIndex] = value;
        }

        return readings;
    }

    private float[] getQuaternions() {
        // Column names must match the stored ones exactly, spelling included; the array is ordered
        // x, y, z, w.
        float quaternionX = this.getFloat(this.getColumnIndex("qauternionX"));
        float quaternionY = this.getFloat(this.getColumnIndex("qauternionY"));
        float quaternionZ = this.getFloat(this.getColumnIndex("qauternionZ"));
        float quaternionW = this.getFloat(this.getColumnIndex("qauternionW"));
        return new float[]{quaternionX, quaternionY, quaternionZ, quaternionW};
    }

    private SensorReading getUserAccelerationSample() {
        float userAccelerationX = this.getFloat(this.getColumnIndex("userAccelerationX"));
        float userAccelerationY = this.getFloat(this.getColumnIndex("userAccelerationY"));
        float userAccelerationZ = this.getFloat(this.getColumnIndex("userAccelerationZ"));

        // No accuracy is stored for user acceleration, so the reading gets the name UNKNOWN, 0 as
        // its second argument and SENSOR_STATUS_UNRELIABLE.
        return new SensorReading("UNKNOWN", 0,
                SensorManager.SENSOR_STATUS_UNRELIABLE, userAccelerationX, userAccelerationY, userAccelerationZ);
    }

    private SensorReading getMagneticFieldSample() {
        // Magnetic field is the only sensor group whose stored accuracy is read back and passed
        // on.
        int magneticFieldAccuracy = this.getInt(this.getColumnIndex("magenticFieldAccuracy"));
        float magneticFieldX = this.getFloat(this.getColumnIndex("magenticFieldX"));
        float magneticFieldY = this.getFloat(this.getColumnIndex("magenticFieldY"));
        float magneticFieldZ = this.getFloat(this.getColumnIndex("magenticFieldZ"));

        return new SensorReading("UNKNOWN", 0, magneticFieldAccuracy,
                magneticFieldX, magneticFieldY, magneticFieldZ);
    }

    private SensorReading getGravitySample() {
        float gravityX = this.getFloat(this.getColumnIndex("gravityX"));
        float gravityY = this.getFloat(this.getColumnIndex("gravityY"));
        float gravityZ = this.getFloat(this.getColumnIndex("gravityZ"));

        // Like user acceleration, gravity has no stored accuracy and is marked unreliable.
        return new SensorReading("UNKNOWN", 0,
                SensorManager.SENSOR_STATUS_UNRELIABLE, gravityX, gravityY, gravityZ);
    }

    private SensorReading getAttitudeReading() {
        float attitudeYaw = this.getFloat(this.getColumnIndex("attitudeYaw"));
        float attitudeRoll = this.getFloat(this.getColumnIndex("attitudeRoll"));
        float attitudePitch = this.getFloat(this.getColumnIndex("attitudePitch"));

        // Columns are read as yaw, roll, pitch but passed as yaw, pitch, roll, so the reading's
        // second value is pitch and its third is roll.
        return new SensorReading("Orientation Sensor", 0,
                SensorManager.SENSOR_STATUS_UNRELIABLE, attitudeYaw, attitudePitch, attitudeRoll);
    }

    private Calendar getPointInTime() {
        // Any failure here, such as an unreadable column or a string that cannot be parsed, falls
        // back to the current time rather than failing the whole sample.
        try {
            String pointInTimeString = this.getString(this.getColumnIndex("pointInTime"));
            return DateTimeUtility.fromDateString(pointInTimeString);
        } catch (Exception ex) {
            return Calendar.getInstance();
        }
    }
}
