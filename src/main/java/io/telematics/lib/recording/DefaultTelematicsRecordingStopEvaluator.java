/*
 * Decides when a recording should end and reports it, using its own HandlerThread for timers.
 * Three triggers exist: no location sample within 30 seconds of noteRecordingStart, the maximum
 * recording length running out when it is positive, and slow samples with no sample at or above
 * 3.333 m/s within recordingStopLatency. The first two are delayed messages handled by
 * evaluateRecordingStop, which posts STOP_RECORDING with the start id to recordingHandler and
 * tells the listener. The speed trigger sleeps on a separate thread and only tells the listener.
 * start must run before noteRecordingStart or noteRecordingStopped, because both use the handler
 * it creates.
 */
package io.telematics.lib.recording;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.entity.LocationSample;

class DefaultTelematicsRecordingStopEvaluator extends HandlerThread implements TelematicsRecordingStopEvaluator
{
	/**
	 * 3.333 m/s is about 12 km/h (3.333 × 3.6 ≈ 12.0).
	 */
	private static final double MINIMUM_SPEED_IN_METERS_PER_SECOND = 3.333d;
	/**
	 * 30 × 1000 = 30,000 ms.
	 */
	private static final int MINIMUM_MILLISECONDS_TO_RECEIVE_FIRST_SAMPLE = 30 * 1000;
	/**
	 * Message codes for the evaluation handler; removePendingMessages clears both of them.
	 */
	private static final int TIME_UP = -13;
	private static final int WAITING_FOR_FIRST_SAMPLE_CODE = -12;
	private static final String STOP_REASON_NO_SAMPLE_ABOVE_SPEED_IN_REQUIRED_TIME = "No sample recorded with speed above 3.333 m/s in the last minute";
	private static final String STOP_REASON_NO_SAMPLE_IN_TIME = "No sample recorded within minimum time";
	private static final String STOP_REASON_MAXIMUM_RECORDING_TIME_EXCEEDED = "The maximum time specified for recording has been exceeded.";
	private static final String TAG = "RecordingStopEvaluator";

	private TelematicsLogger logger;
	
	private int recordingStopLatency;
	private int maximumRecordingLength;
	/**
	 * Set by any location sample and by cancelRecordingStop; the first-sample timer stops the
	 * recording only if this is still false when the timer fires.
	 */
	private boolean hasOneSampleBeenReceived;
	/**
	 * Once true, sendStopMessage returns at once; nothing in this class sets it back to false.
	 */
	private boolean stopHasBeenSent;
	/**
	 * Written by the caller's thread and read by stopThread after it wakes, to decide whether the
	 * slow-speed stop still applies.
	 */
	private boolean isWaitingForSampleAboveSpeedThreshold;
	/**
	 * Non-null while a slow-speed countdown is running, so further slow samples do not start a
	 * second one.
	 */
	private Thread stopThread;
	/**
	 * Passed back as arg1 of the stop message and in listener.onStop, so the receiver can tell
	 * which recording the stop is for.
	 */
	private int startId;

	private Handler recordingEvaluationHandler;
	private Handler recordingHandler;
	private TelematicsRecordingStopEvaluatorListener listener;

	DefaultTelematicsRecordingStopEvaluator(int recordingStopLatency, Handler recordingHandler, int maximumRecordingLength, TelematicsLogger logger)
	{
		super(TAG);
		
		this.logger = logger;
		this.recordingHandler = recordingHandler;
		this.recordingStopLatency = recordingStopLatency;
		this.maximumRecordingLength = maximumRecordingLength;
		
		logger.logInfo(TAG, "Created");
	}

	@Override
	public void start()
	{
		super.start();
		// getLooper() waits for the prepared looper, so recordingEvaluationHandler exists once
		// start() returns, before noteRecordingStart or noteRecordingStopped is called.
		this.recordingEvaluationHandler = new Handler(getLooper()) {
			@Override
			public void handleMessage(Message message)
			{
				evaluateRecordingStop(message);
			}
		};
	}

	/**
	 * Runs on this HandlerThread. If a sample arrives at 10 s, the first-sample message that fires
	 * at 30 s finds the flag true and does nothing.
	 */
	private void evaluateRecordingStop(Message message)
	{
		logger.logInfo(TAG, "Evaluating Recording Stop");
		int messageType = message.what;

		if(messageType == WAITING_FOR_FIRST_SAMPLE_CODE && !hasOneSampleBeenReceived)
		{
			logger.logInfo(TAG, "Sending message No Sample Received in time");
			sendStopMessage(STOP_REASON_NO_SAMPLE_IN_TIME);
		}
		else if(messageType == TIME_UP)
		{
			logger.logInfo(TAG, "Sending message Recording Timeout.");
			sendStopMessage(STOP_REASON_MAXIMUM_RECORDING_TIME_EXCEEDED);
		}
	}

	/**
	 * Pending timers are removed before anything is sent, so the other timer cannot fire a second
	 * stop later. When recordingHandler is null the method returns before the listener is told and
	 * before stopHasBeenSent is set.
	 */
	private void sendStopMessage(String reason)
	{
		if (stopHasBeenSent) {
			return;
		}

		removePendingMessages();
		
		if (recordingHandler == null) {
			logger.logInfo(TAG, "Recording Handler is null so not sending stop message.");
			return;
		}

		logger.logInfo(TAG, "Sending stop message.");

		Message stopMessage = recordingHandler.obtainMessage();
		stopMessage.what = TelematicsRecordingServiceHandler.STOP_RECORDING;
		// Carries startId so the recording service handler can match the stop to its recording.
		stopMessage.arg1 = startId;
		Bundle bundle = new Bundle();
		bundle.putString("io.telematics.lib.recording.RECORDING_STOP_EXTRA", reason);
		stopMessage.setData(bundle);
		recordingHandler.sendMessage(stopMessage);

		notifyListenerOfStop(reason);

		stopHasBeenSent = true;
	}

	private void removePendingMessages()
	{
		recordingEvaluationHandler.removeMessages(TIME_UP);
		recordingEvaluationHandler.removeMessages(WAITING_FOR_FIRST_SAMPLE_CODE);
		recordingEvaluationHandler.removeMessages(-1);
	}

	/**
	 * Example: with maximumRecordingLength 3,600,000 the TIME_UP message fires after one hour;
	 * with 0 or less only the 30-second first-sample timer is set.
	 */
	public void noteRecordingStart(TelematicsRecordingStopEvaluatorListener listener, int startId)
	{
		logger.logInfo(TAG, "Notified of recording start");
		this.listener = listener;
		this.startId = startId;
		
		Message firstSampleTimerMessage = recordingEvaluationHandler.obtainMessage();
		firstSampleTimerMessage.what = WAITING_FOR_FIRST_SAMPLE_CODE;

		logger.logInfo(TAG, "Starting to wait for 1st sample");
		recordingEvaluationHandler.sendMessageDelayed(firstSampleTimerMessage, MINIMUM_MILLISECONDS_TO_RECEIVE_FIRST_SAMPLE);

		if(this.maximumRecordingLength > 0)
		{
			logger.logInfo(TAG, "This recording will timeout in " + maximumRecordingLength + " milliseconds");
			Message timeoutMessage = recordingEvaluationHandler.obtainMessage();
			timeoutMessage.what = TIME_UP;

			recordingEvaluationHandler.sendMessageDelayed(timeoutMessage, this.maximumRecordingLength);
		}
	}

	/**
	 * cancelRecordingStop also sets hasOneSampleBeenReceived, so a first-sample message that is
	 * already being handled cannot stop the recording.
	 */
	public void noteRecordingStopped()
	{
		logger.logInfo(TAG, "Notified of recording stop");
		removePendingMessages();
		cancelRecordingStop();
	}

	/**
	 * Called for each location sample. At 2.0 m/s a countdown starts if none is running; at 5.0
	 * m/s any countdown is cancelled. A NaN speed fails both comparisons, so it only marks a
	 * sample as received.
	 */
	public void evaluateIfRecordingShouldStop(LocationSample locationSample)
	{
		logger.logDebug(TAG, "Evaluating if recording should stop");
		hasOneSampleBeenReceived = true;

		double sampleSpeed = locationSample.getSpeed();

		if(sampleSpeed < MINIMUM_SPEED_IN_METERS_PER_SECOND)
		{
			logger.logDebug(TAG, "Speed low will stop if no sample exceeds the minimum speed within 5 minutes");
			toggleScheduleRecordingStop(true);
		}
		else if(sampleSpeed >= MINIMUM_SPEED_IN_METERS_PER_SECOND)
		{
			logger.logDebug(TAG, "Speed high enough no need to expect recording stop.");
			toggleScheduleRecordingStop(false);
		}
	}

	private void notifyListenerOfStop(String stopReason)
	{
		if (listener != null)
		{
			logger.logInfo(TAG, "Notifying listeners that recording should stop");
			listener.onStop(startId, stopReason);
		}
	}

	/**
	 * Because a running countdown is never restarted, the delay counts from the first slow sample
	 * in a run, not the latest one.
	 */
	private void toggleScheduleRecordingStop(boolean scheduleStop)
	{
		if(scheduleStop)
		{
			isWaitingForSampleAboveSpeedThreshold = true;

			if(stopThread == null)
			{
				scheduleJourneyMonitoringStop(recordingStopLatency);
			}
		}
		else
		{
			isWaitingForSampleAboveSpeedThreshold = false;
			cancelRecordingStop();
		}
	}

	/**
	 * The flag is cleared before the interrupt, so the woken thread finds it false and exits
	 * without notifying.
	 */
	private void cancelRecordingStop()
	{
		logger.logDebug(TAG, "Cancelling recording stop");
		isWaitingForSampleAboveSpeedThreshold = false;
		hasOneSampleBeenReceived = true;

		if(stopThread != null)
		{
			stopThread.interrupt();
		}

		stopThread = null;
	}

	/**
	 * The delay runs on a plain thread, not the handler. This path calls notifyListenerOfStop directly,
	 * so it does not post to recordingHandler or set stopHasBeenSent.
	 */
	private void scheduleJourneyMonitoringStop(final long stopDelayInMilliseconds)
	{
		logger.logInfo(TAG, "Scheduling journey recording stop");
		stopThread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					Thread.sleep(stopDelayInMilliseconds);
				}
				catch(InterruptedException ex)
				{
				}

				if(isWaitingForSampleAboveSpeedThreshold)
				{
					notifyListenerOfStop(STOP_REASON_NO_SAMPLE_ABOVE_SPEED_IN_REQUIRED_TIME);
				}
			}
		});

		stopThread.start();
	}
}
