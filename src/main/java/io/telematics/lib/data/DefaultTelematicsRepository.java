/*
 * Serves journey data from the cloud proxy. It also keeps a local SQLite backlog of telematics
 * posts and a last-upload timestamp in shared preferences. getStoredJourneys resets two reused
 * lists and has JourneyMetaDataReader fill them from the proxy's metadata. It then logs any
 * per-record read failures and pushes each summary, or a single placeholder, to the registered
 * listeners. Post rows are written and deleted through openDatabase, while getNextPostBacklogItem
 * reads the oldest row through JourneyPostBacklogItemCursorWrapper. Journey details and the
 * driving scorecard come straight from the proxy.
 */
package io.telematics.lib.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.amazonaws.services.cognitoidentity.model.NotAuthorizedException;

import io.telematics.lib.configuration.TelematicsConfigurationManager;
import io.telematics.lib.configuration.TelematicsConfigurationManagerFactory;
import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.entity.DrivingScorecard;
import io.telematics.lib.entity.Journey;
import io.telematics.lib.entity.JourneySummary;
import io.telematics.lib.entity.JourneySummarySorter;
import io.telematics.lib.entity.TelematicsPost;
import io.telematics.lib.synchronisation.TelematicsCloudProxy;
import io.telematics.lib.synchronisation.TelematicsCloudProxyFactory;
import io.telematics.lib.synchronisation.TelematicsPostBacklogItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DefaultTelematicsRepository implements TelematicsRepository {
    private static final String TAG = "TelematicsRepository";
    private final TelematicsLogger logger;
    //database fields
    private static final String DATABASE_NAME = "telematics";
    /**
     * Kept as a String because SQLiteDatabase.query takes its LIMIT clause as text; "1" makes the
     * backlog query return at most the single oldest row.
     */
    private static final String MAX_POST_RECORDS_RETURNED = "1";
    /**
     * These must be the same column names that JourneyPostBacklogItemCursorWrapper looks up by
     * name, or its getColumnIndex calls will not find them.
     */
    private static final String[] TELEMATICS_POST_TABLE_PROJECTION = {"id", "creationDate", "post"};

    /**
     * Preference key for the upload timestamp; reads and writes both use this exact string,
     * trailing space included, so changing it leaves any stored value unreachable.
     */
    private static final String LAST_PACKET_UPLOAD_DATE_STRING = "LAST_PACKET_UPLOAD_DATE_STRING ";
    private Context context;

    private TelematicsCloudProxy cloudServiceProxy;

    /**
     * Reused across getStoredJourneys calls: each call clears it, so a list returned by an earlier
     * call is emptied and refilled by the next one.
     */
    private List<JourneySummary> journeySummaries;
    /**
     * Holds one wrapped exception per journey record the reader could not convert; it is cleared
     * at the start of each load.
     */
    private List<Exception> journeySummaryReadingExceptions;
    private List<JourneyRepositoryListener> listeners;
    private TelematicsSQLiteHelper databaseHelper;

    DefaultTelematicsRepository(Context context) {
        this.context = context;
        this.listeners = new ArrayList<>();
        this.logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(context);

        // The logger has to exist first because the configuration manager is built with it; the
        // manager is used here only to obtain the cloud proxy.
        TelematicsConfigurationManager configurationManager = TelematicsConfigurationManagerFactory.getInstance().createConfigurationManager(this.logger, this.context);

        databaseHelper = TelematicsSQLiteHelper.forGeneralUse(context, DATABASE_NAME);

        cloudServiceProxy = TelematicsCloudProxyFactory.getInstance().getProxy(context, configurationManager);

        logger.logDebug(TAG, "Created");
    }

    @Override
    public List<JourneySummary> getStoredJourneys() {
        if (this.journeySummaries == null) {
            this.journeySummaries = new ArrayList<JourneySummary>();
        } else {
            this.journeySummaries.clear();
        }

        if (this.journeySummaryReadingExceptions == null) {
            this.journeySummaryReadingExceptions = new ArrayList<Exception>();
        } else {
            this.journeySummaryReadingExceptions.clear();
        }

        loadJourneys();

        // Failures in single records are only logged, and the summaries that were read are still
        // returned; with two bad records the message begins "Could not read 2 journey records",
        // followed by each message and its cause.
        if (this.journeySummaryReadingExceptions.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("Could not read ").append(this.journeySummaryReadingExceptions.size()).append(" journey records");
            for (Exception ex : journeySummaryReadingExceptions) {
                sb.append(ex.getMessage());
                Throwable cause = ex.getCause();
                if (cause != null) {
                    sb.append(" Cause: ").append(cause.getMessage());
                }
            }
            logger.logError(TAG, sb.toString());
        }

        return journeySummaries;
    }

    private void loadJourneys() {
        logger.logDebug(TAG, "Loading journeys");
        try {
            // A missing proxy is turned into an exception so it reaches listeners through
            // onException; getStoredJourneys then returns an empty list.
            if (cloudServiceProxy == null) {
                throw new Exception("Telematics Cloud Service proxy is null");
            }

            JourneyMetaDataReader.readJourneyMetaDataIntoSummaryList(
                    cloudServiceProxy.getStoredJourneys(),
                    journeySummaries,
                    journeySummaryReadingExceptions);

            // With no listeners the method returns before sorting, so getStoredJourneys hands back
            // the summaries in the proxy's order.
            if (listeners == null || listeners.isEmpty()) return;

            // An empty result still gives each listener one onNewJourney call with a placeholder.
            // Its first two arguments are -1, it carries "No Journeys" where the reader passes an
            // empty string, and its last argument is false where real summaries pass true.
            if (journeySummaries == null || journeySummaries.size() <= 0) {
                for (JourneyRepositoryListener listener : listeners) {
                    listener.onNewJourney(
                            new JourneySummary(
                                    -1,
                                    -1,
                                    Calendar.getInstance(),
                                    Calendar.getInstance(),
                                    "",
                                    "",
                                    "No Journeys",
                                    "",
                                    false));
                }

                return;
            }

            JourneySummarySorter.sortReverseChronological(journeySummaries);

            // Walks the sorted list from its last element to its first, so listeners get summaries
            // in the reverse of the order the sorter leaves them; with summaries at indices 0, 1,
            // 2, each listener sees 2, then 1, then 0.
            for (int index = journeySummaries.size() - 1; index >= 0; index--) {
                for (JourneyRepositoryListener listener : listeners) {
                    listener.onNewJourney(journeySummaries.get(index));
                }
            }


        } catch (NotAuthorizedException e) {
            // The authorisation failure is replaced by a plain exception carrying only this
            // message, so listeners never see the NotAuthorizedException itself.
            Exception exception = new Exception("Refreshing authentication credentials ...");
            for (JourneyRepositoryListener listener : listeners) {
                listener.onException(exception);
            }
        } catch (Exception exception) {

            // Any other failure, including the reader's InvalidParameterException or a listener
            // throwing inside the try block, is sent to every listener; a listener that throws
            // here propagates out of getStoredJourneys.
            for (JourneyRepositoryListener listener : listeners) {
                listener.onException(exception);
            }
        }
    }

    @Override
    public DrivingScorecard getDrivingScorecard() throws Exception {
        // Delegates to the cloud proxy; any exception it raises propagates to the caller.
        return cloudServiceProxy.getDrivingScorecard();
    }

    @Override
    public void requestUpdates(JourneyRepositoryListener listener) {
        // ArrayList keeps duplicates, so a listener registered twice is called twice per event,
        // and each removeUpdates call drops only one registration.
        listeners.add(listener);
    }

    @Override
    public void removeUpdates(JourneyRepositoryListener listener) {
        listeners.remove(listener);
    }

    @Override
    public long insertTelematicsPost(TelematicsPost telematicsPost) {
        ContentValues values = ContentValueHelper.createPostContentValues(telematicsPost);
        SQLiteDatabase database = this.openDatabase();
        // SQLiteDatabase.insert reports failure by returning -1 instead of throwing; otherwise it
        // returns the new row id.
        long rowId = database.insert("TelematicsPost", null, values);
        return rowId;
    }

    @Override
    public long deleteTelematicsPost(long rowId) {
        SQLiteDatabase database = this.openDatabase();
        // Returns the number of rows removed, which is 0 when no row has that id.
        long rowsDeleted = database.delete("TelematicsPost", "id=?", new String[]{String.valueOf(rowId)});
        return rowsDeleted;
    }

    @Override
    public TelematicsPostBacklogItem getNextPostBacklogItem() {
        /**
         *
         SELECT * FROM TelematicsPost p
         order by p.creationDate asc
         limit 1
         *
         */
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        JourneyPostBacklogItemCursorWrapper cursor = new JourneyPostBacklogItemCursorWrapper(
                db.query("TelematicsPost",
                        TELEMATICS_POST_TABLE_PROJECTION, //Which columns we want populated on returned cursor
                        null, //where statement -- "Exclude the WHERE clause to return all values"
                        null, //values to fill in where, nulled out as we dont pass a where clause
                        null, //GROUP BY
                        null, //HAVING -- "Control which row groups are included, if the statement has a group by clause. "
                        "creationDate asc", //ORDER BY
                        MAX_POST_RECORDS_RETURNED)); //LIMIT

        try {
            // An empty table yields null; otherwise moveToNext puts the cursor on the single row
            // before the wrapper reads it, and the finally block closes the cursor on both paths.
            if (!cursor.moveToNext()) {
                return null;
            }

            return cursor.getNextBacklogItem();
        } finally {
            cursor.close();
        }
    }


    @Override
    public long getTimestampOfLastPacketUpload() {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no upload has been recorded yet.
        return settings.getLong(LAST_PACKET_UPLOAD_DATE_STRING, 0);
    }

    @Override
    public void updateTimestampOfLastPacketUpload(long timestamp) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later getTimestampOfLastPacketUpload already sees the new value.
        editor.putLong(LAST_PACKET_UPLOAD_DATE_STRING, timestamp);

        // Apply the edits!
        editor.apply();
    }

    @Override
    public Journey getJourney(long journeyId) throws Exception {
        // Delegates to the cloud proxy; any exception it raises propagates to the caller.
        return cloudServiceProxy.getJourneyDetails(journeyId);
    }

    @Override
    public SQLiteDatabase openDatabase() {
        SQLiteDatabase database;
        try {
            database = databaseHelper.getWritableDatabase();
        }
        /*
        *   the database could not be opened: close the current connection and open it once more
        * */
        catch (SQLiteCantOpenDatabaseException ex) {
            // There is only one retry: if getWritableDatabase fails again after close, the
            // exception propagates to the caller.
            databaseHelper.close();
            database = databaseHelper.getWritableDatabase();
        }
        return database;
    }
}
