package io.telematics.lib;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * This default implementation of {@link TelematicsBatteryMonitor}. For more information on the use and implementation
 * for this interface see {@link TelematicsBatteryMonitor}.
 */
public class DefaultTelematicsBatteryMonitor implements TelematicsBatteryMonitor {
    private Context context;

    /**
     * Initialises a new instance of the {@link DefaultTelematicsBatteryMonitor} which allows the user/developer
     * to determine the battery level of the device.
     *
     * @param context The application context.
     */
    public DefaultTelematicsBatteryMonitor(Context context) {
        this.context = context;
    }

    /**
     * Generates the current battery level. For more information on the use and implementation for
     * this method see {@link TelematicsBatteryMonitor#getCurrentBatteryLevel()}.
     * @return The current battery level ranging 0-1 (0 to 100%).
     */
    @Override
    public double getCurrentBatteryLevel() {
       return determineBatteryLevel();
    }

    /**
     * Generate the current battery level.
     * @return The current battery level ranging 0-1 (0 to 100%).
     */
    private double determineBatteryLevel(){
        // A null receiver returns the last sticky battery intent without registering anything, and
        // the result may be null.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = 0;
        double scale = 0, batteryLevel = 0;
        if (intent != null) {
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }
        // A null intent or missing extras (-1) leave the result at 0. For example, a level of 45
        // on a scale of 100 gives 0.45.
        if (level >= 0 && scale > 0){
            batteryLevel = level / scale;
        }
        return batteryLevel;
    }
}
