package io.telematics.lib.diagnostics;

import timber.log.Timber;

/**
 * {@link TelematicsLogger} backed by Timber. Every message goes to the {@link FileLoggingTree},
 * which writes it to the rolling log files in the given directory.
 */
public final class TimberTelematicsLogger implements TelematicsLogger {

    private static TimberTelematicsLogger instance;

    private TimberTelematicsLogger(String logDirectoryPath) {
        // FileLoggingTree is a single instance; it is planted only if it is not in the forest yet,
        // so each message is written to the file once.
        FileLoggingTree fileLoggingTree = FileLoggingTree.getInstance(logDirectoryPath);
        if (!Timber.forest().contains(fileLoggingTree)) {
            Timber.plant(fileLoggingTree);
        }
    }

    /**
     * Only the first call uses logDirectoryPath; later calls return the same logger.
     */
    public static TimberTelematicsLogger getInstance(String logDirectoryPath) {
        if (instance == null) {
            instance = new TimberTelematicsLogger(logDirectoryPath);
        }
        return instance;
    }

    /**
     * Error is logged as an error, Warning as a warning and Information as info.
     */
    @Override
    public void log(String tag, TelematicsAppEventType type, String message, Object... args) {
        switch (type) {
            case Error:
                logError(tag, message, args);
                break;
            case Warning:
                logWarn(tag, message, args);
                break;
            case Information:
                logInfo(tag, message, args);
                break;
        }
    }

    @Override
    public void logError(String tag, String message, Object... args) {
        Timber.tag(tag).e(message, args);
    }

    @Override
    public void logError(String tag, Throwable throwable) {
        Timber.tag(tag).e(throwable);
    }

    @Override
    public void logError(String tag, Throwable throwable, String message, Object... args) {
        Timber.tag(tag).e(throwable, message, args);
    }

    @Override
    public void logWarn(String tag, String message, Object... args) {
        Timber.tag(tag).w(message, args);
    }

    @Override
    public void logWarn(String tag, Throwable throwable) {
        Timber.tag(tag).w(throwable);
    }

    @Override
    public void logWarn(String tag, Throwable throwable, String message, Object... args) {
        Timber.tag(tag).w(throwable, message, args);
    }

    @Override
    public void logInfo(String tag, String message, Object... args) {
        Timber.tag(tag).i(message, args);
    }

    @Override
    public void logInfo(String tag, Throwable throwable) {
        Timber.tag(tag).i(throwable);
    }

    @Override
    public void logInfo(String tag, Throwable throwable, String message, Object... args) {
        Timber.tag(tag).i(throwable, message, args);
    }

    @Override
    public void logDebug(String tag, String message, Object... args) {
        Timber.tag(tag).d(message, args);
    }

    @Override
    public void logDebug(String tag, Throwable throwable) {
        Timber.tag(tag).d(throwable);
    }

    @Override
    public void logDebug(String tag, Throwable throwable, String message, Object... args) {
        Timber.tag(tag).d(throwable, message, args);
    }
}
