/*
 * Turns Android battery broadcasts into battery level and charging-state samples, queues them on
 * the recording data handler, and passes each level reading to the registered listeners. start
 * tells the listeners that reading has begun, then creates and registers a receiver for
 * ACTION_BATTERY_CHANGED. stop tells them it has ended, unregisters that receiver and clears it.
 * The listener list is shared by start, stop and the receiver callback, so listeners added before
 * start are the only ones that get the started callback.
 */
package io.telematics.lib.recording;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.entity.BatteryLevelSample;
import io.telematics.lib.entity.BatteryStateSample;

import java.util.ArrayList;
import java.util.List;

class DefaultTelematicsBatteryRecorder implements TelematicsBatteryRecorder
{
	private static final String TAG = "DefaultBatteryRecorder";
	
	private TelematicsLogger logger;
	
	private Context context;
	
	private TelematicsRecordingDataHandler recordingDataHandler;
	
	/**
	 * Null until start and again after stop; each start replaces it, so stop only unregisters the
	 * most recent receiver.
	 */
	private BroadcastReceiver batteryBroadcastReceiver;
	
	/**
	 * Created empty in the constructor and never replaced; null entries are allowed because every
	 * loop over it skips them.
	 */
	private List<TelematicsBatteryLevelListener> batteryLevelListeners;
	
	private DefaultTelematicsBatteryRecorder(Context context, TelematicsLogger logger, TelematicsRecordingDataHandler recordingDataHandler)
	{
		this.logger = logger;
		logger.logInfo(TAG, "Created");
		
		this.context = context;
		this.recordingDataHandler = recordingDataHandler;
		
		batteryLevelListeners = new ArrayList<>();
	}

	/**
	 * Builds a new instance on every call rather than returning a shared one.
	 */
	static DefaultTelematicsBatteryRecorder getInstance(Context context, TelematicsLogger logger, TelematicsRecordingDataHandler recordingDataHandler)
	{
		return new DefaultTelematicsBatteryRecorder(context, logger, recordingDataHandler);
	}

	@Override
	public void start()
	{
		logger.logInfo(TAG, "started");
		if(batteryLevelListeners != null && !batteryLevelListeners.isEmpty())
		{
			for(TelematicsBatteryLevelListener listener : batteryLevelListeners)
			{
				if(listener != null)
				{
					listener.onBatteryLevelReadingStarted();
				}
			}
		}

		// The callback reads the outer fields, so listener changes made after start still apply to
		// later readings.
		this.batteryBroadcastReceiver = new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent batteryStatus)
			{
				// With no data handler nothing is queued and listeners are not told of the
				// reading.
				if(recordingDataHandler != null)
				{
					// Missing extras read as 0; a broadcast with level 45 and scale 100 gives
					// BatteryLevelSample.receivedNow(45, 100).
					BatteryLevelSample levelSample = BatteryLevelSample.receivedNow(batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0), batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 0));
					BatteryStateSample stateSample = BatteryStateSample.receivedNow(batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, 0));

					// Each queue call has its own try, so a failure on the level sample still lets
					// the state sample be queued and the listeners be notified.
					try
					{
						recordingDataHandler.queueSamplePost(levelSample);
					}
					catch(Exception ex)
					{
						logger.logError(TAG, "Could not record battery level sample due to error: " + ex.getMessage());
					}

					try
					{
						recordingDataHandler.queueSamplePost(stateSample);
					}
					catch(Exception ex)
					{
						logger.logError(TAG, "Could not record battery level state due to error: " + ex.getMessage());
					}

					if(batteryLevelListeners != null && !batteryLevelListeners.isEmpty())
					{
						for(TelematicsBatteryLevelListener listener : batteryLevelListeners)
						{
							if(listener != null)
							{
								listener.onBatteryLevelRead(levelSample.getLevel());
							}
						}
					}
				}
			}
		};

		// ACTION_BATTERY_CHANGED is a sticky broadcast, so Android hands the current battery
		// intent to the receiver right after registration and the first sample does not wait for a
		// change.
		context.registerReceiver(batteryBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
	
	public void registerListener(TelematicsBatteryLevelListener listener)
	{
		batteryLevelListeners.add(listener);
	}
	
	public void removeListener(TelematicsBatteryLevelListener listener)
	{
		batteryLevelListeners.remove(listener);
	}

	@Override
	public void stop()
	{
		logger.logInfo(TAG, "stopped");
		if(batteryLevelListeners != null && !batteryLevelListeners.isEmpty())
		{
			for(TelematicsBatteryLevelListener listener : batteryLevelListeners)
			{
				if(listener != null)
				{
					listener.onBatteryLevelReadingStopped();
				}
			}
		}

		// Unregistering a receiver that is not registered throws, for example when stop runs
		// without a matching start; the error is only logged so stop still finishes.
		try
		{
			this.context.unregisterReceiver(batteryBroadcastReceiver);
		}
		catch(Exception e)
		{
			logger.logError(
				TAG,
				"There was an error while unregistering battery level receiver: " + e.getMessage());
		}

		this.batteryBroadcastReceiver = null;
	}

}
