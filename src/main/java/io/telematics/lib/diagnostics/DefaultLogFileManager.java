/*
 * Lists files by name ending under one configured directory: raw logs ending ".log" in its "logs"
 * subfolder, and compressed archives ending ".log.gz" in the directory itself. Each listing is the
 * plain File.listFiles result. It is null when the folder is missing or cannot be read, and empty
 * when nothing matches. The declared FileNotFoundException is never raised by this code.
 */
package io.telematics.lib.diagnostics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;

/**
 * Default {@link LogFileManager} implementation.
 */
public final class DefaultLogFileManager implements LogFileManager {
    private static final String LOG_SUB_FOLDER_NAME = "logs";
    private static final String TAG = "Log File Manager";
    private static final String LOG_ARCHIVE_SUFFIX = "gz";

    private final TelematicsLogger logger;

    private final String logDirectoryPath;

    public DefaultLogFileManager(TelematicsLogger logger, String logDirectoryPath) {
        this.logger = logger;
        this.logDirectoryPath = logDirectoryPath;

        logger.logDebug(TAG, "created");
    }

    /**
     * No sorting is applied; entries come back in whatever order the file system gives.
     */
    private File[] listFilesInDirectory(String directoryPath, FilenameFilter fileNameFilter) {
        File directory = new File(directoryPath);
        return directory.listFiles(fileNameFilter);
    }

    @Override
    public File[] listLogArchives() throws FileNotFoundException {
        logger.logInfo(TAG, "Getting the list of log archive files.");

        FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Only allow compressed log archives
                return name != null && name.endsWith(".log." + LOG_ARCHIVE_SUFFIX);
            }
        };
        return listFilesInDirectory(logDirectoryPath, filenameFilter);
    }

    @Override
    public File[] listLogFiles() throws FileNotFoundException {
        logger.logInfo(TAG, "Getting the list of log files.");
        FilenameFilter fileNameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Only allow log files in directory
                return name != null && name.endsWith(".log");
            }
        };

        // The active "-latest.log" file matches too, and DefaultLogArchiver skips it; archives end
        // in ".gz", so they never appear here.
        return listFilesInDirectory(logDirectoryPath + '/' + LOG_SUB_FOLDER_NAME, fileNameFilter);
    }
}
