/*
 * Lets callers outside this package obtain the default reporter without seeing its package-private
 * implementation class.
 */
package io.telematics.lib.reporting;

import io.telematics.lib.data.TelematicsRepository;
import io.telematics.lib.diagnostics.TelematicsLogger;

public final class TelematicsReporterFactory {

    public static TelematicsReporter createReporterInstance(TelematicsLogger logger, TelematicsRepository repository) {
        return new DefaultTelematicsReporter(logger, repository);
    }
}
