package io.telematics.lib.utility;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stateless helper for converting between epoch milliseconds, Calendars and the date strings
 * stored in the database, sent in posts and received from the cloud. The class is final and has
 * only static members.
 */
public final class DateTimeUtility {

    /**
     * Format of sample timestamps, post creation dates and sample pointInTime columns. Always
     * written in UTC with a fixed width, so comparing two strings as text (as the SQL in
     * TelematicsSQLiteHelper does) gives the same order as comparing the times. Example:
     * "2024-03-01 12:00:00.000+0000".
     */
    private static final String SAMPLE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSZ";

    /**
     * Format of journey dates and log lines, also written in UTC. Example: "2024-03-01 12:00:00 +0000".
     */
    private static final String FORMATTED_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";

    /**
     * Every format fromDateString accepts, tried in this order. The first two are the formats
     * written by this class; the others cover the cloud metadata StartTime and EndTime values in
     * ISO 8601 form, with or without a zone, and the legacy database rows without fraction or
     * zone. Text without a zone is read as UTC.
     */
    private static final String[] PARSABLE_DATE_FORMATS = {
            SAMPLE_DATE_FORMAT,
            FORMATTED_DATE_FORMAT,
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd HH:mm:ss"
    };

    /**
     * Fractional seconds of any length; fromDateString cuts or pads them to the three digits the
     * formats above expect, so ".5" is 500 ms and ".1234567" is 123 ms.
     */
    private static final Pattern FRACTIONAL_SECONDS_PATTERN = Pattern.compile("(\\d{2}:\\d{2}:\\d{2})\\.(\\d+)");

    /**
     * The AWS signature timestamp form, as in "20190101T120000Z".
     */
    private static final String AWS_SIGNATURE_DATE_FORMAT = "yyyyMMdd'T'HHmmss'Z'";
    private static final Pattern AWS_SIGNATURE_DATE_PATTERN = Pattern.compile("(\\d{8}T\\d{6}Z)");

    /**
     * The server time in an AWS signature error is the value in brackets, as in
     * "(20190101T120500Z - 5 min.)" or "(20190101T120500Z + 5 min.)".
     */
    private static final Pattern AWS_SERVER_DATE_PATTERN = Pattern.compile("\\((\\d{8}T\\d{6}Z)\\s*[+-]\\s*\\d+\\s*min");

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private DateTimeUtility() { /* only static members */ }

    /**
     * Returns a Calendar in the device's time zone set to the given instant.
     */
    public static Calendar fromEpochMilliseconds(long epochMilliseconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(epochMilliseconds);
        return calendar;
    }

    public static long calendarToEpochMilliseconds(Calendar calendar) {
        return calendar.getTimeInMillis();
    }

    /**
     * Formats the instant in UTC as "yyyy-MM-dd HH:mm:ss.SSSZ". A null calendar gives null.
     */
    public static String calendarToFormattedSampleDateString(Calendar calendar) {
        if (calendar == null) {
            return null;
        }
        return format(calendar, SAMPLE_DATE_FORMAT);
    }

    /**
     * Formats the instant in UTC as "yyyy-MM-dd HH:mm:ss Z". A null calendar gives null.
     */
    public static String calendarToFormattedString(Calendar calendar) {
        if (calendar == null) {
            return null;
        }
        return format(calendar, FORMATTED_DATE_FORMAT);
    }

    /**
     * Parses any of the formats written by this class, the cloud metadata times and the legacy
     * database times. The returned Calendar is in UTC; callers that want local fields set the
     * time zone themselves. Throws a ParseException for null or unparsable text.
     */
    public static Calendar fromDateString(String dateString) throws Exception {
        if (dateString == null) {
            throw new ParseException("Can not parse a null date string.", 0);
        }

        String text = normaliseFractionalSeconds(dateString.trim());
        for (String dateFormat : PARSABLE_DATE_FORMATS) {
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);
            formatter.setTimeZone(UTC);
            formatter.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = formatter.parse(text, position);
            // The whole text must be consumed, so trailing characters don't pass as a shorter format.
            if (date != null && position.getErrorIndex() < 0 && position.getIndex() == text.length()) {
                Calendar calendar = Calendar.getInstance(UTC);
                calendar.setTime(date);
                return calendar;
            }
        }

        throw new ParseException("Unparsable date string: " + dateString, 0);
    }

    /**
     * True when fromDateString can parse the text.
     */
    public static boolean isDateStringValid(String dateString) {
        try {
            fromDateString(dateString);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Whole minutes from "from" to "to", truncated towards zero: negative when "to" is earlier.
     * For example 119 seconds gives 1 and -119 seconds gives -1.
     */
    public static long minutesDifference(Calendar from, Calendar to) {
        return (to.getTimeInMillis() - from.getTimeInMillis()) / (60 * 1000);
    }

    /**
     * Duration from start to end as "HH:mm:ss", with hours not wrapping at 24. Returns an empty
     * string when either date is null.
     */
    public static String formattedTimeDifference(Calendar start, Calendar end) {
        if (start == null || end == null) {
            return "";
        }
        long totalSeconds = Math.abs(end.getTimeInMillis() - start.getTimeInMillis()) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Reads the clock skew from an AWS signature error such as
     * "Signature expired: 20190101T120000Z is now earlier than 20190101T120500Z (20190101T121000Z - 5 min.)"
     * or "Signature not yet current: 20190101T130000Z is still later than 20190101T121500Z (20190101T121000Z + 5 min.)".
     * The first timestamp is the request's signing time (the device clock) and the one in
     * brackets is the server time. Returns device minus server in seconds, the value
     * SDKGlobalConfiguration.setGlobalTimeOffset expects. Throws when the message does not carry
     * both times.
     */
    public static int getTimeOffsetInSecondsFromExceptionMessage(String exceptionMessage) throws Exception {
        if (exceptionMessage == null) {
            throw new Exception("Can not read a time offset from a null message.");
        }

        Matcher signatureMatcher = AWS_SIGNATURE_DATE_PATTERN.matcher(exceptionMessage);
        Matcher serverMatcher = AWS_SERVER_DATE_PATTERN.matcher(exceptionMessage);
        if (!signatureMatcher.find() || !serverMatcher.find()) {
            throw new Exception("Could not find the signature and server times in message: " + exceptionMessage);
        }

        SimpleDateFormat formatter = new SimpleDateFormat(AWS_SIGNATURE_DATE_FORMAT, Locale.US);
        formatter.setTimeZone(UTC);
        formatter.setLenient(false);
        Date deviceTime = formatter.parse(signatureMatcher.group(1));
        Date serverTime = formatter.parse(serverMatcher.group(1));

        return (int) ((deviceTime.getTime() - serverTime.getTime()) / 1000);
    }

    private static String format(Calendar calendar, String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);
        formatter.setTimeZone(UTC);
        return formatter.format(calendar.getTime());
    }

    private static String normaliseFractionalSeconds(String text) {
        Matcher matcher = FRACTIONAL_SECONDS_PATTERN.matcher(text);
        if (!matcher.find()) {
            return text;
        }
        String fraction = (matcher.group(2) + "00").substring(0, 3);
        return text.substring(0, matcher.start()) + matcher.group(1) + "." + fraction + text.substring(matcher.end());
    }
}
