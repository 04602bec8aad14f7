/*
 * A stand-in for the system's delivery of JobIntentService work under Robolectric, whose
 * JobScheduler keeps an enqueued job but drops its work item: this one also keeps the intent of each
 * work item, so that a run can hand it to the service as the system would.
 */
package standin.jobscheduler;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowJobWorkScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    /** Intents of the enqueued work items, oldest first. */
    public static final List<Intent> enqueuedWork = Collections.synchronizedList(new ArrayList<>());

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        enqueuedWork.add(work.getIntent());
        return super.enqueue(job, work);
    }
}
