/*
 * Stands in for the part of Android's JobScheduler that hands JobIntentService work to its
 * service: Robolectric's JobScheduler keeps the job and drops the work item, this one also keeps
 * each enqueued intent, so that a run can deliver what the code enqueued.
 */
package standin.jobs;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowWorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    /** Intents of the enqueued work items, oldest first. */
    public static final List<Intent> enqueuedWork = new CopyOnWriteArrayList<>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        enqueuedWork.add(work.getIntent());
        return super.enqueue(job, work);
    }

    /** Removes and returns the oldest intent enqueued for this service class, or null. */
    public static Intent take(Class<?> serviceClass) {
        for (Intent intent : enqueuedWork) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(serviceClass.getName())) {
                enqueuedWork.remove(intent);
                return intent;
            }
        }
        return null;
    }

    public static void reset() {
        enqueuedWork.clear();
    }
}
