/*
 * Records device motion from the accelerometer, gravity, magnetic-field and rotation-vector
 * sensors and turns it into motion samples for the recording data handler. startRecording clears
 * earlier readings and registers this object for each of those sensors that exists.
 * onSensorChanged keeps only the latest reading of each type. At most about once a second
 * canRecord lets logMotionSample build a sample from whatever readings exist: gravity and user
 * acceleration in g, the magnetic field with its accuracy, a rotation matrix, attitude angles and
 * quaternions. stopRecording unregisters the listener.
 */
package io.telematics.lib.recording;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsAppEventType;
import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.entity.MotionSample;
import io.telematics.lib.entity.Sample;
import io.telematics.lib.entity.SensorReading;

import java.util.Locale;

final class MotionRecorder implements TelematicsMotionRecorder, SensorEventListener
{
	private static final String TAG = "MotionRecorder";

	/**
	 * Lowest gap in milliseconds between two built motion samples; sensor events in between only
	 * update the stored readings.
	 */
	private static final int MINIMUM_MILLISECONDS_BETWEEN_FEATURE_SAMPLES = 1000;

	/**
	 * Each type is registered on its own; a type with no default sensor is logged and skipped, so
	 * the rest still record.
	 */
	private static final int[] sensorTypes = new int[]{
		Sensor.TYPE_ACCELEROMETER,
		Sensor.TYPE_GRAVITY,
		Sensor.TYPE_MAGNETIC_FIELD,
		Sensor.TYPE_ROTATION_VECTOR
	};

	private TelematicsRecordingDataHandler recordingDataHandler;
	private Context context;
	private SensorManager sensorManager;
	private final TelematicsLogger logger;

	/**
	 * Wall-clock time in ms after which the next sample may be built; it starts at 0, so the first
	 * event after start builds a sample.
	 */
	private long nextRecordingAfterMillis;

	private float[] lastRotationVector;
	private float[] accelerometerReading;
	private float[] gravityReading;
	private float[] magneticSensorReading;
	/**
	 * Taken from each magnetic-field event, since onAccuracyChanged does not record anything.
	 */
	private int lastMagneticFieldAccuracy;

	private MotionRecorder(Context context, TelematicsRecordingDataHandler recordingDataHandler)
	{
		this.context = context;
		this.recordingDataHandler = recordingDataHandler;

		// The logger comes from the shared factory, not from the caller.
		logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(context);
		logger.logInfo(TAG, "Instanced");
	}

	static MotionRecorder createInstance(Context context, TelematicsRecordingDataHandler recordingDataHandler)
	{
		return new MotionRecorder(context, recordingDataHandler);
	}

	public void startRecording()
	{
		// Without a data handler no sensors are registered, so no samples are built at all.
		if(recordingDataHandler == null)
		{
			logger.logError(TAG, "Can not record motion data the Recording Data Handler Thread is null");
		}
		else
		{
			logger.logInfo(TAG, "Starting to record motion data.");
			startListeningForSensorData();
		}
	}

	public void stopRecording()
	{
		logger.logInfo(TAG, "Stopping recording of motion data.");
		stopListeningForSensorData();
	}

	public void onAccuracyChanged (Sensor sensor, int accuracy)
	{
	}

	public void onSensorChanged(SensorEvent event)
	{
		// Returns before the readings are stored, so no field changes for this event.
		if(this.recordingDataHandler == null)
		{
			logger.log(TAG, TelematicsAppEventType.Warning,"Sensor event after journey ended. This sample will not be recorded.");
			return;
		}

		switch(event.sensor.getType())
		{
			case Sensor.TYPE_ROTATION_VECTOR:
				// Determine rotation vector which is used for calculating quaternions & rotation matrix
				lastRotationVector = event.values.clone();
				break;
			case Sensor.TYPE_ACCELEROMETER:
				accelerometerReading = event.values.clone();
				break;
			case Sensor.TYPE_GRAVITY:
				gravityReading = event.values.clone();
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				magneticSensorReading = event.values.clone();
				lastMagneticFieldAccuracy = event.accuracy;
				break;
		}

		// The sample uses the latest reading of every type, so a sample triggered by an
		// accelerometer event may use a gravity reading from an earlier event.
		if(canRecord())
		{
			logMotionSample();
		}
	}

	/**
	 * Example: with the field at 0, an event at 1000 returns true and sets 2000; events at 1500
	 * and 2000 return false because the test is strict; 2001 returns true.
	 */
	private boolean canRecord()
	{
		long currentTime = System.currentTimeMillis();
		if(nextRecordingAfterMillis < currentTime)
		{
			nextRecordingAfterMillis = currentTime + MINIMUM_MILLISECONDS_BETWEEN_FEATURE_SAMPLES;
			return true;
		}
		return false;
	}

	@SuppressWarnings("ConstantConditions")
	private void startListeningForSensorData()
	{
		// Cleared so a new session does not build samples from the previous session's readings.
		lastRotationVector = null;
		accelerometerReading = null;
		gravityReading = null;
		magneticSensorReading = null;

		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if(sensorManager == null)
		{
			logger.logError(TAG, "Can not listen for sensor data, Sensor Manager is unreachable.");
			return;
		}

		for(int sensorType : sensorTypes)
		{
			Sensor sensor = sensorManager.getDefaultSensor(sensorType);
			if(sensor == null)
			{
				logger.logError(TAG, String.format(Locale.UK, "Can not listen for sensor with Sensor Type Id of %d as no default sensor for that type exists.", sensorType));
			}
			else
			{
				registerForSensorChanges(sensor, sensorManager);
			}
		}
	}

	private void registerForSensorChanges(Sensor sensor, SensorManager sensorManager)
	{
		// The UI rate delivers events faster than one per second, so most events only update the
		// stored readings.
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
	}

	private void stopListeningForSensorData()
	{
		// Stopping before any start, or after the sensor service was unavailable, does nothing.
		if(sensorManager == null)
		{
			return;
		}

		try
		{
			sensorManager.unregisterListener(this);
		}
		catch(Exception e)
		{
			logger.logError(TAG, "Exception while stopping listening for sensor data " + e.getMessage());
		}
	}

	private synchronized void logMotionSample()
	{
		// Both builder arguments are the current time, read twice in a row.
		MotionSample.MotionSampleBuilder motionSampleBuilder = new MotionSample.MotionSampleBuilder(System.currentTimeMillis(), System.currentTimeMillis());

		try
		{
			// Make gravity sample
			if(gravityReading != null)
			{
				// Gravity is stored in g; 9.80665 m/s² divided by SensorManager.GRAVITY_EARTH
				// gives 1.0.
				float[] gravityReadingInG = toGravities(gravityReading);
				if(gravityReadingInG != null)
				{
					SensorReading gravitySensorReading = new SensorReading(
						"Gravity",
						Sensor.TYPE_GRAVITY,
						0,
						gravityReadingInG[0],
						gravityReadingInG[1],
						gravityReadingInG[2]);
					motionSampleBuilder.setGravitySample(gravitySensorReading);
				}
			}

			// Make magnetic sample
			if(magneticSensorReading != null)
			{
				motionSampleBuilder.setMagneticFieldSample(new SensorReading(
					"Magnetic Field",
					Sensor.TYPE_MAGNETIC_FIELD,
					lastMagneticFieldAccuracy,
					magneticSensorReading[0], magneticSensorReading[1], magneticSensorReading[2]));
			}

			// Make user acceleration sample
			float[] userAcceleration = extractUserAcceleration(gravityReading, accelerometerReading);
			if(userAcceleration != null)
			{
				// Convert to g before creating sensor reading
				float[] accelerationInG = toGravities(userAcceleration);
				if(accelerationInG != null)
				{
					SensorReading acceleration = new SensorReading(
						"Accelerometer",
						Sensor.TYPE_ACCELEROMETER,
						0,
						accelerationInG[0], accelerationInG[1], accelerationInG[2]);
					motionSampleBuilder.setUserAccelerationSample(acceleration);
				}
			}

			// Attempt to get the rotation matrix from the fused rotation vector
			float[] newRotationMatrix = getRotationMatrix(lastRotationVector);

			// If no rotation vector then attempt to get the rotation matrix from gravity & magnetometer data
			if(!hasAnyValue(newRotationMatrix))
			{
				newRotationMatrix = getRotationMatrix(gravityReading, magneticSensorReading);
			}

			// We have at least one valid rotation matrix
			if(hasAnyValue(newRotationMatrix))
			{
				motionSampleBuilder.setRotationMatrix(newRotationMatrix);

				// Determine the attitude
				float[] angles = readOrientation(newRotationMatrix, gravityReading, magneticSensorReading);
				if(angles != null)
				{
					// Azimuth and pitch are negated, roll is kept as is
					motionSampleBuilder.setAttitude(new SensorReading("Orientation", 0, 0, angles[0] * -1.0f, angles[1] * -1.0f, angles[2]));

				}

				// Determine quaternions (only if rotation vector is available)
				float[] quaternions = determineQuaternions(lastRotationVector);
				if(quaternions != null)
				{
					motionSampleBuilder.setQuaternions(quaternions);
				}
			}

			Sample motionSample = motionSampleBuilder.build();

			try
			{
				// A queuing failure is logged and the sample is dropped; later events still build
				// new samples.
				recordingDataHandler.queueSamplePost(motionSample);
			}
			catch(Exception ex)
			{
				logger.logError(TAG, "Could not record motion sample: " + motionSample.toString() + " due to error: " + ex.getMessage());
			}
		}
		catch(NoSuchFieldException | IllegalAccessException motionSampleException)
		{
			logger.logError(TAG, "Could not log motion sample because it could not be instanced. Exception: " + motionSampleException.getMessage());
		}
	}

	/**
	 * Per axis this is accelerometer − gravity. For example, 9.9 − 9.8 = 0.1 m/s².
	 */
	private float[] extractUserAcceleration(float[] lastGravityReading, float[] lastAccelerometerReading)
	{
		// Without both gravity and accelerometer readings user acceleration can not be determined
		if(lastGravityReading == null || lastAccelerometerReading == null)
		{
			return null;
		}

		float[] userAcceleration = new float[3];

		for(int i = 0; i < 3; i++)
		{
			float totalAcceleration = lastAccelerometerReading[i];
			userAcceleration[i] = totalAcceleration - lastGravityReading[i];
		}

		return userAcceleration;
	}

	private float[] determineQuaternions(float[] rotationVector)
	{
		if(rotationVector == null)
		{
			return null;
		}

		float[] quaternions = new float[4];
		// Android writes the quaternion in the order w, x, y, z.
		SensorManager.getQuaternionFromVector(quaternions, rotationVector);

		return quaternions;
	}

	private float[] toGravities(float[] metersPerSecondSquared)
	{
		// Nothing to convert without a reading
		if(metersPerSecondSquared == null)
		{
			return null;
		}

		float[] gravityReadingInG = new float[3];

		for(int i = 0; i < 3; i++)
		{
			// Example: 19.6133 m/s² / 9.80665 = 2.0 g.
			gravityReadingInG[i] = metersPerSecondSquared[i] / SensorManager.GRAVITY_EARTH;
		}

		return gravityReadingInG;
	}

	/**
	 * Returns null unless gravity, magnetic field and matrix are all present, even though only the
	 * matrix feeds getOrientation.
	 */
	private float[] readOrientation(float[] rotationMatrix, float[] gravityReading, float[] magneticSensorReading)
	{
		if(gravityReading == null || magneticSensorReading == null || rotationMatrix == null)
		{
			return null;
		}

		float[] angles = new float[3];
		SensorManager.getOrientation(rotationMatrix, angles);

		return angles;
	}

	private float[] getRotationMatrix(float[] gravityReading, float[] magneticSensorReading)
	{
		if(gravityReading == null || magneticSensorReading == null)
		{
			return null;
		}

		float[] rotationMatrix = new float[9];

		// SensorManager.getRotationMatrix returns false when the inputs cannot give an
		// orientation, such as in free fall; that case yields null.
		if(SensorManager.getRotationMatrix(rotationMatrix, null, gravityReading, magneticSensorReading))
		{
			return rotationMatrix;
		}

		return null;
	}

	private float[] getRotationMatrix(float[] rotationVector)
	{
		if(rotationVector == null)
		{
			return null;
		}

		float[] rotationMatrix = new float[9];
		// Nine elements hold a 3×3 matrix.
		SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);

		return rotationMatrix;
	}

	/**
	 * True only if some element is strictly positive; null, all-zero and all-negative arrays give
	 * false, while an identity matrix gives true.
	 */
	private boolean hasAnyValue(float[] matrix)
	{
		if(matrix == null)
		{
			return false;
		}

		for(float matrixValue : matrix)
		{
			if(matrixValue > 0)
			{
				return true;
			}
		}

		return false;
	}
}
