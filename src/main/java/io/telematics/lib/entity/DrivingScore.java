package io.telematics.lib.entity;

import java.io.Serializable;

/**
 * Represents a driving behaviour score
 */
public class DrivingScore implements Serializable {

    private String type;
    private float score;
    private String notes;

    /**
     * No argument is checked; type and notes may be null.
     */
    public DrivingScore(String type, float score, String notes) {
        this.type = type;
        this.score = score;
        this.notes = notes;
    }

    /**
     * The type of score this instance represents, such as "Speed", "Distance", etc.
     * @return the score type name
     */
    public String getType() {
        return type;
    }

    public float getScore() {
        return score;
    }

    public String getNotes() {
        return notes;
    }

    @Override
    public String toString() {
        // Example: "Type: [Speed], Score: [4.5], Notes: [null]". Null notes print as "null".
        return "Type: [" + getType() + "], Score: [" + getScore() + "], Notes: [" + getNotes() + "]";
    }
}
