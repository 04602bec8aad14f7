/*
 * Holds one stored post awaiting upload: its repository id, its creation time and its body.
 * TelematicsBacklogPoster uses the id to delete the item and the creation time to discard it at
 * 7200 minutes old.
 */
package io.telematics.lib.synchronisation;

import java.util.Calendar;

public class TelematicsPostBacklogItem {
    private int databaseId;
    private Calendar creationDate;
    private String post;

    public TelematicsPostBacklogItem(int databaseId, Calendar date, String postLine) {
        this.databaseId = databaseId;
        this.creationDate = date;
        this.post = postLine;
    }

    public int getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(int databaseId) {
        this.databaseId = databaseId;
    }

    /**
     * Package-private, so only code in this package reads the creation time.
     */
    Calendar getCreationDate() {
        return creationDate;
    }

    public String getPost() {
        return post;
    }

    public void setPost(String post) {
        this.post = post;
    }
}
