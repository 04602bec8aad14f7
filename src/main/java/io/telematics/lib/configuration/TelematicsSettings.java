/*
 * Registers every setting the client accepts, keyed by its JSON name, with its type, default, any
 * boundaries and the TelematicsConfiguration field it maps onto. The static block fills
 * AVAILABLE_USER_SETTINGS once when the class loads, and each add helper builds the setting
 * through TelematicsSetting's builder. TelematicsSettingReader iterates this map and stores parsed
 * values into these same instances.
 */
package io.telematics.lib.configuration;

import java.util.HashMap;
import java.util.Map;

final class TelematicsSettings {
    /**
     * These defaults are also what the reader writes onto configuration fields when a key is
     * absent. 86400 equals 24 * 60 * 60 seconds, and 7200 is two hours.
     */
    final static int DEFAULT_DETECTED_ACTIVITY_MINIMUM_CONFIDENCE = 51;
    final static String DEFAULT_LOG_UPLOAD_BUCKET = "example-telematics-client-logs";
    final static int DEFAULT_LOG_ARCHIVE_INTERVAL_SECONDS = 86400;
    final static int DEFAULT_CONFIGURATION_REFRESH_RATE_SECONDS = 86400;
    final static int DEFAULT_HEARTBEAT_LOG_RATE_SECONDS = 86400;
    final static int DEFAULT_MAXIMUM_RECORDING_TIME_SECONDS = 7200;
    final static boolean DEFAULT_STOP_DETECTED_ACTIVITY_ON_RECORDING = false;
    final static boolean DEFAULT_METRICS_COMPRESSED = true;
    /**
     * A HashMap, so iteration over the settings follows no fixed order; the static, non-final
     * field is shared by every reader call.
     */
    static Map<String, TelematicsSetting> AVAILABLE_USER_SETTINGS = new HashMap<>();

    static {
        // The second argument must match a field declared on the configuration class exactly, or
        // the reader's reflective lookup fails. Settings below given an empty string are parsed
        // but never copied to the configuration.
        addSettingWithLowerBound("configuration_period_in_seconds", "configurationRefreshRateInSeconds",
                false, Integer.class, DEFAULT_CONFIGURATION_REFRESH_RATE_SECONDS, 0);
        addSetting("high_power_disabled", "", false, Boolean.class, false);
        addSetting("high_power_period_in_seconds", "", false, Integer.class,
               3600);
        // Float defaults need the f suffix: with T bound to Float, a plain 0.25 would be a Double
        // and fail to compile.
        addSetting("high_power_min_battery_level", "",false, Float.class, 0.25f);
        addSetting("driving_speed_in_mps", "", false, Integer.class,
               10);
        addSetting("enable_crash_detection", "", false, Boolean.class, false);
        addSetting("crash_detection_force_threshold", "", false, Float.class, 0.8f);
        addSetting("crash_detection_distance_threshold", "", false, Integer.class, 50);
        addSetting("crash_detection_window_size", "", false, Integer.class, 5);
        addSetting("crash_detection_motion_sample_interval", "", false, Float.class, 0.2f);
        addSetting("remote_log_enabled", "", false, Boolean.class, true);
        addSetting("motion_sample_interval", "", false, Float.class, 1.2f);
        addSetting("stop_detected_activity_on_recording", "isDetectedActivityTriggerDeactivatedOnRecordStart"
                , false, Boolean.class, DEFAULT_STOP_DETECTED_ACTIVITY_ON_RECORDING);
        addSettingWithBounds("max_recording_time", "maximumRecordingSeconds",
                false, Integer.class, DEFAULT_MAXIMUM_RECORDING_TIME_SECONDS, 24*60 * 60, 0);
        addSetting("log_archive_interval_seconds", "logArchiveInterval", false, Integer.class,
                DEFAULT_LOG_ARCHIVE_INTERVAL_SECONDS);
        addSetting("log_upload_bucket", "logUploadBucket", false, String.class, DEFAULT_LOG_UPLOAD_BUCKET);
        addSetting("detected_activity_minimum_confidence", "detectedActivityMinimumConfidence", false, Integer.class
       , DEFAULT_DETECTED_ACTIVITY_MINIMUM_CONFIDENCE);
        addSetting("compress_metrics", "compressMetrics", false, Boolean.class, DEFAULT_METRICS_COMPRESSED);
    }

    /**
     * The generic T ties the default to the declared class at compile time, e.g. Integer.class
     * with 3600. The setting is created unbounded, with its current value equal to the default.
     */
    private static <T> void addSetting(String settingName, String configurationPropertyName, boolean isRequired,
                                       Class<T> settingClass, T defaultValue) {
        AVAILABLE_USER_SETTINGS.put(settingName,
                new TelematicsSetting.TelematicsSettingBuilder<T>(settingName, isRequired,
                        settingClass, defaultValue, configurationPropertyName).build());
    }

    /**
     * Sets only the lower boundary, with a true flag marking it as set; the upper keeps the
     * builder's unset boundary.
     */
    private static <T> void addSettingWithLowerBound(String settingName, String configurationPropertyName, boolean isRequired,
                                       Class<T> settingClass, T defaultValue, T lowerBoundValue) {
        AVAILABLE_USER_SETTINGS.put(settingName,
                new TelematicsSetting.TelematicsSettingBuilder<T>(settingName, isRequired,
                        settingClass, defaultValue, configurationPropertyName)
                        .setLowerBoundValue(new SettingValueBoundary<T>(true, lowerBoundValue))
                        .build());
    }

    /**
     * The upper bound comes before the lower bound. Both are T, so swapping them at a call site
     * still compiles.
     */
    private static <T> void addSettingWithBounds(String settingName, String configurationPropertyName, boolean isRequired,
                                                 Class<T> settingClass, T defaultValue, T upperBoundValue, T lowerBoundValue) {
        AVAILABLE_USER_SETTINGS.put(settingName,
                new TelematicsSetting.TelematicsSettingBuilder<T>(settingName, isRequired,
                        settingClass, defaultValue, configurationPropertyName)
                        .setUpperBoundValue(new SettingValueBoundary<T>(true, upperBoundValue))
                        .setLowerBoundValue(new SettingValueBoundary<T>(true, lowerBoundValue))
                        .build());
    }
}
