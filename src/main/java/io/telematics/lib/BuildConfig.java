package io.telematics.lib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.5.0";
  public static final int BATTERY_OPTIMISATION_REQUEST_CODE = 1;
  public static final String BATTERY_OPTIMISATION_IN_EFFECT_MESSAGE = "This application is being restricted to optimise its use of the battery.";
  public static final String DEFAULT_NOTIFICATION_TITLE = "Telematics";
  public static final String DEFAULT_RECORDING_NOTIFICATION_CHANNEL = "io.telematics.JourneyRecording";
  public static final String DEFAULT_RECORDING_NOTIFICATION_TICKER_TEXT = "Recording a journey.";
  public static final String DEFAULT_RECORDING_NOTIFICATION_CONTENT_TEXT = "Monitoring for potential trip.";
  public static final boolean DEFAULT_RECORDING_NOTIFICATION_IS_HIGH_PRIORITY = false;
  public static final int DEFAULT_RECORDING_NOTIFICATION_ID = 2;
  public static final String DEFAULT_DVP_NOTIFICATION_TITLE = "Example Insurer";
  public static final String DEFAULT_DVP_RECORDING_NOTIFICATION_CHANNEL = "io.telematics.JourneyRecording";
  public static final String DEFAULT_DVP_RECORDING_NOTIFICATION_TICKER_TEXT = "Recording a journey.";
  public static final String DEFAULT_DVP_RECORDING_NOTIFICATION_CONTENT_TEXT = "Are you a passenger on this trip?";
  public static final boolean DEFAULT_DVP_RECORDING_NOTIFICATION_IS_HIGH_PRIORITY = false;
  public static final int DEFAULT_DVP_RECORDING_NOTIFICATION_ID = 3;
  public static final long MINIMUM_PLAY_SERVICES_BUILD = 11420000L;
  public static final boolean CURL_LOGGING = false;
  /**
   * Common Constants
   */
  public static final String LIBRARY_PACKAGE_NAME = "io.telematics.lib";
  public static final String TELEMATICS_EVENT_MESSAGE_EXTRA = "io.telematics.action.TELEMATICS_EVENT_MESSAGE_EXTRA";
  public static final String TELEMATICS_BATTERY_OPTIMISATION_NOTIFICATION_ACTION = "io.telematics.action.TELEMATICS_BATTERY_OPTIMISATION_NOTIFICATION_ACTION";
  public static final int RECORDING_STOP_LATENCY = 300000;
  public static final int TEST_RECORDING_STOP_LATENCY = 10000;
  public static final int RECORDING_STOP_EVALUATION_TIMEOUT_MILLISECONDS = 1000 * 60 * 2;
  public static final int RECORDING_STOP_EVALUATION_FIRST_LOCATION_TIMEOUT_MILLISECONDS = 1000 * 30;
  public static final String RECORDING_STOP_REASON_MAXIMUM_RECORDING_TIME_EXCEEDED = "The maximum time specified for recording has been exceeded.";
  public static final String RECORDING_STOP_REASON_NO_SAMPLE_IN_TIME = "No sample recorded within minimum time";
  public static final String RECORDING_STOP_REASON_NO_SAMPLE_ABOVE_SPEED_THRESHOLD_IN_TIME = "No sample recorded with speed above " + BuildConfig.RECORDING_MINIMUM_SPEED_IN_METERS_PER_SECOND + " m/s in the last minute";
  public static final String RECORDING_CONTINUATION_AFTER_REBOOT_REASON = "Resuming recording interrupted by reboot.";
  public static final String TELEMATICS_DB_NAME = "telematics";
  public static final String TELEMATICS_RECORDING_STOP_TIMER_NAME = "telematics_recording_stop_timer";
  /**
   * Geofences
   */
  public static final String GEOFENCE_REQUEST_NAME = "TELEMATICS_GEOFENCE_REQUEST";
  public static final float GEOFENCE_RADIUS = 100.0f; // meters
  public static final int GEOFENCE_SET_LOCATION_TIMEOUT_IN_MILLISECONDS = 40000;
  public static final float GEOFENCE_SET_MINIMUM_LOCATION_ACCURACY = 100.0f; // meters
  public static final int GEOFENCE_SET_MINIMUM_LOCATION_AGE_IN_MINUES = 5;
  public static final float GEOFENCE_TRAVERSAL_MINIMUM_LOCATION_ACCURACY = 50.0f; // meters
  public static final int GEOFENCE_TRAVERSAL_MINIMUM_AGE_IN_MINUTES = 5;
  public static final int GEOFENCE_RESPONSIVENESS_IN_MILLISECONDS = 1000 * 60 * 5;
  /**
   * DetectedActivity
   */
  public static final int RECOGNISED_ACTIVITY_CADENCE_IN_MILLISECONDS = 1000 * 60;
  public static final long RECOGNISED_ACTIVITY_MAXIMUM_MILLISECONDS_FROM_NOW = 60 * 5 * 1000l;
  public static final int RECOGNISED_ACTIVITY_MINIMUM_PERCENT_CONFIDENTCE = 51;
  public static final String TELEMATICS_DETECTED_ACTIVITY_PERMISSION_ACTION = "io.telematics.action.TELEMATICS_DETECTED_ACTIVITY_PERMISSION_ACTION";
  public static final String TELEMATICS_DETECTED_ACTIVITY_PERMISSION_MESSAGE = "The user has not granted permission to use Detected Activity. Telematics can not monitor for journeys.";
  /**
   * Location
   */
  public static final String TELEMATICS_LOCATION_SERVICE_OFF_MESSAGE = "Location services switched off";
  public static final String TELEMATICS_LOCATION_SERVICE_ON_MESSAGE = "Location services switched on";
  public static final String TELEMATICS_LOCATION_SERVICE_PERMISSION_DENIED_MESSAGE = "Permission to Location Services has been denied for this application";
  public static final String TELEMATICS_GPS_OFF_ACTION = "io.telematics.action.TELEMATICS_GPS_OFF_ACTION";
  public static final String TELEMATICS_GPS_OFF_MESSAGE = "Location services may be on but are not in High Accuracy Mode or the GPS is not enabled. No journey data can be recorded until GPS is enabled.";
  public static final String TELEMATICS_LOCATION_SERVICE_NOTIFICATION_ACTION = "io.telematics.action.TELEMATICS_LOCATION_SERVICE_NOTIFICATION_ACTION";
  public static final double RECORDING_MINIMUM_SPEED_IN_METERS_PER_SECOND = 3.333;

  public static final String TELEMATICS_LOG_MAX_SIZE = "1MB"; // 1MB
  public static final String TELEMATICS_LOG_FOLDER_NAME = "logs";
  public static final String TELEMATICS_LOG_DB_NAME = "telematics_log2";
  public static final String TELEMATICS_DEFAULT_LOG_BUCKET = "example-telematics-client-logs";
  public static final int TELEMATICS_LOG_ARCHIVE_BUFFER = 1024;
  public static final String TELEMATICS_LOG_ARCHIVE_SUFFIX = "gz";

  /**
   * Recording Constants
   */
  public static final boolean DEFAULT_METRICS_COMPRESSED = true;

  public static final int RECORDING_NOTIFICATION_ID = 1992;

  public static final boolean DEFAULT_STOP_DETECTED_ACTIVITY_ON_RECORDING = false;
}
