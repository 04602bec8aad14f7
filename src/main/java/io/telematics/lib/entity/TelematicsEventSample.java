package io.telematics.lib.entity;

import androidx.annotation.StringDef;

import com.amazonaws.services.cognitoidentity.model.InvalidParameterException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.telematics.lib.utility.DateTimeUtility;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Calendar;

/**
 * Instances represent an event that occurred during a journey
 */
public final class TelematicsEventSample
    extends Sample
{
    /**
     * The sample type
     */
    private static final String SAMPLE_TYPE = "EVENT";

    /**
     * This is the delimiter used for any event notes
     */
    public static final String NOTE_FIELD_DELIMITER = "|";
    /**
     * The pipe is a regex alternation character, so it is wrapped in a character class to split on
     * a literal "|".
     */
    private static final String NOTES_SPLIT_EXPRESSION = "[" + NOTE_FIELD_DELIMITER + "]";

    /**
     * The range of codes that the recorder recognises
     */
    static final String AUDIO_INPUT = "AUDIO_INPUT";
    public static final String AUDIO_OUTPUT = "AUDIO_OUTPUT";
    public static final String LOCATION_SERVICE_SWITCHED_ON = "LSON";
    static final String LOCATION_SERVICE_SWITCHED_UNKNOWN = "UNKNOWN";
    public static final String LOCATION_SERVICE_SWITCHED_OFF = "LSOFF";
    public static final String LOCATION_SERVICE_DENIED = "LS_DENIED";
    public static final String DETECTED_ACTIVITY_DENIED = "DA_DENIED";
    public static final String PHONE_CALL_INCOMING = "CALL_INCOMING";
    public static final String PHONE_CALL_INCOMING_CONNECTED = "CALL_INCOMING_CONNECTED";
    public static final String PHONE_CALL_OUTGOING = "CALL_OUTGOING";
    public static final String PHONE_CALL_ENDED = "CALL_ENDED";
    static final String PHONE_CALL_CONNECTED_SINCE_BEFORE_RECORDING = "CALL_CONNECTED";
    public static final String IS_PASSENGER = "IS_PASSENGER";
    public static final String RECORDING_STARTED = "REC_ON";
    public static final String RECORDING_STOPPED = "REC_OFF";
    public static final String SERVICE_STARTED = "SVC_START";
    public static final String SERVICE_STOPPED = "SVC_STOP";
    public static final String SERVICE_REBOOT = "SVC_REBOOT";
    public static final String TRIGGER_ACTIVATED = "TRIG_ON";
    public static final String TRIGGER_DEACTIVATED = "TRIG_OFF";
    public static final String UPDATED = "SVC_UPDT";
    public static final String BATTERY_OPTIMISATION_CHECK = "BO_CHK";
    public static final String BATTERY_OPTIMISATION_IN_EFFECT = "BO_ON";
    public static final String BATTERY_OPTIMISATION_IGNORED = "BO_OFF";
    public static final String DETECTED_ACTIVITY = "MACT";
    public static final String SETTINGS_HEARTBEAT = "SETTINGS_HEARTBEAT";

    /**
     * Simple list used to validate given event codes
     */
    public static final String[] EVENT_CODES = new String[]{
            LOCATION_SERVICE_SWITCHED_ON,
            LOCATION_SERVICE_SWITCHED_OFF,
            AUDIO_INPUT,
            AUDIO_OUTPUT,
            LOCATION_SERVICE_SWITCHED_UNKNOWN,
            PHONE_CALL_INCOMING,
            PHONE_CALL_INCOMING_CONNECTED,
            PHONE_CALL_OUTGOING,
            PHONE_CALL_ENDED,
            PHONE_CALL_CONNECTED_SINCE_BEFORE_RECORDING,
            RECORDING_STARTED,
            RECORDING_STOPPED,
            SERVICE_STARTED,
            SERVICE_STOPPED,
            SERVICE_REBOOT,
            TRIGGER_ACTIVATED,
            TRIGGER_DEACTIVATED,
            UPDATED,
            BATTERY_OPTIMISATION_CHECK,
            BATTERY_OPTIMISATION_IN_EFFECT,
            BATTERY_OPTIMISATION_IGNORED,
            DETECTED_ACTIVITY,
            DETECTED_ACTIVITY_DENIED,
            LOCATION_SERVICE_DENIED,
            IS_PASSENGER,
            SETTINGS_HEARTBEAT};

    /**
     * Enforces the event code as one of the predetermined values
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({LOCATION_SERVICE_SWITCHED_ON,
            LOCATION_SERVICE_SWITCHED_OFF,
            PHONE_CALL_INCOMING,
            PHONE_CALL_INCOMING_CONNECTED,
            PHONE_CALL_OUTGOING,
            PHONE_CALL_ENDED,
            PHONE_CALL_CONNECTED_SINCE_BEFORE_RECORDING,
            RECORDING_STARTED,
            RECORDING_STOPPED,
            SERVICE_STARTED,
            SERVICE_STOPPED,
            SERVICE_REBOOT,
            TRIGGER_ACTIVATED,
            TRIGGER_DEACTIVATED,
            UPDATED,
            BATTERY_OPTIMISATION_CHECK,
            BATTERY_OPTIMISATION_IN_EFFECT,
            BATTERY_OPTIMISATION_IGNORED,
            DETECTED_ACTIVITY,
            PHONE_CALL_INCOMING_CONNECTED,
            LOCATION_SERVICE_SWITCHED_UNKNOWN,
            DETECTED_ACTIVITY_DENIED,
            LOCATION_SERVICE_DENIED,
            IS_PASSENGER,
            SETTINGS_HEARTBEAT})
    public  @interface TelematicsEventCodes {}

    @Expose
    @SerializedName("event_code")
    private final String eventCode;

    @Expose
    @SerializedName("f_0")
    private final String f0;

    @Expose
    @SerializedName("f_1")
    private final String f1;

    private final String notes;

    private TelematicsEventSample(int id,
                                  long timestamp,
                                  long sampleTimestamp,
                                  String eventCode,
                                  String notes,
                                  boolean sentToServer)
    {
        super(SAMPLE_TYPE, timestamp, sampleTimestamp, id, sentToServer);
        this.eventCode = eventCode;
        this.notes = notes;

        // notes must not be null, since contains is called on it directly.
        if (notes.contains(NOTE_FIELD_DELIMITER))
        {
            // split drops trailing empty strings. "speed|90" gives f0 "speed" and f1 "90".
            // "speed|" yields only "speed", so f1 is null. For "a|b|c", "c" is kept only in notes.
            // "|" yields no parts at all, so f0 is "" and f1 null.
            String[] parts= notes.split(NOTES_SPLIT_EXPRESSION);
            this.f0 = parts.length > 0? parts[0] : "";
            this.f1 = parts.length > 1? parts[1] : null;
        }
        else
        {
            // Without a delimiter the whole note becomes f0 and f1 stays null.
            this.f0 = notes;
            this.f1 = null;
        }
    }

    /**
     * Gets a new TelematicsEventSample instance for the given code, using the current epoch
     * milliseconds as the timestamps.
     *
     * @param eventCode the event code. See constants for values.
     * @param notes any notes you wish to record along with the event.
     */
    public static TelematicsEventSample forEventThatOccurredNow(@TelematicsEventCodes String eventCode,
                                                               String notes)
    {
        // currentTimeMillis is read twice, so the two timestamps can differ by a millisecond or
        // so.
        return new TelematicsEventSample(0,
                System.currentTimeMillis(),
                System.currentTimeMillis(),
                eventCode,
                notes,
                false);
    }

    /**
     * Constructs a TelematicsEventSample from database values.

     @param id the record ID in the database.
     @param timestamp the time the sample was taken
     @param sampleTimestamp the time the event occurred
     @param eventCode one of the predetermined values from TelematicsEventSample.
     @param notes the notes given to the event.
     @param sentToServer true/false if the event was sent to the server.
     */
    public static TelematicsEventSample fromDatabase(int id,
                                                     Calendar timestamp,
                                                     Calendar sampleTimestamp,
                                                     String eventCode,
                                                     String notes,
                                                     boolean sentToServer)
    {
        return new TelematicsEventSample(id,
                DateTimeUtility.calendarToEpochMilliseconds(timestamp),
                DateTimeUtility.calendarToEpochMilliseconds(sampleTimestamp),
                eventCode,
                notes,
                sentToServer);
    }

    /**
     * Returns the matching event code for the given string if it matches
     * one of the ones stored in this class.
     * @param code the string from the sample
     * @return the associated event code.
     * @throws InvalidParameterException if the provided code is null, empty or does not match one of the
     * code constants.
     */
    public static String getEventCodeForString(String code)
        throws InvalidParameterException
    {
        if (code == null || code.isEmpty())
        {
            throw new InvalidParameterException("The provided code is null or empty. It must match an event code.");
        }

        // Only EVENT_CODES is searched, not the @StringDef list, so a code that appears only in
        // the annotation is rejected.
        for (String eventCode :
                EVENT_CODES)
        {
            // Matching ignores case and returns the constant's own spelling. For example, "rec_on"
            // gives "REC_ON".
            if (code.equalsIgnoreCase(eventCode))
            {
                return eventCode;
            }
        }

        throw new InvalidParameterException("The provided code does not match any known event code.");
    }

    public String getEventCode()
    {
        return eventCode;
    }

    public String getNotes()
    {
        return notes;
    }

    String getF0() {
        return f0;
    }

    public String getF1() {
        return f1;
    }
}
