package io.telematics.lib.configuration;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.telematics.lib.R;

import java.io.Serializable;
import java.util.Locale;

/**
 * Represents the configuration of a notification, such as the
 * DVP (Driver vs Passenger) recording notification, including
 * its channel, texts, colours and icons.
 */
public class NotificationConfiguration implements Serializable {

    /**
     * Placeholder order and types must match the argument list in toString: %d takes the ints and
     * %b the boolean. Passing a String to %d throws IllegalFormatConversionException at runtime,
     * so keep both lists in step when adding a field.
     */
    private static final String toStringTemplate =
            "Id = [%d], " +
            "Notification Channel Id = [%s], " +
            "Notification Channel Name = [%s], " +
            "Title Text = [%s], " +
            "Content Text = [%s], " +
            "Ticker Text = [%s], " +
            "Background Color = [%d], " +
            "Text Color = [%d], " +
            "Small Icon = [%d], " +
            "Large Icon = [%d], " +
            "High Priority = [%b]";

    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("notificationChannelId")
    private String notificationChannelId;

    @Expose
    @SerializedName("notificationChannelName")
    private String notificationChannelName;

    @Expose
    @SerializedName("titleText")
    private String titleText;

    @Expose
    @SerializedName("contentText")
    private String contentText;

    @Expose
    @SerializedName("tickerText")
    private String tickerText;

    @Expose
    @SerializedName("backgroundColour")
    private int backgroundColour;

    /**
     * The JSON key is "textColour" while the field is textColor. The SerializedName value decides
     * the key, so renaming the field leaves the JSON unchanged, but editing the annotation changes
     * it.
     */
    @Expose
    @SerializedName("textColour")
    private int textColor;

    @Expose
    @SerializedName("smallIconResourceId")
    private int smallIconResourceId;

    @Expose
    @SerializedName("largeIconResourceId")
    private int largeIconResourceId;

    @Expose
    @SerializedName("highPriority")
    private boolean highPriority;

    /**
     * Private, so code creates instances only through the Builder. The arguments are stored as
     * given, with no checks.
     */
    private NotificationConfiguration(int id,
                              String notificationChannelId,
                              String notificationChannelName,
                              String titleText,
                              String contentText,
                              String tickerText,
                              int backgroundColour,
                              int textColor,
                              int smallIconResourceId,
                              int largeIconResourceId,
                              boolean highPriority) {
        this.id = id;
        this.notificationChannelId = notificationChannelId;
        this.notificationChannelName = notificationChannelName;
        this.titleText = titleText;
        this.contentText = contentText;
        this.tickerText = tickerText;
        this.backgroundColour = backgroundColour;
        this.textColor = textColor;
        this.smallIconResourceId = smallIconResourceId;
        this.largeIconResourceId = largeIconResourceId;
        this.highPriority = highPriority;
    }

    /**
     * Creates a new instance of {@link NotificationConfiguration}
     * from an existing one.
     *
     * @param notificationConfiguration The {@link NotificationConfiguration}
     *                                  to copy.
     */
    static NotificationConfiguration fromNotificationConfiguration(NotificationConfiguration notificationConfiguration) {

        // Copies every field into a fresh instance through the Builder. Each setter overrides the
        // Builder's default colours and small icon, so the copy keeps the source's values even
        // when they are 0. The argument must not be null. Strings are shared, which does no harm
        // since String is immutable.
        return new NotificationConfiguration.Builder()
                .setNotificationChannelId(notificationConfiguration.getNotificationChannelId())
                .setNotificationChannelName(notificationConfiguration.getNotificationChannelName())
                .setTitleText(notificationConfiguration.getTitleText())
                .setContentText(notificationConfiguration.getContentText())
                .setTickerText(notificationConfiguration.getTickerText())
                .setId(notificationConfiguration.getId())
                .setBackgroundColour(notificationConfiguration.getBackgroundColour())
                .setTextColour(notificationConfiguration.getTextColour())
                .setSmallIconResourceId(notificationConfiguration.smallIconResourceId)
                .setLargeIconResourceId(notificationConfiguration.largeIconResourceId)
                .setHighPriority(notificationConfiguration.highPriority)
                .build();
    }

    /**
     * Return the text content for the notification title.
     *
     * @return The current title text.
     */
    public String getTitleText() {
        return titleText;
    }

    /**
     * Return the text content for the notification content.
     *
     * @return The current notification content text.
     */
    public String getContentText() {
        return contentText;
    }

    /**
     * Return the resource pointer for the background colour
     * to set on the notification.
     *
     * @return The current background colour.
     */
    public int getBackgroundColour() {
        return backgroundColour;
    }

    /**
     * Private, yet still reachable from the nested Builder. Both copy methods use it to carry the
     * text colour across.
     */
    private int getTextColour() {
        return textColor;
    }

    /**
     * Return the notification channel ID for the pop-up.
     *
     * @return The current notification channel's ID
     */
    public String getNotificationChannelId() {
        return notificationChannelId;
    }

    /**
     * Return the notification channel name for the pop-up.
     *
     * @return The current notification channel's name
     */
    public String getNotificationChannelName() {
        return notificationChannelName;
    }

    /**
     * Return the ticker content for the notification.
     *
     * @return The current notification ticker text.
     */
    public String getTickerText() {
        return tickerText;
    }

    /**
     * Return the resource pointer for the small icon
     * of the notification.
     *
     * @return The current small icon resource.
     */
    public int getSmallIconResourceId() {
        return smallIconResourceId;
    }

    /**
     * Return the resource pointer for the large icon
     * of the notification.
     *
     * @return The current large icon resource.
     */
    public int getLargeIconResourceId() {
        return largeIconResourceId;
    }

    /**
     * Returns the id of this notification.
     *
     * @return an id for this notification
     */
    public int getId() {
        return id;
    }

    /**
     * Returns whether this notification is a high
     * priority notification.
     *
     * @return is a high priority notification
     */
    public boolean isHighPriority() {
        return highPriority;
    }

    @Override
    public String toString() {
        // A fixed locale keeps the formatted numbers independent of the device's default locale,
        // which could otherwise change the digits used.
        return String.format(Locale.UK,
                toStringTemplate,
                id,
                notificationChannelId,
                notificationChannelName,
                titleText,
                contentText,
                tickerText,
                backgroundColour,
                textColor,
                smallIconResourceId,
                largeIconResourceId,
                highPriority);
    }

    /**
     * Builds an instance of type {@link NotificationConfiguration}.
     */
    public static class Builder {
        /**
         * Left at 0 when setId is never called. Nothing here rejects the same id being used by two
         * configurations.
         */
        private int id;
        private String notificationChannelId;
        private String notificationChannelName;
        private String titleText;
        private String contentText;
        private String tickerText;
        /**
         * These three fields default to library resources. largeIconResourceId stays 0, which is
         * never a valid Android resource id, and the strings stay null.
         */
        private int backgroundColour = R.color.telematics_default_notification_background;
        private int textColour = R.color.telematics_default_notification_text;
        private int smallIconResourceId = R.drawable.ic_smartdrive;
        private int largeIconResourceId;
        private boolean highPriority;

        /**
         * Does the same field-by-field copy as the outer fromNotificationConfiguration, but
         * returns the Builder unbuilt so callers can change some fields first. A new field must be
         * added to both copies, the constructor, build and toString.
         */
        public static Builder fromNotificationConfiguration(NotificationConfiguration notificationConfiguration) {
            return new Builder()
                    .setNotificationChannelId(notificationConfiguration.getNotificationChannelId())
                    .setNotificationChannelName(notificationConfiguration.getNotificationChannelName())
                    .setTitleText(notificationConfiguration.getTitleText())
                    .setContentText(notificationConfiguration.getContentText())
                    .setTickerText(notificationConfiguration.getTickerText())
                    .setId(notificationConfiguration.getId())
                    .setBackgroundColour(notificationConfiguration.getBackgroundColour())
                    .setTextColour(notificationConfiguration.getTextColour())
                    .setSmallIconResourceId(notificationConfiguration.smallIconResourceId)
                    .setLargeIconResourceId(notificationConfiguration.largeIconResourceId)
                    .setHighPriority(notificationConfiguration.isHighPriority());
        }

        /**
         * Set the id of this notification.
         *
         * @return This builder.
         */
        public Builder setId(int id) {
            this.id = id;
            return this;
        }

        /**
         * Set the text content for the notification title.
         *
         * @return This builder.
         */
        public Builder setTitleText(String titleText) {
            this.titleText = titleText;
            return this;
        }

        /**
         * Set the text content for the notification content.
         *
         * @return This builder.
         */
        public Builder setContentText(String contentText) {
            this.contentText = contentText;
            return this;
        }

        /**
         * Set the resource pointer for the background colour
         * to set on the notification.
         *
         * @return This builder.
         */
        public Builder setBackgroundColour(int backgroundColour) {
            this.backgroundColour = backgroundColour;
            return this;
        }

        /**
         * Set the resource ID for the color of notification text.
         *
         * @return This builder.
         */
        public Builder setTextColour(int textColour) {
            this.textColour = textColour;
            return this;
        }

        /**
         * Set the notification channel ID for the pop-up.
         *
         * @return This builder.
         */
        public Builder setNotificationChannelId(String notificationChannelId) {
            this.notificationChannelId = notificationChannelId;
            return this;
        }

        /**
         * Set the notification channel name for the pop-up.
         *
         * @return This builder.
         */
        public Builder setNotificationChannelName(String notificationChannelName) {
            this.notificationChannelName = notificationChannelName;
            return this;
        }

        /**
         * Set the ticker content for the notification.
         *
         * @return This builder.
         */
        public Builder setTickerText(String tickerText) {
            this.tickerText = tickerText;
            return this;
        }

        /**
         * Set the resource pointer for the small icon
         * of the notification.
         *
         * @return This builder.
         */
        public Builder setSmallIconResourceId(int smallIconResourceId) {
            this.smallIconResourceId = smallIconResourceId;
            return this;
        }

        /**
         * Set the resource pointer for the large icon
         * of the notification.
         *
         * @return This builder.
         */
        public Builder setLargeIconResourceId(int largeIconResourceId) {
            this.largeIconResourceId = largeIconResourceId;
            return this;
        }

        /**
         * Set whether this notification is a high
         * priority notification.
         *
         * @return This builder.
         */
        public Builder setHighPriority(boolean highPriority) {
            this.highPriority = highPriority;
            return this;
        }

        /**
         * Generates an instance of {@link NotificationConfiguration} from
         * the builder properties.
         *
         * @return The generated notification configuration.
         */
        public NotificationConfiguration build() {
            // No field is validated, so null channel ids or texts pass straight through. The
            // Builder can be reused, and each call yields a separate instance.
            return new NotificationConfiguration(id,
                    notificationChannelId,
                    notificationChannelName,
                    titleText,
                    contentText,
                    tickerText,
                    backgroundColour,
                    textColour,
                    smallIconResourceId,
                    largeIconResourceId,
                    highPriority);
        }
    }
}
