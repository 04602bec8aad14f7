/*
 * Runs one archive pass. It asks the LogFileManager for raw log files and skips the active
 * "-latest.log" file. Each other file is gzipped into the app's private files directory under a
 * renamed ".log.gz" name, and the source is then deleted. While a pass runs, isArchiving makes any
 * further archive() call return at once. DefaultLogFileManager.listLogArchives matches the
 * ".log.gz" ending, so DefaultLogUploader finds these archives when both use the app files
 * directory, as TelematicsLogArchiveWorker arranges.
 */
package io.telematics.lib.diagnostics;

import android.content.Context;

import io.telematics.lib.utility.TelematicsDataCompressor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Compresses rolled log files into app-private storage and deletes each original once compressed,
 * leaving the file the logger is still writing.
 */
public class DefaultLogArchiver implements LogArchiver {
    private static final String TAG = "LogArchiver";
    /**
     * Must match DefaultLogFileManager's LOG_ARCHIVE_SUFFIX, which lists archives by their
     * ".log.gz" ending.
     */
    private static final String COMPRESSION_SUFFIX = "gz";

    private final String logFileArchivePrefix;
    private final LogFileManager logFileManager;
    private TelematicsLogger logger;
    private Context context;

    private boolean isArchiving;

    public DefaultLogArchiver(Context context, TelematicsLogger logger, LogFileManager logFileManager, String logFileArchivePrefix) {
        this.logger = logger;
        this.context = context;
        this.logFileManager = logFileManager;
        this.logFileArchivePrefix = logFileArchivePrefix;

    }

    @Override
    public void archive() {
        if (isArchiving) {
            return;
        }
        logger.logDebug(TAG, "Starting to archive logs.");
        isArchiving = true;

        try {
            List<File> logFiles = listLogFilesToArchive();
            if (!logFiles.isEmpty()) {
                logger.logDebug(TAG, "Archiving logs");
                for (File logFile : logFiles) {

                    // Matches the active file FileLoggingTree sets up, telematics-latest.log; it
                    // is left in place because logback keeps appending to it.
                    boolean isLatestLogFile = logFile.getName().endsWith("-latest.log");
                    if (!isLatestLogFile) {
                        // The source is deleted only once its compressed copy is written.
                        if (writeCompressedCopy(logFile)) {
                            delete(logFile);
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // DefaultLogFileManager does not raise this; an unreadable directory comes back as a
            // null listing, which becomes an empty list instead.
            logger.logError(TAG, e, "Error listing logs to archive ");
        }
        logger.logDebug(TAG, "Finished archiving logs.");
        isArchiving = false;
    }

    private List<File> listLogFilesToArchive() throws FileNotFoundException {
        File[] files = logFileManager.listLogFiles();
        List<File> logFiles = new ArrayList<>();
        // the listing is null when the log directory can't be read
        if (files != null) {
            Collections.addAll(logFiles, files);
        }
        return logFiles;
    }

    private boolean writeCompressedCopy(File logFile) {
        if (logFile == null) {
            logger.logWarn(TAG, "Log file passed for compression is null and will be skipped.");
            return false;
        }

        String compressedFileName = makeCompressedFileName(logFile.getName(), COMPRESSION_SUFFIX);
        // Both streams close when the block ends, even on failure. MODE_PRIVATE replaces an
        // existing archive of the same name, so a source whose delete failed is compressed again
        // over its old archive on the next pass.
        try (FileInputStream compressionInput = new FileInputStream(logFile);
             FileOutputStream compressionOutput = context.openFileOutput(compressedFileName, Context.MODE_PRIVATE)) {
            TelematicsDataCompressor.compressToOutputStream(compressionInput, compressionOutput, logFile.length());
        } catch (Exception e) {
            logger.logError(TAG, e, "Error compressing log file. ");
            return false;
        }
        return true;
    }

    private String makeCompressedFileName(String logFileName, String compressionSuffix) {
        // Example: "telematics.<day>.0.log" with prefix "app" becomes "app.<day>.0.log.gz";
        // String.replace changes every occurrence, not only the first.
        return logFileName.replace(FileLoggingTree.LOG_PREFIX, logFileArchivePrefix) + "." + compressionSuffix;
    }

    private void delete(File logFile) {
        if (!logFile.delete()) {
            logger.logWarn(TAG, "Could not delete archived log file " + logFile.getName());
        }
    }
}
