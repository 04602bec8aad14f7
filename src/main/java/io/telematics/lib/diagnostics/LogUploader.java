package io.telematics.lib.diagnostics;

/**
 * Provides functionality for uploading logs.
 */
public interface LogUploader {
    /**
     * Uploads existing log archives; the archive worker calls it after archiving.
     */
    void upload();
}
