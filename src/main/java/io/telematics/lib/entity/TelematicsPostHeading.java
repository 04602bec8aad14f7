package io.telematics.lib.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The heading that is set on telematics posts to describe the app and device that provided
 * the samples of the post.
 */
public class TelematicsPostHeading {

    /**
     * The version of the Telematics Library that provided the samples for this post.
     */
    @Expose
    @SerializedName("telematicsversion")
    private String telematicsVersion;

    /**
     * The Android OS information of the device.
     */
    @Expose
    @SerializedName("phoneos")
    private String phoneOS;
    /**
     * The build of the app that provided the samples.
     */
    @Expose @SerializedName("appbuild")
    private String appBuild;
    /**
     * The model of the device that gathered the samples.
     */
    @Expose @SerializedName("phonemodel")
    private String phoneModel;

    /**
     * The identifier of the device.
     */
    @Expose @SerializedName("phoneid")
    private String phoneId;

    /**
     * The identifier of the app that has requested that samples be collected.
     */
    @Expose @SerializedName("appidentifier")
    private String appId;

    /**
     * Instances come only from Builder, so every field has passed through the "UNKNOWN" defaulting
     * in build().
     */
    private TelematicsPostHeading(){}

    public String getPhoneOS() {
        return phoneOS;
    }

    /**
     * Private setters are called only from Builder.build(), so a built heading has no public way
     * to change its values.
     */
    private void setPhoneOS(String phoneOS) {
        this.phoneOS = phoneOS;
    }

    public String getAppBuild() {
        return appBuild;
    }

    private void setAppBuild(String appBuild) {
        this.appBuild = appBuild;
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    private void setPhoneModel(String phoneModel) {
        this.phoneModel = phoneModel;
    }

    public String getTelematicsVersion() {
        return telematicsVersion;
    }

    private void setTelematicsVersion(String telematicsVersion) {
        this.telematicsVersion = telematicsVersion;
    }

    public String getPhoneId() {
        return phoneId;
    }

    private void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    public String getAppId() {
        return appId;
    }

    private void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Builds a {@code TelematicsPostHeading} instance.
     */
    public static class Builder{

        /**
         * These start as null. Any value left unset here becomes "UNKNOWN" when build() runs.
         */
        private String telematicsVersion;
        private String phoneOS;
        private String appBuild;
        private String phoneModel;
        private String phoneId;
        private String appId;

        /**
         * Sets the Android OS information of the device.
         * @param phoneOS The Android OS information.
         * @return This builder.
         */
        public Builder setPhoneOS(String phoneOS) {
            this.phoneOS = phoneOS;
            return this;
        }

        /**
         * Sets the build of the app that provided the samples for this post.
         * @param appBuild The app build.
         * @return This builder.
         */
        public Builder setAppBuild(String appBuild) {
            this.appBuild = appBuild;
            return this;
        }

        /**
         * Sets the model of the device that gathered the samples.
         * @param phoneModel The name of the OEM and model name of the device.
         * @return This builder.
         */
        public Builder setPhoneModel(String phoneModel) {
            this.phoneModel = phoneModel;
            return this;
        }

        /**
         * Sets the version of the Telematics Library that provided the samples for this post.
         * @param telematicsVersion The library version.
         * @return This builder.
         */
        public Builder setTelematicsVersion(String telematicsVersion) {
            this.telematicsVersion = telematicsVersion;
            return this;
        }

        /**
         * Sets the identifier of the client device.
         * @param phoneId The device identifier.
         * @return This builder.
         */
        public Builder setPhoneId(String phoneId) {
            this.phoneId = phoneId;
            return this;
        }

        /**
         * Sets the identifier of the app that has requested that samples be collected.
         * @param appId The app identifier.
         * @return This builder.
         */
        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        /**
         * Creates a {@code TelematicsPostHeading} from the values set; any value that is null or
         * empty becomes "UNKNOWN".
         * @return The new heading.
         */
        public TelematicsPostHeading build(){
            // Each field is checked on its own and only null or zero-length strings are replaced.
            // For example, setPhoneModel("") gives "UNKNOWN", while setPhoneModel(" ") keeps the
            // single space.
            TelematicsPostHeading header = new TelematicsPostHeading();
            header.setAppBuild(appBuild == null || appBuild.isEmpty() ? "UNKNOWN" : appBuild);
            header.setPhoneOS(phoneOS == null || phoneOS.isEmpty() ? "UNKNOWN" : phoneOS);
            header.setPhoneModel(phoneModel == null || phoneModel.isEmpty() ? "UNKNOWN" : phoneModel);
            header.setTelematicsVersion(telematicsVersion == null || telematicsVersion.isEmpty() ? "UNKNOWN" : telematicsVersion);
            header.setPhoneId(phoneId == null || phoneId.isEmpty() ? "UNKNOWN" : phoneId);
            header.setAppId(appId == null || appId.isEmpty() ? "UNKNOWN" : appId);
            // Every call returns a new heading. The builder keeps its values, so it can be reused
            // to build more headings.
            return header;
        }
    }
}
