/*
 * Turns the current row of a TelematicsPost query into a TelematicsPostBacklogItem. The caller
 * must move the cursor onto a row first, because getNextBacklogItem reads without moving it.
 */
package io.telematics.lib.data;

import android.database.Cursor;
import android.database.CursorWrapper;

import io.telematics.lib.synchronisation.TelematicsPostBacklogItem;
import io.telematics.lib.utility.DateTimeUtility;

import java.util.Calendar;

class JourneyPostBacklogItemCursorWrapper extends CursorWrapper {
    JourneyPostBacklogItemCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    TelematicsPostBacklogItem getNextBacklogItem() {
        int id = getInt(getColumnIndex("id"));
        String creationDateString = getString(getColumnIndex("creationDate"));
        String post = getString(getColumnIndex("post"));

        Calendar creationDate;

        try {
            creationDate = DateTimeUtility.fromDateString(creationDateString);
        } catch (Exception e) {
            // A creation date that cannot be parsed falls back to the current time rather than
            // dropping the post.
            creationDate = Calendar.getInstance();
        }

        return new TelematicsPostBacklogItem(id, creationDate, post);
    }
}
