/*
 * Starts and stops recording of device motion sensor data.
 */
package io.telematics.lib.recording;

interface TelematicsMotionRecorder 
{
	void startRecording();
	
	void stopRecording();
}
