/*
 * Formats each logback event as one comma-separated line. The fields are epoch milliseconds, the
 * time via DateTimeUtility, a fixed library version, the level, thread id and name, then tag and
 * message. Tag and message are split from the "tag:message" text FileLoggingTree writes.
 */
package io.telematics.lib.diagnostics;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.LayoutBase;

import io.telematics.lib.utility.DateTimeUtility;

import java.util.Calendar;

/**
 * Layout for Telematics logs.
 */
class TelematicsLogLayout extends LayoutBase<ILoggingEvent> {

    private static final String telematicsLibraryVersion = "5.5.0";

    @Override
    public String doLayout(ILoggingEvent event) {
        StringBuilder sbuf = new StringBuilder(128);
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.setTimeInMillis(event.getTimeStamp());
        String eventTimestamp = DateTimeUtility.calendarToFormattedString(calendar);
        String eventTag = getTag(event.getFormattedMessage());
        String eventMessage = getMessage(event.getFormattedMessage());
        sbuf.append(event.getTimeStamp()).append(", ");
        sbuf.append(eventTimestamp).append(", ");
        sbuf.append(telematicsLibraryVersion).append(", ");
        sbuf.append(event.getLevel()).append(", ");
        // The id belongs to the thread running doLayout, while the name is the one recorded on the
        // event.
        sbuf.append("[").append(Thread.currentThread().getId()).append("] ").append(event.getThreadName()).append(", ");
        sbuf.append(eventTag).append(", ");
        sbuf.append(eventMessage).append("\n");
        return sbuf.toString();
    }

    private String getTag(String formattedMessage) {
        String tag = "[NO TAG]";
        // Example: "LogUploader:Uploading log archives" gives tag "LogUploader" and message
        // "Uploading log archives". Text with no colon gets "[NO TAG]" and is kept whole, and
        // colons after the first stay in the message.
        if (formattedMessage.contains(":")) {
            tag = formattedMessage.split(":")[0];
        }

        return tag;
    }

    private String getMessage(String formattedMessage) {
        String message = formattedMessage;
        if (formattedMessage.contains(":")) {
            message = formattedMessage.substring(formattedMessage.indexOf(":") + 1);
        }
        return message;
    }
}
