/*
 * Holds one lazily created logger, log file manager, archiver and uploader for the process, and
 * returns the same object on every later call. Arguments count only on the call that builds each
 * object. A later call with another directory, prefix or proxy still gets the first instance. The
 * archiver and uploader built here share the factory's file manager. The setters swap instances
 * in, but an archiver or uploader already built keeps the manager it was given.
 */
package io.telematics.lib.diagnostics;

import android.content.Context;

import io.telematics.lib.synchronisation.TelematicsCloudProxy;

import org.jetbrains.annotations.NotNull;

/**
 * Provides loggers
 ({@link TelematicsLogger}),{@link LogUploader},{@link LogArchiver},{@link LogFileManager} instances.
 */
@SuppressWarnings("WeakerAccess")
public class DefaultTelematicsLoggerFactory {
    private static DefaultTelematicsLoggerFactory instance;
    private LogFileManager mLogFileManager;
    private LogArchiver mLogArchiver;
    private LogUploader mLogUploader;
    private static TelematicsLogger loggerInstance;

    private DefaultTelematicsLoggerFactory() { /* cannot be instantiated directly, use getInstance() */ }

    public static DefaultTelematicsLoggerFactory getInstance() {
        if (instance == null)
            instance = new DefaultTelematicsLoggerFactory();
        return instance;
    }

    public TelematicsLogger getLogger(@NotNull Context context) {
        if (loggerInstance == null) {
            // Writes under <files dir>/logs, the "logs" subfolder that DefaultLogFileManager reads
            // raw logs from when given the files directory.
            loggerInstance = TimberTelematicsLogger.getInstance(context.getFilesDir() + "/logs");
        }
        return loggerInstance;
    }


    public LogFileManager getLogFileManager(@NotNull Context context, @NotNull String logDirectoryPath) {
        if (mLogFileManager == null) {
            mLogFileManager = new DefaultLogFileManager(getLogger(context), logDirectoryPath);
        }
        return mLogFileManager;
    }

    public void setLogFileManager(LogFileManager fileManager) {
        mLogFileManager = fileManager;
    }

    public LogArchiver getLogArchiver(@NotNull Context context, @NotNull String logDirectoryPath, @NotNull String logFileArchivePrefix) {
        if (mLogArchiver == null) {
            // Building the archiver also builds the file manager if none exists yet, which fixes
            // that manager's directory.
            mLogArchiver = new DefaultLogArchiver(context, getLogger(context), getLogFileManager(context, logDirectoryPath), logFileArchivePrefix);
        }
        return mLogArchiver;
    }

    public void setLogArchiver(LogArchiver archiver) {
        mLogArchiver = archiver;
    }

    public LogUploader getLogUploader(@NotNull Context context, @NotNull String logDirectoryPath, @NotNull TelematicsCloudProxy telematicsCloudProxy) {
        if (mLogUploader == null) {
            mLogUploader = new DefaultLogUploader(getLogger(context), getLogFileManager(context, logDirectoryPath), telematicsCloudProxy);
        }

        return mLogUploader;
    }

    public void setLogUploader(LogUploader uploader) {
        mLogUploader = uploader;
    }

}
