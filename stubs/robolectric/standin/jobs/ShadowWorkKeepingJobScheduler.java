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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowWorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    private static final List<Intent> enqueued = new ArrayList<>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (enqueued) {
            enqueued.add(work.getIntent());
        }
        return super.enqueue(job, work);
    }

    /** Removes and returns the oldest intent enqueued for this service class, or null. */
    public static Intent take(Class<?> serviceClass) {
        synchronized (enqueued) {
            for (Iterator<Intent> iterator = enqueued.iterator(); iterator.hasNext(); ) {
                Intent intent = iterator.next();
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(serviceClass.getName())) {
                    iterator.remove();
                    return intent;
                }
            }
            return null;
        }
    }

    public static void reset() {
        synchronized (enqueued) {
            enqueued.clear();
        }
    }
}
