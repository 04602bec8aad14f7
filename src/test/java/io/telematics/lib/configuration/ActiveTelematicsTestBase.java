package io.telematics.lib.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.telematics.lib.TelematicsService;
import io.telematics.lib.TelematicsServiceManager;
import io.telematics.lib.TelematicsServiceTestAccess;
import io.telematics.lib.TelematicsStatusType;
import io.telematics.lib.data.TelematicsRepositoryFactory;
import standin.jobs.ShadowWorkKeepingJobScheduler;

/**
 * Starts each test with the configuration stored as setup stores it and the library started
 * (Active), and does the host's part: it delivers the work the library enqueues for
 * TelematicsService and starts the services it asks Android to start. The library's clock reads
 * in entity and recording follow Robolectric's clock, so time can be moved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"io.telematics.lib.entity", "io.telematics.lib.recording"})
public abstract class ActiveTelematicsTestBase {

    protected Application context;
    protected TelematicsService service;

    @Before
    public void storeConfigurationAndStart() throws Exception {
        context = TelematicsTestHost.setUpRegistered();
        service = Robolectric.buildService(TelematicsService.class).create().get();
        TelematicsServiceTestAccess.deliver(service, new Intent(context, TelematicsService.class).setAction(TelematicsService.START_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TelematicsStatusType.Active, TelematicsService.getStatus(context));
        ShadowWorkKeepingJobScheduler.reset();
    }

    /** Takes the first enqueued work with this action, failing when there is none. */
    protected static Intent takeWork(String action) {
        for (Intent work : ShadowWorkKeepingJobScheduler.enqueuedWork) {
            if (action.equals(work.getAction())) {
                ShadowWorkKeepingJobScheduler.enqueuedWork.remove(work);
                return work;
            }
        }
        throw new AssertionError("No work enqueued with action " + action);
    }

    protected void deliverWork(String action) {
        TelematicsServiceTestAccess.deliver(service, takeWork(action));
    }

    /** Waits until the library enqueues work with this action, then delivers it. */
    protected void awaitAndDeliverWork(String action) throws InterruptedException {
        await(() -> ShadowWorkKeepingJobScheduler.enqueuedWork.stream().anyMatch(work -> action.equals(work.getAction())));
        deliverWork(action);
    }

    /** Asks for a test recording of at most this many seconds and delivers the request; returns it. */
    protected Intent requestTestRecording(int seconds) {
        TelematicsServiceManager.createTestRecordingTrigger(context).startRecording(seconds);
        Intent record = takeWork(TelematicsService.RECORD_ACTION);
        TelematicsServiceTestAccess.deliver(service, record);
        return record;
    }

    /** Starts the next service of this class that the library asked Android to start. */
    protected <T extends Service> ServiceController<T> startRequestedService(Class<T> serviceClass) {
        Intent intent;
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
            }
        }
        throw new AssertionError(serviceClass.getSimpleName() + " was not started");
    }

    /** The JSON of every stored TelematicsPost, oldest first. */
    protected List<String> storedPosts() {
        List<String> posts = new ArrayList<>();
        try (Cursor cursor = TelematicsRepositoryFactory.getInstance().getTelematicsRepositoryInstance(context).openDatabase()
                .rawQuery("SELECT post FROM TelematicsPost ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                posts.add(cursor.getString(0));
            }
        }
        return posts;
    }

    /** Lets the main looper and the library's own looper threads run what is due. */
    protected static void settle() {
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                try {
                    shadowOf(looper).idle();
                } catch (IllegalStateException quitMeanwhile) {
                }
            }
        }
    }

    /** Waits for the library's own threads. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("Condition not met in time");
            }
            settle();
            Thread.sleep(10);
        }
    }
}
