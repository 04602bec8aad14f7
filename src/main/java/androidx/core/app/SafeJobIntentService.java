package androidx.core.app;

/**
 * JobIntentService that survives the SecurityException thrown when the job's work queue is read
 * after the caller that enqueued the work is no longer running. Lives in androidx.core.app because
 * dequeueWork() is package-private.
 */
public abstract class SafeJobIntentService extends JobIntentService {

    /**
     * Returns null, which ends the current processing run, when the next work item can't be
     * dequeued.
     */
    @Override
    GenericWorkItem dequeueWork() {
        try {
            return super.dequeueWork();
        } catch (SecurityException ignored) {
            return null;
        }
    }
}
