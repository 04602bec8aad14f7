/*
 * Starts and stops battery recording and adds or removes battery level listeners.
 */
package io.telematics.lib.recording;

interface TelematicsBatteryRecorder 
{
	void start();
	
	void registerListener(TelematicsBatteryLevelListener listener);
	
	void removeListener(TelematicsBatteryLevelListener listener);
	
	void stop();
}
