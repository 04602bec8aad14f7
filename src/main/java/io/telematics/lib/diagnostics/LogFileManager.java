package io.telematics.lib.diagnostics;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Provides functionality for managing log files.
 */
public interface LogFileManager {
    /**
     * List the archived compressed log files in the log directory.
     *
     * @return an array of {@link File} instances. (Note: array could be empty)
     * @throws FileNotFoundException in case the log directory was not found
     */
    File[] listLogArchives() throws FileNotFoundException;

    /**
     * List the raw log files in the log directory.
     *
     * @return an array of {@link File} instances. (Note: array could be empty)
     * @throws FileNotFoundException in case the log directory was not found
     */
    File[] listLogFiles() throws FileNotFoundException;
}
