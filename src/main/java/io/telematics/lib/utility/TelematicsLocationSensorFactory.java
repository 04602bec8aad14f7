/*
 * Lazily created singleton that picks the location sensor for each use. Journey recording gets
 * GPSTelematicsLocationSensor.getInstance. Journey-end monitoring gets a sensor from
 * forASpecificDisplacementAndCadence with the arguments 1000f and 30 * 1000 = 30,000.
 */
package io.telematics.lib.utility;

import android.content.Context;

public class TelematicsLocationSensorFactory {

     private static TelematicsLocationSensorFactory instance;

     private TelematicsLocationSensorFactory() {}

     public static TelematicsLocationSensorFactory getInstance() {
         if(TelematicsLocationSensorFactory.instance == null) {
             TelematicsLocationSensorFactory.instance = new TelematicsLocationSensorFactory();
         }
         return TelematicsLocationSensorFactory.instance;
     }

     public TelematicsLocationSensor getLocationSensorForJourneyRecording(Context context) {
         return GPSTelematicsLocationSensor.getInstance(context);
     }

     public TelematicsLocationSensor getLocationSensorForJourneyEndMonitoring(Context context) {
         return GPSTelematicsLocationSensor.forASpecificDisplacementAndCadence(context,1000f, 30 * 1000);
     }
}
