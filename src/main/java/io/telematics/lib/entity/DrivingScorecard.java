/*
 * Turns a received server Score into a map of DrivingScore objects keyed by the DrivingScoreType
 * names, with the overall notes kept alongside. Lookups go through getScore, which returns null
 * for any type that was not added.
 */
package io.telematics.lib.entity;

import io.telematics.telematicsClient.model.Score;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Encapsulates a collection of {@link DrivingScore}s
 */
public class DrivingScorecard implements Serializable {

    private String notes;
    private Map<String, DrivingScore> scores;

    private static final String NO_SCORECARD = "No scorecard available yet";

    private DrivingScorecard(String notes) {
        this.notes = notes;
        this.scores = new HashMap<>();
    }

    public static DrivingScorecard fromReceivedScore(Score receivedScore) {
        // With no score received, the card carries a fixed notes message and an empty map, so
        // every getScore call returns null.
        if(receivedScore == null)
            return  new DrivingScorecard(NO_SCORECARD);

        DrivingScorecard result = new DrivingScorecard(receivedScore.getNotes());

        result.addScore(new DrivingScore(DrivingScoreType.Distance,receivedScore.getDistance(),receivedScore.getDistancenotes()));
        result.addScore(new DrivingScore(DrivingScoreType.TimeOfDay,receivedScore.getTimeofday(), receivedScore.getTimeofdaynotes()));
        result.addScore(new DrivingScore(DrivingScoreType.Speed,receivedScore.getSpeed(),receivedScore.getSpeednotes()));
        result.addScore(new DrivingScore(DrivingScoreType.Smoothness,receivedScore.getSmoothness(),receivedScore.getSmoothnessnotes()));
        result.addScore(new DrivingScore(DrivingScoreType.Distraction,receivedScore.getDistraction(),receivedScore.getDistractionnotes()));
        // Progress has no notes read for it and gets an empty string instead.
        result.addScore(new DrivingScore(DrivingScoreType.Progress,receivedScore.getProgress(),""));
        result.addScore(new DrivingScore(DrivingScoreType.PhoneUse, receivedScore.getPhoneusage(), receivedScore.getPhoneusageNotes()));

        return result;
    }

    public String getNotes() {
        return notes;
    }

    /**
     * A second score with the same type replaces the first, so the map holds at most one entry per
     * type.
     */
    private void addScore(DrivingScore score) {
        String type = score.getType();
        if(scores.containsKey(type))
            scores.remove(type);
        scores.put(type,score);
    }

    public DrivingScore getScore(String type) {
        if(scores.containsKey(type))
            return scores.get(type);
        else
            return null;
    }

    @Override
    public String toString() {
        // Scores print in HashMap order, which does not follow insertion order.
        return "DrivingScorecard{notes:['" + notes + "'], scores:[" + this.scores + "]}";
    }
}
