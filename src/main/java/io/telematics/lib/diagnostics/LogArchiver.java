package io.telematics.lib.diagnostics;

/**
 * Provides functionality to archive log files.
 */
public interface LogArchiver {
    /**
     * Archive log files.
     */
    void archive();
}
