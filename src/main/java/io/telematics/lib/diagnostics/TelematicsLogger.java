/*
 * Declares the logging calls the library uses. Error, warn, info and debug each take a message
 * with arguments, a throwable alone, or both, and log takes an event type. Callers in this package
 * pass printf-style "%s" patterns with matching arguments.
 */
package io.telematics.lib.diagnostics;

/**
 * Defines functionality of the telematics Logger.
 */
public interface TelematicsLogger {

    void log(String tag, TelematicsAppEventType type, String message, Object... args);

    void logError(String tag, String message, Object... args);

    void logError(String tag, Throwable throwable);

    void logError(String tag, Throwable throwable, String message, Object... args);

    void logWarn(String tag, String message, Object... args);

    void logWarn(String tag, Throwable throwable);

    void logWarn(String tag, Throwable throwable, String message, Object... args);

    void logInfo(String tag, String message, Object... args);

    void logInfo(String tag, Throwable throwable);

    void logInfo(String tag, Throwable throwable, String message, Object... args);

    void logDebug(String tag, String message, Object... args);

    void logDebug(String tag, Throwable throwable);

    void logDebug(String tag, Throwable throwable, String message, Object... args);
}
