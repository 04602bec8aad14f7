/*
 * Opens and migrates the telematics SQLite database. The file is named from a caller-supplied
 * prefix plus .db and is kept at schema version 12. A new file gets only the TelematicsPost table,
 * while onUpgrade chains numbered steps from the stored version up to 12. The last step reads
 * every remaining Journey with its sample rows, plus unsynchronised Event rows, and feeds them
 * through TelematicsPostPackager. Each post the packager produces is inserted as a TelematicsPost
 * row through savePost, and then the Journey, Event and sample tables are dropped. Earlier steps
 * reshape those older tables so that this last read finds the columns it expects.
 */
package io.telematics.lib.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.entity.BatteryLevelSample;
import io.telematics.lib.entity.BatteryStateSample;
import io.telematics.lib.entity.HeadingSample;
import io.telematics.lib.entity.LocationSample;
import io.telematics.lib.entity.TelematicsEventSample;
import io.telematics.lib.entity.TelematicsPost;
import io.telematics.lib.synchronisation.TelematicsPostHandler;
import io.telematics.lib.synchronisation.TelematicsPostPackager;
import io.telematics.lib.utility.AppUtil;
import io.telematics.lib.utility.DateTimeUtility;

import java.util.Calendar;

/**
 * Provides methods to create and upgrade the Telematics SQLite database.
 * 
 */

final class TelematicsSQLiteHelper extends SQLiteOpenHelper {

	// Logger
	private static final String TAG = "SQLiteHelper";
	/**
	 * Obtained once in the constructor. Every step uses it to record progress and per-row
	 * conversion failures.
	 */
	private TelematicsLogger logger;

	/**
	 * The application context passed in by forGeneralUse. The version 12 step reads the app id,
	 * the build and the current post heading from it through AppUtil.
	 */
	private Context context;

	/**
	 * SQLiteOpenHelper compares this with the version stored in the file, and a lower stored
	 * version triggers onUpgrade. Raising it needs a matching branch there and a new step added to
	 * the end of every chain.
	 */
	private static final int SMARTDRIVE_DB_VERSION = 12; // Database Version
	private static final String SMARTDRIVE_DB_NAME_EXT = ".db"; // Database
																// Extension

	private TelematicsSQLiteHelper(Context context, String databaseNamePrefix) {

		// The file name is the prefix plus the extension, so a prefix of telematics opens
		// telematics.db. The null factory means the default cursor type is used.
		super(context, databaseNamePrefix + SMARTDRIVE_DB_NAME_EXT, null, SMARTDRIVE_DB_VERSION);

		this.context = context;

		// The logger is fetched with the stored context, so this line must come after the
		// assignment above.
		this.logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(this.context);
		this.logger.logInfo(TAG, "Created");
	}

	/**
	 * Synchronized on the class, but each call still builds a new helper. The helper keeps the
	 * application context of whatever context the caller passes, not the caller's context itself.
	 */
	static synchronized TelematicsSQLiteHelper forGeneralUse(Context context, String databaseNamePrefix) {

		return new TelematicsSQLiteHelper(context.getApplicationContext(), databaseNamePrefix);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		logger.logInfo(TAG, "Creating new Telematics database.");

		// Only the post table is created for a new file. The Journey, Event and sample tables
		// exist only in files upgraded from older versions, and step 12 drops them.
		createTelematicsPostTable(db);
	}

	/**
	 * Creates a table to hold Telematic Sample Posts
	 * 
	 * @param db
	 */
	private void createTelematicsPostTable(SQLiteDatabase db) {

		// Builds create table TelematicsPost(id integer primary key autoincrement, creationDate ,
		// post text ). creationDate has no declared type, so SQLite stores whatever value type is
		// written to it.
		String CREATE_BACKLOG_TABLE = " " + "create table " + "TelematicsPost" + "(id integer primary key autoincrement, "
				+ "creationDate" + " , " + "post" + " text " + ")";

		// The existence check lets both onCreate and upgradeToVersion12 call this method without
		// create table failing on a file that already holds the table.
		if (tableExists("TelematicsPost", db) == false) {

			db.execSQL(CREATE_BACKLOG_TABLE);
			logger.logInfo(TAG, "Created Telematics Post Table");
		} else {

			logger.logInfo(TAG, "Telematics Post Table already exists.");
		}
	}

	/**
	 * SQLiteOpenHelper runs this inside one transaction. An exception in any step therefore rolls
	 * back the whole upgrade and leaves the stored version unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Each branch runs its first step and then every later step through 12, and only one
		// branch matches per upgrade. For example, stored version 8 fails the <2, ==2, <7 and <8
		// tests, matches <9, and runs steps 9, 10, 11 and 12. Stored version 1 runs step 2, adds
		// the monitoringStartReason column, then runs 7 to 12.
		if (oldVersion < 2) {
			upgradeToVersion2(db);
			// The column is NOT NULL, so SQLite requires it to carry a default before it can be
			// added to a table that already has rows. Existing journeys receive UNKNOWN.
			String MONITORING_START_REASON = "ALTER TABLE Journey  add monitoringStartReason " + "varchar(256) NOT NULL  default('UNKNOWN');";
			db.execSQL(MONITORING_START_REASON);
			upgradeToVersion7(db);
			upgradeToVersion8(db);
			upgradeToVersion9(db);
			upgradeToVersion10(db);
			upgradeToVersion11(db);
			upgradeToVersion12(db);
		}

		else if (oldVersion == 2) {

			// lets just add monitoringStartReason column
			String MONITORING_START_REASON = "ALTER TABLE Journey  add monitoringStartReason " + "varchar(256) NOT NULL  default('UNKNOWN');";
			db.execSQL(MONITORING_START_REASON);
			upgradeToVersion7(db);
			upgradeToVersion8(db);
			upgradeToVersion9(db);
			upgradeToVersion10(db);
			upgradeToVersion11(db);
			upgradeToVersion12(db);

		} else if (oldVersion < 7) {
			// Stored versions 3 to 6 land here, since no step exists for them, and start at step
			// 7, which rebuilds the sample tables.
			upgradeToVersion7(db);
			upgradeToVersion8(db);
			upgradeToVersion9(db);
			upgradeToVersion10(db);
			upgradeToVersion11(db);
			upgradeToVersion12(db);
		} else if (oldVersion < 8) {
			upgradeToVersion8(db);
			upgradeToVersion9(db);
			upgradeToVersion10(db);
			upgradeToVersion11(db);
			upgradeToVersion12(db);
		} else if (oldVersion < 9) {
			upgradeToVersion9(db);
			upgradeToVersion10(db);
			upgradeToVersion11(db);
			upgradeToVersion12(db);
		} else if (oldVersion < 10) {
			upgradeToVersion10(db);
			upgradeToVersion11(db);
			upgradeToVersion12(db);
		} else if (oldVersion < 11) {
			upgradeToVersion11(db);
			upgradeToVersion12(db);
		} else if (oldVersion == 11) {
			// Stored version 11 needs only the final migration into posts.
			upgradeToVersion12(db);
		}
	}

	/**
	 * Adds telematicsVersion with a placeholder default. It then rewrites journey start and end
	 * dates that fall before a fixed cutoff, using the earliest and latest location pointInTime
	 * after that cutoff.
	 */
	private void upgradeToVersion2(SQLiteDatabase db) {

		logger.logInfo(TAG, "Upgrading to Database Version 2");

		String ADD_TELEMATICS_VERSION = "ALTER TABLE Journey  add telematicsVersion " + "varchar(12) NOT NULL default('?.?.?');";
		db.execSQL(ADD_TELEMATICS_VERSION);

		// Dates are compared as text, so this depends on pointInTime and the journey dates sharing
		// one sortable string format. Table names are case-insensitive in SQLite, so
		// locationSample refers to LocationSample. A journey with no qualifying location sample
		// gets NULL from the subquery.
		String BACKFILL_START_DATE = "update Journey \n" + "set startDate = \n"
				+ "        (select Min(pointInTime) \n" + "            from LocationSample \n"
				+ "            where locationSample.journeyId = Journey.journeyId \n"
				+ "            and pointInTime > '2016-04-18') \n" + " where startDate < '2016-04-18';";
		db.execSQL(BACKFILL_START_DATE);

		String BACKFILL_END_DATE = "update Journey \n" + "set endDate = \n" + "        (select Max(pointInTime) \n"
				+ "            from LocationSample \n" + "            where locationSample.journeyId = Journey.journeyId \n"
				+ "            and pointInTime > '2016-04-18') \n" + "where endDate < '2016-04-18';";
		db.execSQL(BACKFILL_END_DATE);
	}

	/**
	 * Dropping and recreating all six sample tables discards any sample rows held before this
	 * step. The rebuilt LocationSample already includes the sampleTime column.
	 */
	private void upgradeToVersion7(SQLiteDatabase db) {

		this.logger.logInfo(TAG, "Upgrading to Database Version 7");

		this.dropSampleTables(db);
		this.createSampleTables(db);
	}

	private void upgradeToVersion8(SQLiteDatabase db) {

		this.logger.logInfo(TAG, "Upgrading to Database Version 8");

		// Removes sample rows left pointing at journeys that no longer exist. Steps 9, 10 and 12
		// repeat this cleanup.
		this.deleteOrphanedSamples(db);
	}

	private void upgradeToVersion9(SQLiteDatabase db) {

		this.logger.logInfo(TAG, "Upgrading to Database Version 9");

		this.deleteOrphanedSamples(db);

		// The if exists clause makes these drops no-ops on files that never had the tables.
		db.execSQL("DROP TABLE IF EXISTS AppEvent");
		db.execSQL("DROP TABLE IF EXISTS AppEventType");
	}

	private void upgradeToVersion10(SQLiteDatabase db) {

		this.logger.logInfo(TAG, "Upgrading to Database Version 10");

		this.deleteOrphanedSamples(db);

		// The new column defaults to the epoch string, and only rows still holding that default
		// are filled from pointInTime. A table rebuilt by step 7 has the column already. execSQL
		// runs one statement, so each has its own call.
		String UPDATE_LOCATION_SAMPLE_TABLE = "alter table " + "LocationSample" + " add column " + "sampleTime" + " varchar default '1970-01-01 00:00:00'; ";
		String BACKFILL_SAMPLE_TIME = "update LocationSample set " + "sampleTime" + " = " + "pointInTime" + " where " + "sampleTime" + " = '1970-01-01 00:00:00'; ";

		// A query returning zero rows still reports the table's column names. getColumnIndex gives
		// -1 for an absent column, which is how the presence of sampleTime is tested without
		// reading any data.
		Cursor columns = db.rawQuery("select * from LocationSample limit 0", null);
		if (columns.getColumnIndex("sampleTime") < 0) {
			db.execSQL(UPDATE_LOCATION_SAMPLE_TABLE);
		}
		columns.close();
		// Runs whether or not the column was just added.
		db.execSQL(BACKFILL_SAMPLE_TIME);
	}

	private void upgradeToVersion11(SQLiteDatabase db) {

		this.logger.logInfo(TAG, "Upgrading to Database Version 11");

		// Step 12 reads the Event table created here and then drops it.
		this.createEventTable(db);
	}

	private void upgradeToVersion12(SQLiteDatabase db) {

		this.logger.logInfo(TAG, "Upgrading to Database Version 12");
		// The order matters. The post table must exist before any savePost insert. Orphans and
		// synchronised journeys are removed before packaging so they are never posted. Tables are
		// dropped only after both moves have read them.
		this.createTelematicsPostTable(db);
		this.deleteOrphanedSamples(db);
		this.deleteSynchronisedData(db);
		this.moveJourneySamplesToPosts(db);
		this.moveEventRecordsToPosts(db);
		this.dropEventTable(db);
		this.dropSampleTables(db);
		this.dropJourneyTable(db);
	}

	private void moveJourneySamplesToPosts(SQLiteDatabase db) {

		// Get Journey History details from SQLite DB
		this.logger.logInfo(TAG, "Moving Journey Samples to Telematics Sample Post Backlog.");

		// A distinct query over every Journey column, ordered by startDate, so posts are inserted
		// journey by journey from the oldest start.
		Cursor cursor = db.query(true, /*table*/"Journey", null, null, null, null, null, /*order by*/"startDate", null);

		// Each journey's samples are packaged type by type: location, battery level, battery
		// state, heading and motion. Every package method flushes at its end, saving what the
		// packager still holds before the next type is read.
		while (cursor.moveToNext()) {

			// getColumnIndex returns -1 for an absent column, and the getters then throw. This
			// loop therefore requires the Journey table to have all five of these columns,
			// including telematicsVersion from step 2.
			int journeyId = cursor.getInt(cursor.getColumnIndex("journeyId"));
			String phoneId = cursor.getString(cursor.getColumnIndex("phoneId"));
			String phoneModel = cursor.getString(cursor.getColumnIndex("phoneModel"));
			String phoneOS = cursor.getString(cursor.getColumnIndex("phoneOS"));
			String telematicsVersion = cursor.getString(cursor.getColumnIndex("telematicsVersion"));

			// A new packager is built per journey and carries that journey's device fields. Any
			// post it hands to the handler while samples are added is inserted at once through
			// savePost.
			TelematicsPostPackager telematicsPostPackager = new TelematicsPostPackager(new TelematicsPostHandler() {
				@Override
				public void onTelematicsPost(TelematicsPost telematicsPost) {
					savePost(db, telematicsPost);

				}
			}, AppUtil.getAppId(context), AppUtil.getAppBuild(context), phoneId,
					phoneModel, phoneOS, telematicsVersion);

			// Location Samples

			this.packageJourneyLocationSamples(db, journeyId, telematicsPostPackager);

			// Battery Level Samples

			this.packageJourneyBatteryLevelSamples(db, journeyId, telematicsPostPackager);

			// Battery State Samples
			this.packageJourneyBatteryStateSamples(db, journeyId, telematicsPostPackager);

			// Heading Samples

			this.packageJourneyHeadingSamples(db, journeyId, telematicsPostPackager);

			// Motion Samples
			this.packageJourneyMotionSamples(db, journeyId, telematicsPostPackager);
		}

		// Closed only after every journey has been packaged, since the loop reads from it
		// throughout.
		cursor.close();
	}

	private void moveEventRecordsToPosts(SQLiteDatabase db) {

		this.logger.logInfo(TAG, "Moving Event Records to Telematics Sample Post Backlog.");

		// A single packager serves all events. It is built from the app's current post heading
		// rather than from per-journey device fields.
		TelematicsPostPackager telematicsPostPackager = new TelematicsPostPackager(new TelematicsPostHandler() {
			@Override
			public void onTelematicsPost(TelematicsPost telematicsPost) {
				savePost(db, telematicsPost);

			}
		}, AppUtil.getCurrentPostHeading(context));

		String[] EVENT_RETURN_COLUMNS = { "eventId", "eventCode", "isSynchronised", "pointInTime","notes"};

		// Each pass reads the oldest remaining event and deletes it once it has been tried
		boolean eventExists;
		// Each pass reads only the oldest unsynchronised event (limit 1, pointInTime ascending)
		// and deletes it after trying to add it. The loop ends when no unsynchronised event is
		// left. Synchronised events are never packaged and go when the Event table is dropped.
		do {
			Cursor cursor = db.query("Event", EVENT_RETURN_COLUMNS, "isSynchronised=?", new String[] { String.valueOf(0) }, null, null,
					"pointInTime asc", String.valueOf(1));


			eventExists = cursor.moveToNext();

			if(eventExists) {
				try {

					String eventCode = cursor.getString(cursor.getColumnIndex("eventCode"));
					// pointInTime is parsed twice and passed for both time arguments, and
					// getEventCodeForString maps the stored code text. The last argument is false
					// for every row here, because the query returns only rows whose isSynchronised
					// is 0.
					telematicsPostPackager.add(TelematicsEventSample.fromDatabase(
							cursor.getInt(cursor.getColumnIndex("eventId")),
							DateTimeUtility.fromDateString(cursor.getString(cursor.getColumnIndex("pointInTime"))),
							DateTimeUtility.fromDateString(cursor.getString(cursor.getColumnIndex("pointInTime"))),
							TelematicsEventSample.getEventCodeForString(eventCode),
							cursor.getString(cursor.getColumnIndex("notes")),
							cursor.getInt(cursor.getColumnIndex("isSynchronised")) != 0));

				} catch (Exception e) {

					// A failing row is only logged, at info level, and the loop continues with the
					// next oldest event.
					this.logger.logInfo(TAG,"Could not move Event to Telematics Sample Post Backlog due to exception: " + e.getMessage());
				}

				// The delete comes after the add, and also when the add failed, so a row that
				// cannot be read is not read again on the next pass.
				db.delete(	"Event",	"eventId=?",new String[] { String.valueOf(cursor.getInt(cursor.getColumnIndex("eventId"))) });
			}

			cursor.close();
		} while(eventExists);

		// Events still held by the packager after the loop ends are written as one last post.
		TelematicsPost telematicsPost = telematicsPostPackager.flush();
		if (telematicsPost != null)
			this.savePost(db, telematicsPost);

	}

	private void savePost(SQLiteDatabase db, TelematicsPost telematicsPost) {

		// Every post, whether it comes through a handler or from a flush, is stored as one new
		// TelematicsPost row, and SQLite assigns its autoincrement id.
		ContentValues telematicsPostContentValues = ContentValueHelper.createPostContentValues(telematicsPost);

		db.insert("TelematicsPost", // table
				"", // nullColumnHack
				telematicsPostContentValues); // key/value -> keys = column
												// names/ values = column values

	}

	private void packageJourneyLocationSamples(SQLiteDatabase db, int journeyId,
			TelematicsPostPackager telematicsPostPackager) {

		String[] selectLocationSamplesColumns = { "locationSampleId", "journeyId", "pointInTime", "sampleTime",
				"horizontalAccuracy", "latitude", "longitude", "altitude", "speed", "course", "isSynchronised" };

		// Selects every location row of the journey. The query has no order by, so rows reach the
		// packager in whatever order SQLite returns them.
		Cursor cursor = db.query("LocationSample", selectLocationSamplesColumns, "journeyId=?",
				new String[] { String.valueOf(journeyId) }, null, null, null);

		while (cursor.moveToNext()) {

			try {
				// getGeolocation throws for a row whose times are missing or unparsable. That row
				// is logged and skipped, and the rest of the journey still moves.
				telematicsPostPackager.add(getGeolocation(cursor));
			} catch (Exception e) {

				this.logger.logError(TAG, "Could not move location sample to pots backlog due to exception: " + e.getMessage());

			}
		}

		// Flushing here saves the remaining location samples before battery samples are added to
		// the same packager.
		TelematicsPost telematicsPost = telematicsPostPackager.flush();

		if (telematicsPost != null) {
			this.savePost(db, telematicsPost);
		}

		cursor.close();
	}

	/**
	 * Both text timestamps must be non-empty and must parse, and either failure throws with a
	 * message naming the bad value. Only an isSynchronised of 1 counts as true, while 0, NULL
	 * (read as 0) or any other number gives false.
	 */
	private LocationSample getGeolocation(Cursor cursor) throws Exception {

		String TIMESTAMP = null;

		TIMESTAMP = cursor.getString(cursor.getColumnIndex("sampleTime"));

		String POINTINTIME = cursor.getString(cursor.getColumnIndex("pointInTime"));
		int LOCATION_SAMPLE_ID = cursor.getInt(cursor.getColumnIndex("locationSampleId"));

		// check if has been synchronised...
		short isSynchronisedInt = cursor.getShort(cursor.getColumnIndex("isSynchronised"));
		boolean isSynchronised = isSynchronisedInt == 1 ? true : false;

		// Geolocation info
		double geoLatitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
		double geoLongitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
		float geoSpeed = cursor.getFloat(cursor.getColumnIndex("speed"));
		double geoAltitude = cursor.getDouble(cursor.getColumnIndex("altitude"));
		// horizontalAccuracy is declared int in the table but is read as a float for
		// Location.setAccuracy.
		float horizontalAccuracy = cursor.getFloat(cursor.getColumnIndex("horizontalAccuracy"));
		float geoCourse = cursor.getFloat(cursor.getColumnIndex("course"));

		// Validate timestamp
		if ((POINTINTIME == null) || POINTINTIME.isEmpty()) {

			throw new Exception("Empty timestamp. The location sample will be discarded.");
		}
		
		// Validate timestamp
		if ((TIMESTAMP == null) || TIMESTAMP.isEmpty()) {

			throw new Exception("Empty sample timestamp. The location sample will be discarded.");
		}

		// get date from string
		Calendar timestamp;

		try {
			timestamp = DateTimeUtility.fromDateString(POINTINTIME);
		} catch (Exception e) {
			throw new Exception("Can not get date from timestamp value: " + POINTINTIME + " Exception: " + e.getMessage());
		}
		
		Calendar sampleTimestamp;

		try {
			sampleTimestamp = DateTimeUtility.fromDateString(TIMESTAMP);
		} catch (Exception e) {
			throw new Exception("Can not get date from sample timestamp value: " + TIMESTAMP + " Exception: " + e.getMessage());
		}

		// The provider name is a fixed label. The Location object only carries the fix values into
		// LocationSample.
		Location proposedLocation = new Location("UNKNOWN");

		try {
			// The Location time comes from pointInTime, while the sample's own time (sampleTimestamp)
			// comes from sampleTime. Step 10 filled sampleTime from pointInTime on older rows.
			proposedLocation.setTime(DateTimeUtility.calendarToEpochMilliseconds(timestamp));
		} catch (Exception e) {
			throw new Exception("Could not retrieve location timestamp. Due to exception:" + e.getMessage());

		}

		proposedLocation.setLatitude(geoLatitude);
		proposedLocation.setLongitude(geoLongitude);
		proposedLocation.setSpeed(geoSpeed);
		proposedLocation.setAltitude(geoAltitude);
		proposedLocation.setAccuracy(horizontalAccuracy);
		// The stored course becomes the Location bearing.
		proposedLocation.setBearing(geoCourse);

		return LocationSample.fromDatabaseRecord(LOCATION_SAMPLE_ID, sampleTimestamp, proposedLocation, isSynchronised);
	}

	private void packageJourneyBatteryLevelSamples(SQLiteDatabase db, int journeyId,
			TelematicsPostPackager telematicsPostPackager) {

		// Only the id, pointInTime and batteryLevel columns are read back by
		// getBatteryLevelSample.
		String[] RETURN_COLUMNS = { "batteryLevelSampleId", "journeyId", "pointInTime", "batteryLevel" };

		Cursor cursor = db.query("BatteryLevelSample", RETURN_COLUMNS, "journeyId=?", new String[] { String.valueOf(journeyId) }, null, null, null);

		while (cursor.moveToNext()) {

			try {

				telematicsPostPackager.add(getBatteryLevelSample(cursor));
			} catch (Exception e) {

				this.logger.logError(TAG, "Could not move Battery Level Sample to post backlog  due to exception: " + e.getMessage());

			}
		}

		TelematicsPost telematicsPost = telematicsPostPackager.flush();

		if (telematicsPost != null) {
			this.savePost(db, telematicsPost);
		}

		cursor.close();
	}

	private BatteryLevelSample getBatteryLevelSample(Cursor batteryLevelSampleCursor) throws Exception {

		int batteryLevelId = batteryLevelSampleCursor.getInt(batteryLevelSampleCursor.getColumnIndex("batteryLevelSampleId"));

		String pointInTime = batteryLevelSampleCursor.getString(batteryLevelSampleCursor.getColumnIndex("pointInTime"));
		Calendar sampleDateTime = DateTimeUtility.fromDateString(pointInTime);
		// The stored level is scaled by 100, so a stored 0.85 becomes 85.0. The same Calendar is
		// passed for both time arguments, and the synchronised flag is always false.
		float batteryLevel = batteryLevelSampleCursor.getFloat(batteryLevelSampleCursor.getColumnIndex("batteryLevel")) * 100;
		return BatteryLevelSample.fromDatabaseRecord(batteryLevelId, sampleDateTime,sampleDateTime, batteryLevel, 100, false);
	}

	private void packageJourneyBatteryStateSamples(SQLiteDatabase db, int journeyId,
			TelematicsPostPackager telematicsPostPackager) {

		// The id column is spelled batterySateSampleId in the table built by createSampleTables.
		// This query and getBatteryState must use that exact name or getColumnIndex returns -1.
		String[] journeyBattStateReturnColumns = {

				"batterySateSampleId", "journeyId", "pointInTime", "batteryState" };

		Cursor cursor = db.query("BatteryStateSample", journeyBattStateReturnColumns, "journeyId=?",
				new String[] { String.valueOf(journeyId) }, null, null, null, null);
		while (cursor.moveToNext()) {
			try {
				telematicsPostPackager.add(getBatteryState(cursor));
			} catch (Exception e) {

				this.logger.logError(TAG, "Could not move Battery State record to Telematics Post Backlog due to exception: " + e.getMessage());

			}
		}

		TelematicsPost telematicsPost = telematicsPostPackager.flush();

		if (telematicsPost != null) {
			this.savePost(db, telematicsPost);
		}

		cursor.close();
	}

	private BatteryStateSample getBatteryState(Cursor cursor) throws Exception {
		int batteryStateSampleId = cursor.getInt(cursor.getColumnIndex("batterySateSampleId"));

		String pointInTime = cursor.getString(cursor.getColumnIndex("pointInTime"));
		Calendar sampleDateTime = DateTimeUtility.fromDateString(pointInTime);

		int batteryState = cursor.getInt(cursor.getColumnIndex("batteryState"));

		// As with battery levels, the same parsed time fills both time arguments, and every
		// migrated state is marked unsynchronised.
		return BatteryStateSample.fromDatabase(batteryStateSampleId, sampleDateTime, sampleDateTime, batteryState, false);
	}

	private void packageJourneyHeadingSamples(SQLiteDatabase db, int journeyId,
			TelematicsPostPackager telematicsPostPackager) {

		// createSampleTables names HeadingSample's value column batteryState, so the query and
		// getHeadingSample both use that name.
		String[] journeyHeadingReturnColumns = { "headingSampleId", "journeyId", "pointInTime", "batteryState" };

		Cursor cursor = db.query("HeadingSample", journeyHeadingReturnColumns, "journeyId=?", new String[] { String.valueOf(journeyId) }, null, null, null);

		// Rows that fail to convert are logged and skipped, as location and battery samples are.
		while (cursor.moveToNext()) {
			try {
				telematicsPostPackager.add(getHeadingSample(cursor));
			} catch (Exception e) {
				this.logger.logError(TAG, "Could not move Heading Sample to post backlog due to exception: " + e.getMessage());
			}
		}

		TelematicsPost telematicsPost = telematicsPostPackager.flush();

		if (telematicsPost != null) {
			this.savePost(db, telematicsPost);
		}

		cursor.close();
	}

	private HeadingSample getHeadingSample(Cursor cursor) throws Exception {
		int headingSampleId = cursor.getInt(cursor.getColumnIndex("headingSampleId"));

		String pointInTime = cursor.getString(cursor.getColumnIndex("pointInTime"));
		Calendar sampleDateTime = DateTimeUtility.fromDateString(pointInTime);

		// The float read from the batteryState column is passed as the heading accuracy.
		float headingAccuracy = cursor.getFloat(cursor.getColumnIndex("batteryState"));

		return HeadingSample.fromDatabaseRecord(headingSampleId, sampleDateTime, sampleDateTime, headingAccuracy, false);
	}

	private void packageJourneyMotionSamples(SQLiteDatabase db, int journeyId,
			TelematicsPostPackager telematicsPostPackager) {

		// The qauternion and magenticField spellings match the MotionSample columns created in
		// createSampleTables. Any other spelling here would not find them.
		String[] MOTION_SAMPLE_RETURN_COLUMNS = { "motionSampleId", "journeyId", "pointInTime", "attitudeRoll",
				"attitudePitch", "attitudeYaw", "rotationRateX", "rotationRateY", "rotationRateZ", "gravityX", "gravityY", "gravityZ",
				"userAccelerationX", "userAccelerationY", "userAccelerationZ", "magenticFieldAccuracy", "magenticFieldX", "magenticFieldY",
				"magenticFieldZ", "rotationMatrixM11", "rotationMatrixM12", "rotationMatrixM13", "rotationMatrixM21", "rotationMatrixM22",
				"rotationMatrixM23", "rotationMatrixM31", "rotationMatrixM32", "rotationMatrixM33", "qauternionX", "qauternionY", "qauternionZ",
				"qauternionW" };

		Cursor cursor = db.query("MotionSample", MOTION_SAMPLE_RETURN_COLUMNS, "journeyId=?", new String[] { String.valueOf(journeyId) }, null, null,
				null);

		// The wrapper turns each row into a motion sample, and moving and closing are done through
		// it.
		MotionSampleCursorWrapper motionSampleCursorWrapper = new MotionSampleCursorWrapper(cursor);

		while (motionSampleCursorWrapper.moveToNext()) {
			try {
				telematicsPostPackager.add(motionSampleCursorWrapper.getMotionSample());
			} catch (Exception e) {
				this.logger.logError(TAG, "Could not move Motion Sample to post backlog due to exception: " + e.getMessage());
			}
		}

		TelematicsPost telematicsPost = telematicsPostPackager.flush();
		if (telematicsPost != null)
			this.savePost(db, telematicsPost);

		motionSampleCursorWrapper.close();
	}

	private void deleteOrphanedSamples(SQLiteDatabase db) {

		// Deletes rows whose non-zero journeyId names no Journey row. Rows with journeyId 0 are
		// kept. The same pattern is applied to each of the six sample tables.
		String SQL_QUERY = "DELETE FROM BatteryLevelSample WHERE journeyId!=0 "
				+ "AND NOT EXISTS(SELECT journeyId " + "FROM Journey "
				+ "WHERE Journey.journeyId = BatteryLevelSample.journeyId);";
		db.execSQL(SQL_QUERY);

		SQL_QUERY = "DELETE FROM BatteryStateSample WHERE journeyId!=0 "
				+ "AND NOT EXISTS(SELECT journeyId " + "FROM Journey "
				+ "WHERE Journey.journeyId = BatteryStateSample.journeyId);";
		db.execSQL(SQL_QUERY);

		SQL_QUERY = "DELETE FROM HeadingSample WHERE journeyId!=0 "
				+ "AND NOT EXISTS(SELECT journeyId " + "FROM Journey "
				+ "WHERE Journey.journeyId = HeadingSample.journeyId);";
		db.execSQL(SQL_QUERY);

		SQL_QUERY = "DELETE FROM LocationSample WHERE journeyId!=0 "
				+ "AND NOT EXISTS(SELECT journeyId " + "FROM Journey "
				+ "WHERE Journey.journeyId = LocationSample.journeyId);";
		db.execSQL(SQL_QUERY);

		SQL_QUERY = "DELETE FROM MotionSample WHERE journeyId!=0 "
				+ "AND NOT EXISTS(SELECT journeyId " + "FROM Journey "
				+ "WHERE Journey.journeyId = MotionSample.journeyId);";
		db.execSQL(SQL_QUERY);

		SQL_QUERY = "DELETE FROM OrientationSample WHERE journeyId!=0 "
				+ "AND NOT EXISTS(SELECT journeyId " + "FROM Journey "
				+ "WHERE Journey.journeyId = OrientationSample.journeyId);";
		db.execSQL(SQL_QUERY);

	}

	/**
	 * pointInTime and sampleTime have no declared type, so they keep the text written to them,
	 * which the migration later parses with DateTimeUtility. The string "battery" + "State float"
	 * yields a column named batteryState in HeadingSample.
	 */
	private void createSampleTables(SQLiteDatabase db) {

		// Location sample table
		String CREATE_LOCATION_SAMPLE_TABLE = " "
				+ "create table "
				+ "LocationSample"
				+ "(locationSampleId integer primary key autoincrement, "
				+ "journeyId integer , " + "pointInTime, sampleTime, longitude " + "float, latitude " + "float, "
				+ "speed " + "float, "
				+ "altitude " + "float, "
				+ "horizontalAccuracy int, "
				+ "course float, "
				+ "isSynchronised bit default (0)" + ");";

		// Heading sample table
		String CREATE_HEADING_SAMPLE_TABLE = " "
				+ "create table "
				+ "HeadingSample"
				+ " ( headingSampleId integer primary key autoincrement, "
				+ "journeyId integer , "
				+ "pointInTime" + ", battery" + "State float);";

		// Motion sample table
		String CREATE_MOTION_SAMPLE_TABLE = " "
				+ "create table "
				+ "MotionSample"
				+ " ( motionSampleId integer primary key autoincrement, "
				+ "journeyId integer" + ", pointInTime, " + "attitudePitch float, " + "attitudeRoll float, "
				+ "attitudeYaw float, " + "rotationRateX float, "
				+ "rotationRateY float, "
				+ "rotationRateZ float, "
				+ "gravityX float, "
				+ "gravityY float, "
				+ "gravityZ float, "
				+ "userAccelerationX float, "
				+ "userAccelerationY float, "
				+ "userAccelerationZ float, "
				+ "magenticFieldAccuracy int, "
				+ "magenticFieldX float, "
				+ "magenticFieldY float, "
				+ "magenticFieldZ float, " + "rotationMatrixM11 float, " + "rotationMatrixM12 float, "
				+ "rotationMatrixM13 float, " + "rotationMatrixM21 float, "
				+ "rotationMatrixM22 float, "
				+ "rotationMatrixM23 float, "
				+ "rotationMatrixM31 float, "
				+ "rotationMatrixM32 float, "
				+ "rotationMatrixM33 float, "
				+ "qauternionX float, "
				+ "qauternionY float, "
				+ "qauternionZ float, "
				+ "qauternionW float" + ");";

		// Battery level table
		String CREATE_BATTERY_LEVEL_SAMPLE_TABLE = " "
				+ "create table "
				+ "BatteryLevelSample"
				+ " ( batteryLevelSampleId integer primary key autoincrement, "
				+ "journeyId integer" + ", pointInTime, " + "batteryLevel float" + ");";

		// Battery state table
		String CREATE_BATTERY_STATE_SAMPLE_TABLE = " "
				+ "create table "
				+ "BatteryStateSample"
				+ " ( batterySateSampleId integer primary key autoincrement, "
				+ "journeyId integer" + ", pointInTime, " + "batteryState integer" + ");";

		// Orientation sample table
		String CREATE_ORIENTATION_SAMPLE_TABLE = " "
				+ "create table "
				+ "OrientationSample"
				+ " ( orientationSampleId integer primary key autoincrement, "
				+ "journeyId integer" + ", pointInTime, " + "orientation integer" + ");";

		db.execSQL(CREATE_LOCATION_SAMPLE_TABLE);
		db.execSQL(CREATE_HEADING_SAMPLE_TABLE);
		db.execSQL(CREATE_MOTION_SAMPLE_TABLE);
		db.execSQL(CREATE_BATTERY_LEVEL_SAMPLE_TABLE);
		db.execSQL(CREATE_BATTERY_STATE_SAMPLE_TABLE);
		db.execSQL(CREATE_ORIENTATION_SAMPLE_TABLE);

	}

	private void dropSampleTables(SQLiteDatabase db) {

		// Each drop uses if exists, so steps 7 and 12 can run whatever tables the file actually
		// holds.
		String DROP_BATTERY_LEVEL_SAMPLE_TABLE = "drop table if exists "
				+ "BatteryLevelSample" + ";";
		String DROP_BATTERY_STATE_SAMPLE_TABLE = "drop table if exists "
				+ "BatteryStateSample" + ";";
		String DROP_HEADING_SAMPLE_TABLE = "drop table if exists "
				+ "HeadingSample" + ";";
		String DROP_LOCATION_SAMPLE_TABLE = "drop table if exists "
				+ "LocationSample" + ";";
		String DROP_MOTION_SAMPLE_TABLE = "drop table if exists " + "MotionSample"
				+ ";";
		String DROP_ORIENTATION_SAMPLE_TABLE = "drop table if exists "
				+ "OrientationSample" + ";";

		db.execSQL(DROP_LOCATION_SAMPLE_TABLE);
		db.execSQL(DROP_HEADING_SAMPLE_TABLE);
		db.execSQL(DROP_MOTION_SAMPLE_TABLE);
		db.execSQL(DROP_BATTERY_LEVEL_SAMPLE_TABLE);
		db.execSQL(DROP_BATTERY_STATE_SAMPLE_TABLE);
		db.execSQL(DROP_ORIENTATION_SAMPLE_TABLE);
	}

	private void dropJourneyTable(SQLiteDatabase db) {

		// Run last in step 12, after the journey samples have been packaged and
		// deleteSynchronisedData no longer needs the Journey rows.
		String DROP_TABLE = "drop table if exists " + "Journey" + ";";
		db.execSQL(DROP_TABLE);

	}

	private void dropEventTable(SQLiteDatabase db) {

		// Runs after moveEventRecordsToPosts has packaged the unsynchronised events. Any rows
		// still left, such as synchronised ones, are discarded with the table.
		String DROP_TABLE = "DROP TABLE IF EXISTS Event";
		db.execSQL(DROP_TABLE);
	}

	private void deleteSynchronisedData(SQLiteDatabase db) {

		// Samples are deleted before their journeys because each delete finds its rows through the
		// matching Journey row. Deleting the journeys first would leave these samples behind, and
		// this method would then no longer match them.
		String DELETE_BATTERY_LEVEL_SAMPLES = "delete from BatteryLevelSample " + "where EXISTS ("
				+ "  select journeyId from Journey " + "where Journey.journeyId=BatteryLevelSample.journeyId and isSynchronised = 1);";
		db.execSQL(DELETE_BATTERY_LEVEL_SAMPLES);

		String DELETE_BATTERY_STATE_SAMPLES = "delete from BatteryStateSample " + "where EXISTS ("
				+ "  select journeyId from Journey " + "where Journey.journeyId=BatteryStateSample.journeyId and isSynchronised = 1);";
		db.execSQL(DELETE_BATTERY_STATE_SAMPLES);

		String DELETE_ORIENTATION_SAMPLES = "delete from OrientationSample " + "where EXISTS ("
				+ "  select journeyId from Journey " + "where Journey.journeyId=OrientationSample.journeyId and isSynchronised = 1);";
		db.execSQL(DELETE_ORIENTATION_SAMPLES);

		String DELETE_MOTION_SAMPLES = "delete from MotionSample " + "where EXISTS ("
				+ "  select journeyId from Journey " + "where Journey.journeyId=MotionSample.journeyId and isSynchronised = 1);";
		db.execSQL(DELETE_MOTION_SAMPLES);

		String DELETE_HEADING_SAMPLES = "delete from HeadingSample " + "where EXISTS ("
				+ "  select journeyId from Journey " + "where Journey.journeyId=HeadingSample.journeyId and isSynchronised = 1);";
		db.execSQL(DELETE_HEADING_SAMPLES);

		String DELETE_LOCATION_SAMPLES = "delete from LocationSample " + "where EXISTS ("
				+ "  select journeyId from Journey " + "where Journey.journeyId=LocationSample.journeyId and isSynchronised = 1);";
		db.execSQL(DELETE_LOCATION_SAMPLES);

		String DELETE_JOURNEY = "delete from Journey " + "where isSynchronised = 1;";
		// Runs last, once every sample table has used these Journey rows to select its deletions.
		db.execSQL(DELETE_JOURNEY);

	}

	/**
	 * Creates the event table
	 * 
	 * @param db
	 */
	private void createEventTable(SQLiteDatabase db) {

		// pointInTime, eventCode and notes are untyped. isSynchronised defaults to 0, the value
		// moveEventRecordsToPosts selects on.
		String CREATE_EVENT_TABLE = " " + "create table " + "Event" + "(eventId integer primary key autoincrement, " + "pointInTime" + ", "
				+ "eventCode" + ", " + "notes" + " " + ",isSynchronised bit default (0))";
		db.execSQL(CREATE_EVENT_TABLE);
	}

	/**
	 * Returns true if the given tablename exists, otherwise false.
	 * 
	 * @param tableName
	 *            String name of table to look for
	 * @return true if table exists, otherwise false
	 */
	private boolean tableExists(String tableName, SQLiteDatabase db) {
		boolean tableExists = false;

		// sqlite_master lists every table by tbl_name. The name is bound as a parameter, and the
		// default comparison is case-sensitive, so the name must be spelled exactly.
		Cursor c = db.rawQuery("select DISTINCT tbl_name from sqlite_master " + "where tbl_name = ?", new String[] { tableName });

		// A null cursor is treated as the table not existing.
		if (c != null) {
			if (c.getCount() > 0) {
				// table does exist
				tableExists = true;
			}

			c.close();
		}

		return tableExists;
	}

}
