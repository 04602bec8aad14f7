/*
 * A Timber tree that sends each log call to SLF4J, and configures logback once to write a rolling
 * file. Construction resets the logback context and attaches one rolling appender to the root
 * logger. The first directory passed to getInstance therefore decides where all output goes. log()
 * joins tag and message with ':' and TelematicsLogLayout splits at the first colon, so a tag must
 * not contain ':'.
 */
package io.telematics.lib.diagnostics;

import static android.util.Log.DEBUG;
import static android.util.Log.ERROR;
import static android.util.Log.INFO;
import static android.util.Log.VERBOSE;
import static android.util.Log.WARN;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.LayoutBase;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.StatusPrinter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import timber.log.Timber;

class FileLoggingTree extends Timber.DebugTree {

    private static FileLoggingTree instance;
    /**
     * Also the text DefaultLogArchiver replaces with the app id when naming archives.
     */
    static final String LOG_PREFIX = "telematics";
    private static Logger logger = LoggerFactory.getLogger(FileLoggingTree.class);

    private FileLoggingTree(String logDirectoryPath) {
        configureLogger(logDirectoryPath);
    }

    static FileLoggingTree getInstance(String logDirectoryPath) {
        if (instance == null) {
            instance = new FileLoggingTree(logDirectoryPath);
        }
        return instance;
    }

    private void configureLogger(String logDirectoryPath) {
        // Logback applies this history per time period of the file pattern, which is one day here.
        final int maxNumberOfBackups = 5;

        String timestampFilePattern = "yyyy-MM-dd";
        String logSizeUnitName = "MB";
        final int logSize = 1;

        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Drops any earlier logback configuration and appenders, so only the appender built below
        // stays attached.
        loggerContext.reset();

        // create the rolling file appender
        RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<>();
        rollingFileAppender.setContext(loggerContext);
        rollingFileAppender.setAppend(true);
        rollingFileAppender.setFile(logDirectoryPath + "/" + LOG_PREFIX + "-latest.log");


        // Configure log rolling
        SizeAndTimeBasedFNATP<ILoggingEvent> fileNameTimeStampPolicy = new SizeAndTimeBasedFNATP<>();
        fileNameTimeStampPolicy.setContext(loggerContext);
        // Yields "1MB": within one day, each time the active file passes this size it rolls. The
        // %i index then rises, e.g. telematics.<day>.0.log, then telematics.<day>.1.log.
        fileNameTimeStampPolicy.setMaxFileSize(logSize + logSizeUnitName);


        TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<>();
        rollingPolicy.setContext(loggerContext);
        rollingPolicy.setFileNamePattern(logDirectoryPath + "/" + LOG_PREFIX + ".%d{" + timestampFilePattern + "}.%i.log");
        rollingPolicy.setMaxHistory(maxNumberOfBackups);
        rollingPolicy.setTimeBasedFileNamingAndTriggeringPolicy(fileNameTimeStampPolicy);
        // The policy needs its parent appender before start() so it knows the active file. The
        // policy and encoder must be started and set before the appender starts.
        rollingPolicy.setParent(rollingFileAppender);
        rollingPolicy.start();

        LayoutBase<ILoggingEvent> layout = new TelematicsLogLayout();
        layout.setContext(loggerContext);
        layout.start();

        // Encoder dictates the layout of the log statements
        LayoutWrappingEncoder<ILoggingEvent> encoder = new LayoutWrappingEncoder<>();
        encoder.setContext(loggerContext);
        encoder.setLayout(layout);
        encoder.start();
        rollingFileAppender.setRollingPolicy(rollingPolicy);
        rollingFileAppender.setEncoder(encoder);
        rollingFileAppender.start();

        // With the root at INFO, logger.debug calls from log() are discarded, so only info, warn
        // and error lines reach the file.
        Logger rootLogger = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        ((ch.qos.logback.classic.Logger) rootLogger).setLevel(Level.INFO);
        ((ch.qos.logback.classic.Logger) rootLogger).addAppender(rollingFileAppender);

        // print the logger context's internal status
        StatusPrinter.print(loggerContext);
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable throwable) {
        // Verbose calls stop here; a priority the switch does not handle, such as ASSERT, is also
        // dropped silently.
        if (priority == VERBOSE) {
            return;
        }
        String formattedMessage = tag + ":" + message;
        switch (priority) {
            case DEBUG:
                logger.debug(formattedMessage);
                break;
            case INFO:
                logger.info(formattedMessage);
                break;
            case WARN:
                logger.warn(formattedMessage);
                break;
            case ERROR:
                // Only the error level passes the throwable on; for other levels it is not
                // written.
                logger.error(formattedMessage, throwable);
                break;
        }
    }
}
