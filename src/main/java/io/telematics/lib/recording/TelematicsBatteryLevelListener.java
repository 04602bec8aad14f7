/*
 * Callbacks for when battery reading starts, for each reading, and for when it stops.
 */
package io.telematics.lib.recording;

interface TelematicsBatteryLevelListener 
{
	void onBatteryLevelReadingStarted();
	
	void onBatteryLevelRead(float batteryLevelAsAPercentage);
	
	void onBatteryLevelReadingStopped();
}
