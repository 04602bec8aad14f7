package io.telematics.lib.recording;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import io.telematics.lib.data.TelematicsRepository;
import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.entity.Sample;
import io.telematics.lib.entity.TelematicsPost;
import io.telematics.lib.entity.TelematicsPostHeading;
import io.telematics.lib.synchronisation.TelematicsPostHandler;
import io.telematics.lib.synchronisation.TelematicsPostPackager;
import io.telematics.lib.utility.DateTimeUtility;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.jetbrains.annotations.NotNull;

/*
    RecordingDataHandlerThread
    Queues recorded samples, hands them to the post packager on its own looper
    and stores the resulting Telematics posts in the repository.
 */

class TelematicsRecordingDataHandlerThread extends HandlerThread implements TelematicsRecordingDataHandler,
        TelematicsPostHandler {

    private static final String TAG = "RecordingDataHandlerThread";

    private TelematicsRepository repository;

    // The thread specific Log cat like logger
    private TelematicsLogger logger;

    private TelematicsPostHeading telematicsPostHeading;
    private TelematicsPostPackager postPackager;


    // The sample queue to be read and used by the Handler
    private ConcurrentLinkedQueue<Sample> samplePostQueue;
    // The Handler to enable job instruction insertion / configuration
    private Handler requestHandler;

    private boolean hasQuit;

    /**
     * Samples are queued from the recording side and processed on this thread's looper. The
     * packager hands finished posts back through onTelematicsPost, which stores them.
     */
    TelematicsRecordingDataHandlerThread(Context context, TelematicsPostHeading telematicsPostHeading , TelematicsRepository repository) {

        super("JourneyRecordThread");
        logger = DefaultTelematicsLoggerFactory.getInstance()
                .getLogger(context);
        this.samplePostQueue = new ConcurrentLinkedQueue<>();
        this.repository = repository;
        this.telematicsPostHeading = telematicsPostHeading;
        logger.logDebug(TAG, "created");
    }

    @Override
    public void run() {
        // The packager is created on this thread before the looper runs, so handleSample always
        // finds it set.
        this.postPackager = new TelematicsPostPackager(this, this.telematicsPostHeading);
        logger.logDebug(TAG, "running");
        super.run();
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        Looper looper = this.getLooper();
        // Until the looper is prepared requestHandler is null, and queueSamplePost throws.
        this.requestHandler = new Handler(looper) {
            @Override
            public void handleMessage(@NotNull Message msg) {
                // The message's own sample is not read; each message processes the queue head, so
                // samples are packaged in queue order.
                handleSample();
            }
        };
    }

    //region Public Methods

    @Override
    public void queueSamplePost(Sample sample) throws Exception {
        /*
        This is the entry point for the operation of this thread.
        Tries to add a valid sample to the job instruction queue
         */
        if (requestHandler == null || hasQuit) {
            logger.logError(TAG, "Trying to queue sample but the request handler has quit.");
            throw new Exception("Trying to queue sample but the request handler has quit.");
        }

        try {
            // Uses Sample equality and scans the whole queue, so the cost grows with queue length.
            if (samplePostQueue.contains(sample)) {
                logger.logWarn(TAG, "Sample " + sample.toString() + " already queued, skipping.");
                return;
            }

            // Queue up the sample at the back
            samplePostQueue.add(sample);

            // One message per queued sample, so each sample gets exactly one handleSample call.
            requestHandler.obtainMessage(0, sample)
                    .sendToTarget();

            logger.logDebug(TAG, "Queued Sample: " + sample.getSampleType() + " The sample queue is now " + samplePostQueue.size());
        } catch (Exception e) {
            String errorMessage = "Can not queue sample, error: " + e.getMessage();
            logger.logError(TAG, errorMessage);
            throw new Exception(errorMessage);
        }
    }

    //endregion;

    //region Private Methods

    /*
        Take the next sample from the queue, check its timestamps and add it to the post packager.
        Synchronized with quit, so the packager is fed from one thread at a time and never after
        quit has cleared it.
     */
    private synchronized void handleSample() {

        if (this.hasQuit) {
            logger.logWarn(TAG, "Did not process sample as thread has quit.");
            return;
        }

        // Messages whose sample was already taken by flushSampleQueue end up here.
        if (this.samplePostQueue == null || this.samplePostQueue.isEmpty()) {
            logger.logWarn(TAG, "Request to process sample but queue is null or empty.");
            return;
        }

        Sample sample = null;
        try {
            sample = this.samplePostQueue.remove();
            if (sample == null) {
                logger.logError(TAG, "Null sample in sample queue.");
                return;
            }

            // Bad timestamps are only logged; the sample is still packaged.
            if (!DateTimeUtility.isDateStringValid(sample.getSampleTimeStamp())) {
                logger.logWarn(TAG, "Invalid Sample Sample Timestamp string %s %s %s",
                        sample.getSampleTimeStamp()," based on original sample timestamp ",
                         "" + sample.getSampleTimestampInEpochMilliseconds()," The sample will be posted. If this persists check sample timestamp conversion to string");
            }

            if (!DateTimeUtility.isDateStringValid(sample.getTimeStamp())) {
                logger.logWarn(TAG, "Invalid Sample Timestamp string %s %s %s",
                        sample.getTimeStamp()," based on original timestamp ",
                        "" + sample.getTimestampInEpochMilliseconds()," The sample will be posted. If this persists check sample timestamp conversion to string");
            }

            logger.logDebug(TAG, "Removed Sample: " + sample.getSampleType() + "from queue. The sample queue is now " + this.samplePostQueue.size());
            this.postPackager.add(sample);
        } catch (Exception e) {
            logger.logError(TAG, e, "Error handling sample: %s", sample == null ? "NULL" : sample.toString());
        }
    }

    @Override
    public void onTelematicsPost(TelematicsPost post) {
        if (post == null) {
            logger.logError(TAG, "Failed to insert null Telematics Package. ");
            return;
        }

        long postInsertionRowId = repository.insertTelematicsPost(post);

        // A row id of zero or less counts as a failed insert; the post is logged and dropped.
        if (postInsertionRowId <= 0) {
            logger.logError(TAG, "Failed to insert Telematics Package: " + post.toJSON());
            return;
        }
    }

    @Override
    public synchronized boolean quit() {
        // Runs on the caller's thread, while handleSample waits. Order matters: queued samples go
        // into the packager, its partial post is stored, then hasQuit blocks further queueing and
        // handling before the looper stops.
        if (this.samplePostQueue == null || this.samplePostQueue.isEmpty()) {
            logger.logInfo(TAG, "Quitting with all queued samples processed.");
        } else {
            logger.logWarn(TAG, "Quitting with " + this.samplePostQueue.size() + " samples not processed. Flushing queue.");
            this.flushSampleQueue();
        }

        if (this.postPackager != null) {
            TelematicsPost finalPost = this.postPackager.flush();
            if (finalPost != null) {
                logger.logInfo(TAG, "Storing final Telematics Package.");
                this.onTelematicsPost(finalPost);
            }
            this.postPackager = null;
        }
        hasQuit = true;

        return super.quit();

    }

  //endregion

    //region Private Methods

    /*
        Add the samples still sitting in the sample queue to the post packager, in queue order.
     */
    private void flushSampleQueue() {

        if (this.samplePostQueue.isEmpty()) {
            return;
        }
        logger.logInfo(TAG, "Flushing sample queue");

        while (!this.samplePostQueue.isEmpty()) {
            this.postPackager.add(this.samplePostQueue.remove());
        }
    }

    //endregion


}
