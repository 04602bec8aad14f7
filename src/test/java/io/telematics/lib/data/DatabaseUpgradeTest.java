/*
 * Checks that the database helper upgrades older schemas to version 12. setUp opens a raw SQLite
 * file named old.db and a helper built for the name "old". Each test builds tables on the raw
 * handle, partly by calling the helper's private create steps through reflection. upgradeFrom then
 * stamps an old version, closes the raw handle and reopens the file through the helper, so its
 * upgrade path runs and the TelematicsPost rows it writes can be read back.
 */
package io.telematics.lib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import io.telematics.lib.configuration.TelematicsTestHost;

/**
 * Builds a database as an older version left it, with the helper's own create steps, then opens
 * it through the helper so that onUpgrade runs.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {
    private Context context;
    private TelematicsSQLiteHelper helper;
    /**
     * Raw handle used only to build the old schema; upgradeFrom closes it before the helper opens
     * the file.
     */
    private SQLiteDatabase old;

    @Before
    public void setUp() throws Exception {
        // The helper and the raw handle share this context, so both resolve the same database
        // directory.
        context = TelematicsTestHost.freshProcess();
        helper = TelematicsSQLiteHelper.forGeneralUse(context, "old");
        old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("old.db"), null);
    }

    /** Runs one of the helper's create steps on the old database. */
    private void run(String step) throws Exception {
        // The create steps are private methods taking one SQLiteDatabase, so they are looked up by
        // name and made accessible; an unknown name throws NoSuchMethodException and fails the
        // test.
        Method method = TelematicsSQLiteHelper.class.getDeclaredMethod(step, SQLiteDatabase.class);
        method.setAccessible(true);
        // Invoked with the raw handle, so the tables land in the old file and not in a database
        // the helper opened.
        method.invoke(helper, old);
    }

    /** The Journey table as version 1 had it, plus the columns given, with one journey yet to be synchronised. */
    private void createJourneyTable(String laterColumns) {
        // Only the key and isSynchronised carry a type or default; laterColumns must be empty or
        // begin with a comma, as in ", telematicsVersion, monitoringStartReason".
        old.execSQL("create table Journey (journeyId integer primary key autoincrement, userId, startDate, endDate, triggerTypeId, "
                + "startSuburb, endSuburb, isSynchronised bit default (0), phoneModel, phoneOS, isGPSEnabled, phoneId" + laterColumns + ")");
        // isSynchronised is left at its default of 0, which is what makes this journey one yet to
        // be synchronised.
        old.execSQL("insert into Journey (phoneId, phoneModel, phoneOS, startDate) values ('phone-1', 'model', 'os', '2020-05-01 10:00:00 +0000')");
    }

    /** Stores the old version and opens the database through the helper; returns its posts. */
    private List<String> upgradeFrom(int version) {
        // The helper compares this stored version with its own, 12, to decide which upgrade steps
        // run.
        old.setVersion(version);
        // Closed first so that the helper's open is the only handle on the file while onUpgrade
        // runs.
        old.close();
        List<String> posts = new ArrayList<>();
        // Opening for writing is what triggers the upgrade; try-with-resources closes both the
        // cursor and the database.
        try (SQLiteDatabase db = helper.getWritableDatabase();
             Cursor cursor = db.rawQuery("SELECT post FROM TelematicsPost ORDER BY id", null)) {
            assertEquals(12, db.getVersion());
            while (cursor.moveToNext()) {
                posts.add(cursor.getString(0));
            }
        }
        return posts;
    }

    @Test
    public void aVersion1DatabaseUpgrades() throws Exception {
        createJourneyTable("");
        run("createSampleTables");

        // Only checks that the whole chain from version 1 completes without throwing and ends at
        // version 12.
        upgradeFrom(1);
    }

    @Test
    public void aVersion9LocationSampleKeepsItsTimeAsItsSampleTime() throws Exception {
        createJourneyTable(", telematicsVersion, monitoringStartReason");
        run("createSampleTables");
        // With sampleTime dropped, pointInTime is the only time a version 9 location sample has.
        old.execSQL("alter table LocationSample drop column sampleTime");
        old.execSQL("insert into LocationSample (journeyId, pointInTime, latitude, longitude) values (1, '2020-05-01 10:00:05.000+0000', 51.5, -0.12)");

        List<String> posts = upgradeFrom(9);

        assertEquals(1, posts.size());
        // The upgrade must copy pointInTime into the post's sampleTimestamp field; the post is
        // also the failure message.
        assertTrue(posts.get(0), posts.get(0).contains("\"sampleTimestamp\":\"2020-05-01 10:00:05.000+0000\""));
    }

    @Test
    public void version11EventsMoveToPostsPastOneThatCannotBeRead() throws Exception {
        createJourneyTable(", telematicsVersion, monitoringStartReason");
        run("createSampleTables");
        run("createEventTable");
        // The first event's code is the one the upgrade can't read; the second, UNKNOWN, must
        // still reach the posts.
        old.execSQL("insert into Event (pointInTime, eventCode, notes) values ('2020-05-01 10:00:00.000+0000', 'OLD_CODE', '')");
        old.execSQL("insert into Event (pointInTime, eventCode, notes) values ('2020-05-01 10:00:01.000+0000', 'UNKNOWN', '')");

        // A separate thread, so that an upgrade that never ends fails the test.
        FutureTask<List<String>> upgrade = new FutureTask<>(() -> upgradeFrom(11));
        Thread thread = new Thread(upgrade);
        // Daemon, so a hung upgrade doesn't keep the JVM alive after the timeout fails the test.
        thread.setDaemon(true);
        thread.start();
        // Throws TimeoutException after 30 seconds; an assertion or error inside upgradeFrom comes
        // back wrapped in ExecutionException.
        List<String> posts = upgrade.get(30, TimeUnit.SECONDS);

        assertEquals(1, posts.size());
        assertTrue(posts.get(0), posts.get(0).contains("\"event_code\":\"UNKNOWN\""));
        assertFalse(posts.get(0).contains("OLD_CODE"));
    }
}
