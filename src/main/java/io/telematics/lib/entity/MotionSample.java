/*
 * Turns one motion reading into a flat set of float fields for JSON serialisation through the Gson
 * @Expose and @SerializedName names. Callers fill a MotionSampleBuilder with two timestamps and
 * any of four three-axis SensorReading objects, a rotation matrix and a quaternion array, then
 * call build(). The private constructor keeps the readings and the matrix array for the getters
 * and copies their values into the flat fields. The three-axis values are copied by reflection,
 * using the static field-name arrays. Any input left unset becomes zeros, so a sample can be built
 * from any subset of sensors.
 */
package io.telematics.lib.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;

public final class MotionSample
    extends Sample
{
    /**
     * The sample type
     */
    public static final String SAMPLE_TYPE = "motion";

    /**
     * Accuracy of the magnetic field reading
     */
    @Expose
    @SerializedName("magneticField_accuracy")
    private float mMagneticFieldAccuracy;

    /**
     * X gravity component
     */
    @Expose
    @SerializedName("gravityX")
    private float mGravityX;

    /**
     * Y gravity component
     */
    @Expose
    @SerializedName("gravityY")
    private float mGravityY;

    /**
     * Z gravity component
     */
    @Expose
    @SerializedName("gravityZ")
    private float mGravityZ;

    /**
     * X axis magnetic reading
     */
    @Expose
    @SerializedName("magneticFieldX")
    private float mMagneticFieldX;

    /**
     * Y axis magnetic reading
     */
    @Expose
    @SerializedName("magneticFieldY")
    private float mMagneticFieldY;

    /**
     * Z axis magnetic reading
     */
    @Expose
    @SerializedName("magneticFieldZ")
    private float mMagneticFieldZ;

    /**
     * X axis acceleration
     */
    @Expose
    @SerializedName("userAccelerationX")
    private float mUserAccelerationX;

    /**
     * Y axis acceleration
     */
    @Expose
    @SerializedName("userAccelerationY")
    private float mUserAccelerationY;

    /**
     * Z axis acceleration
     */
    @Expose
    @SerializedName("userAccelerationZ")
    private float mUserAccelerationZ;

    /**
     * X rotation component
     */
    @Expose
    @SerializedName("quaternion_x")
    private float mQuaternionX;

    /**
     * Y rotation component
     */
    @Expose
    @SerializedName("quaternion_y")
    private float mQuaternionY;

    /**
     * Z rotation component
     */
    @Expose
    @SerializedName("quaternion_z")
    private float mQuaternionZ;

    /**
     * W rotation component
     */
    @Expose
    @SerializedName("quaternion_w")
    private float mQuaternionW;

    /**
     * Yaw around the z-axis
     */
    @Expose
    @SerializedName("yaw")
    private float mAttitudeYaw;

    /**
     * Pitch around the x-axis
     */
    @Expose
    @SerializedName("pitch")
    private float mAttitudePitch;

    /**
     * Roll around the y-axis
     */
    @Expose
    @SerializedName("roll")
    private float mAttitudeRoll;

    /**
     * Row 1, Column 1 of the rotation matrix
     */
    @Expose
    @SerializedName("attitudeRotationMatrixM11")
    private float mAttitudeRotationMatrixM11;

    /**
     * Row 1, Column 2 of the rotation matrix
     */
    @Expose
    @SerializedName("attitudeRotationMatrixM12")
    private float mAttitudeRotationMatrixM12;

    /**
     * Row 1, Column 3 of the rotation matrix
     */
    @Expose
    @SerializedName("attitudeRotationMatrixM13")
    private float mAttitudeRotationMatrixM13;

    /**
     * Row 2, Column 1 of the rotation matrix
     */
    @Expose
    @SerializedName("attitudeRotationMatrixM21")
    private float mAttitudeRotationMatrixM21;

    /**
     * Row 2, Column 2 of the rotation matrix
     */
    @Expose
    @SerializedName("attitudeRotationMatrixM22")
    private float mAttitudeRotationMatrixM22;

    /**
     * Row 2, Column 3 of the rotation matrix
     */
    @Expose
    @SerializedName("attitudeRotationMatrixM23")
    private float mAttitudeRotationMatrixM23;

    /**
     * Row 3, Column 1 of the rotation matrix
     */
    @Expose
    @SerializedName("attitudeRotationMatrixM31")
    private float mAttitudeRotationMatrixM31;

    /**
     * Row 3, Column 2 of the rotation matrix
     */
    @Expose
    @SerializedName("attitudeRotationMatrixM32")
    private float mAttitudeRotationMatrixM32;

    /**
     * Row 3, Column 3 of the rotation matrix
     */
    @Expose
    @SerializedName("attitudeRotationMatrixM33")
    private float mAttitudeRotationMatrixM33;

    /**
     * Names of the fields that the sensor reading objects are read into, in (X;Y;Z) order
     */
    private static final String[] gravityFields = new String[]{"mGravityX", "mGravityY", "mGravityZ" };
    /**
     * Each array must list exactly the target float fields in X, Y, Z order, because
     * readSensorReadingIntoFields writes indices 0, 1 and 2 from getXReading, getYReading and
     * getZReading. For attitude this means a reading's X becomes yaw, Y pitch and Z roll. Renaming
     * a field without changing its string here makes build() throw NoSuchFieldException.
     */
    private static final String[] magneticFieldNames = new String[]{ "mMagneticFieldX", "mMagneticFieldY", "mMagneticFieldZ" };
    private static final String[] userAccelerationFieldNames = new String[]{"mUserAccelerationX", "mUserAccelerationY", "mUserAccelerationZ"};
    private static final String[] attitudeFieldNames = new String[]{ "mAttitudeYaw", "mAttitudePitch", "mAttitudeRoll" };

    /**
     * Holds the gravity reading from the device's sensors.
     */
    private SensorReading mGravitySample;

    /**
     * Holds the magnetic field readings
     */
    private SensorReading mMagneticFieldSample;

    /**
     * Holds the attitude readings
     */
    private SensorReading mAttitude;

    /**
     * Computed rotation matrix
     */
    private float[] mRotationMatrix;

    /**
     * Holds the user's acceleration
     */
    private SensorReading mUserAccelerationSample;


    /**
     * Declares the reflection exceptions because the field copies look fields up by name at run
     * time. The arrays are stored by reference, so later changes by the caller show through
     * getRotationMatrix but not through the flattened matrix fields, which are read only once
     * here.
     */
    private MotionSample(int id,
                         long timestamp,
                         long sampleTimestamp,
                         SensorReading attitude,
                         SensorReading mGravitySample,
                         SensorReading mMagneticFieldSample,
                         SensorReading mUserAccelerationSample,
                         float[] mRotationMatrix,
                         float[] mQuaternions,
                         boolean isSentToServer)
        throws NoSuchFieldException, IllegalAccessException
    {
        super(SAMPLE_TYPE, timestamp, sampleTimestamp, id, isSentToServer);
        this.mAttitude = attitude;
        this.mGravitySample = mGravitySample;
        this.mMagneticFieldSample = mMagneticFieldSample;
        this.mUserAccelerationSample = mUserAccelerationSample;

        // Each call fills three disjoint fields, so the order of these four calls does not matter.
        // A null reading writes zeros rather than failing.
        readSensorReadingIntoFields(mGravitySample, gravityFields);
        readSensorReadingIntoFields(this.mMagneticFieldSample, magneticFieldNames);
        readSensorReadingIntoFields(this.mUserAccelerationSample, userAccelerationFieldNames);
        readSensorReadingIntoFields(this.mAttitude, attitudeFieldNames);

        // The integer accuracy is widened to float. With no magnetic reading it stays at the field
        // default of 0.0f.
        if (this.mMagneticFieldSample != null)
        {
            this.mMagneticFieldAccuracy = this.mMagneticFieldSample.getAccuracy();
        }

        this.mRotationMatrix = mRotationMatrix;

        // Reads the matrix row-major: entry r*3+c goes to M(r+1)(c+1), so index 5 = 1*3+2 lands in
        // M23. Entries past index 8 are ignored. A null or shorter array zeroes all nine fields
        // instead of copying a partial matrix.
        if (mRotationMatrix != null && mRotationMatrix.length >=9)
        {
            this.mAttitudeRotationMatrixM11 = mRotationMatrix[0];
            this.mAttitudeRotationMatrixM12 = mRotationMatrix[1];
            this.mAttitudeRotationMatrixM13 = mRotationMatrix[2];

            this.mAttitudeRotationMatrixM21 = mRotationMatrix[3];
            this.mAttitudeRotationMatrixM22 = mRotationMatrix[4];
            this.mAttitudeRotationMatrixM23 = mRotationMatrix[5];

            this.mAttitudeRotationMatrixM31 = mRotationMatrix[6];
            this.mAttitudeRotationMatrixM32 = mRotationMatrix[7];
            this.mAttitudeRotationMatrixM33 = mRotationMatrix[8];
        }
        else
        {
            this.mAttitudeRotationMatrixM11 = 0.0f;
            this.mAttitudeRotationMatrixM12 = 0.0f;
            this.mAttitudeRotationMatrixM13 = 0.0f;

            this.mAttitudeRotationMatrixM21 = 0.0f;
            this.mAttitudeRotationMatrixM22 = 0.0f;
            this.mAttitudeRotationMatrixM23 = 0.0f;

            this.mAttitudeRotationMatrixM31 = 0.0f;
            this.mAttitudeRotationMatrixM32 = 0.0f;
            this.mAttitudeRotationMatrixM33 = 0.0f;
        }

        // Expects x, y, z, w order. With null or fewer than four entries the four quaternion
        // fields keep their default of 0.0f. Extra entries are ignored.
        if (mQuaternions != null && mQuaternions.length >= 4)
        {
            this.mQuaternionX = mQuaternions[0];
            this.mQuaternionY = mQuaternions[1];
            this.mQuaternionZ = mQuaternions[2];
            this.mQuaternionW = mQuaternions[3];
        }
    }

    /**
     * Looks each name up on MotionSample.class and sets it on this instance. Private fields can be
     * written without setAccessible because the calling code is MotionSample itself.
     * targetFieldNames needs at least three entries, or indexing throws
     * ArrayIndexOutOfBoundsException.
     */
    private void readSensorReadingIntoFields(SensorReading sensorReading, String[] targetFieldNames)
        throws NoSuchFieldException, IllegalAccessException
    {
        if (sensorReading == null)
        {
            Field xField = MotionSample.class.getDeclaredField(targetFieldNames[0]);
            xField.setFloat(this, 0.0f);

            Field yField = MotionSample.class.getDeclaredField(targetFieldNames[1]);
            yField.setFloat(this, 0.0f);

            Field zField = MotionSample.class.getDeclaredField(targetFieldNames[2]);
            zField.setFloat(this, 0.0f);
        }
        else
        {
            Field xField = MotionSample.class.getDeclaredField(targetFieldNames[0]);
            xField.setFloat(this, sensorReading.getXReading());

            Field yField = MotionSample.class.getDeclaredField(targetFieldNames[1]);
            yField.setFloat(this, sensorReading.getYReading());

            Field zField = MotionSample.class.getDeclaredField(targetFieldNames[2]);
            zField.setFloat(this, sensorReading.getZReading());
        }
    }

    public SensorReading getAttitude()
    {
        return mAttitude;
    }

    public SensorReading getGravitySample()
    {
        return mGravitySample;
    }

    public SensorReading getMagneticFieldSample()
    {
        return mMagneticFieldSample;
    }

    public SensorReading getUserAccelerationSample()
    {
        return mUserAccelerationSample;
    }

    public float[] getRotationMatrix()
    {
        return mRotationMatrix;
    }

    /**
     * Builds a new four-element array from the flattened fields on each call, so it never returns
     * null. When no quaternion was supplied it returns zeros, unlike getRotationMatrix, which
     * returns whatever array was stored and may be null.
     */
    public float[] getmQuaternions() {
        float[] mQuaternions = new float[4];
        mQuaternions[0] = this.mQuaternionX;
        mQuaternions[1] = this.mQuaternionY;
        mQuaternions[2] = this.mQuaternionZ;
        mQuaternions[3] = this.mQuaternionW;
        return mQuaternions;
    }

    /**
     * Both timestamps are required by the constructor. Every other setter is optional, returns the
     * builder for chaining and may be called again to overwrite. build() may be called more than
     * once; each call makes a new MotionSample from the builder's current values.
     */
    public static class MotionSampleBuilder
    {
        private int mDatabaseId;
        private long mTimestamp;
        private long mSampleTimestamp;
        private boolean mIsSynchronised;
        private SensorReading mGravitySample;
        private SensorReading mUserAccelerationSample;
        private SensorReading mMagneticFieldSample;
        private SensorReading mAttitude;
        private float[] mRotationMatrix;
        private float[] mQuaternions;

        public MotionSampleBuilder(long timestamp, long sampleTimestamp)
        {
            this.mTimestamp = timestamp;
            this.mSampleTimestamp = sampleTimestamp;
            // Defaults to 0 unless setDatabaseId is called, matching the id that LocationSample's
            // non-database factories pass. mIsSynchronised likewise starts false.
            this.mDatabaseId = 0;
        }

        public MotionSample build()
            throws NoSuchFieldException, IllegalAccessException
        {
            // The constructor takes attitude, gravity, magnetic field, then user acceleration. All
            // four are SensorReading, so swapping two arguments would compile and silently store
            // readings under the wrong names.
            return new MotionSample(this.mDatabaseId,
                    this.mTimestamp,
                    this.mSampleTimestamp,
                    this.mAttitude,
                    this.mGravitySample,
                    this.mMagneticFieldSample,
                    this.mUserAccelerationSample,
                    this.mRotationMatrix,
                    this.mQuaternions,
                    this.mIsSynchronised);
        }

        public MotionSampleBuilder setDatabaseId(int mDatabaseId)
        {
            this.mDatabaseId = mDatabaseId;
            return this;
        }

        /**
         * Passed to the constructor as isSentToServer, which sets the sync flag held by Sample.
         */
        public MotionSampleBuilder setIsSynchronised(boolean mIsSynchronised)
        {
            this.mIsSynchronised = mIsSynchronised;
            return this;
        }

        public MotionSampleBuilder setGravitySample(SensorReading mGravitySample)
        {
            this.mGravitySample = mGravitySample;
            return this;
        }

        public MotionSampleBuilder setUserAccelerationSample(SensorReading mUserAccelerationSample)
        {
            this.mUserAccelerationSample = mUserAccelerationSample;
            return this;
        }

        public MotionSampleBuilder setMagneticFieldSample(SensorReading mMagneticFieldSample)
        {
            this.mMagneticFieldSample = mMagneticFieldSample;
            return this;
        }

        public MotionSampleBuilder setAttitude(SensorReading mAttitude)
        {
            this.mAttitude = mAttitude;
            return this;
        }

        /**
         * Only the first nine entries are used, in row-major order. The array itself is kept and
         * returned by getRotationMatrix.
         */
        public MotionSampleBuilder setRotationMatrix(float[] mRotationMatrix)
        {
            this.mRotationMatrix = mRotationMatrix;
            return this;
        }

        /**
         * Only the first four entries are used, as x, y, z, w. The array itself is not kept;
         * getmQuaternions rebuilds one from the copied values.
         */
        public MotionSampleBuilder setQuaternions(float[] mQuaternions)
        {
            this.mQuaternions = mQuaternions;
            return this;
        }
    }
}
