/*
 * Holds the identifiers and keys that identify this installation to the server. Instances are
 * built through the nested builder, and no setters change them afterwards. The builder fills unset
 * strings with empty strings, except deviceKey and installationId, which stay as given and may be
 * null. equals and hashCode treat a null device key or installation ID as an empty string, so such
 * instances still compare consistently. getCloudRegionName derives a region prefix from the
 * telematics ID.
 */
package io.telematics.lib.security;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

public class AuthenticationCredentials implements Serializable {

    private String apiKey;
    private String userId;
    private String deviceKey;
    private String telematicsId;
    private String installationId;
    private String identityPoolId;
    private String authenticationToken;
    private String authenticationProvider;
    /**
     * The report run evaluator reads this flag, together with a non-empty installation ID, to
     * decide whether reports may run.
     */
    private boolean isRegisteredWithServer;

    /**
     * Private so that instances come only from the builder. The parameter order differs from the
     * field order, so build must pass its arguments in exactly this sequence.
     */
    private AuthenticationCredentials(String authenticationProvider, String authenticationToken, String apiKey,
                                      String installationId, String userId, String identityPoolId,
                                      String telematicsId, String deviceKey, boolean isRegisteredWithServer) {
        this.apiKey = apiKey;
        this.userId = userId;
        this.deviceKey = deviceKey;
        this.telematicsId = telematicsId;
        this.installationId = installationId;
        this.identityPoolId = identityPoolId;

        this.authenticationToken = authenticationToken;
        this.authenticationProvider = authenticationProvider;

        this.isRegisteredWithServer = isRegisteredWithServer;

    }

    public String getAuthenticationProvider() {
        return authenticationProvider;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getUserId() {
        return userId;
    }

    public String getIdentityPoolId() {
        return identityPoolId;
    }

    public String getInstallationId() {
        return installationId;
    }

    public String getTelematicsId() {
        return telematicsId;
    }

    /**
     * Returns the text before the first colon, e.g. "eu-west-1:abc" gives "eu-west-1". A null ID
     * or one without a colon gives "". A leading colon also gives "", because the first element of
     * the split is empty.
     */
    public String getCloudRegionName() {
        if (telematicsId != null  && telematicsId.contains(":")) {
            return telematicsId.split(":")[0];
        }
        return "";
    }

    public boolean isRegisteredWithServer() {
        return isRegisteredWithServer;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    /**
     * Null fields print as UNKNOWN rather than null. The boolean flag prints as true or false
     * through %b.
     */
    @Override
    public String toString() {
        return String.format(Locale.UK, "Installation ID = [%s], Device Key = [%s], Authentication Provider = [%s], Authentication Token = [%s], API Key = [%s], User ID = [%s], Identity Pool ID = [%s], Telematics ID = [%s], Is Registered with Server = [%b]",
                installationId == null ? "UNKNOWN" : installationId,
                deviceKey == null ? "UNKNOWN" : deviceKey,
                authenticationProvider == null ? "UNKNOWN" : authenticationProvider,
                authenticationToken == null ? "UNKNOWN" : authenticationToken,
                apiKey == null ? "UNKNOWN" : apiKey,
                userId == null ? "UNKNOWN" : userId,
                identityPoolId == null ? "UNKNOWN" : identityPoolId,
                telematicsId == null ? "UNKNOWN" : telematicsId,
                isRegisteredWithServer);
    }

    /**
     * Compares all nine fields. deviceKey and installationId are compared after null becomes "",
     * so a builder given a null device key equals one given "". The other strings are compared
     * directly on this instance, so they must be non-null here; the builder defaults provide that
     * unless a setter passes null.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof AuthenticationCredentials) {
            AuthenticationCredentials compare = (AuthenticationCredentials) obj;
            String deviceKeyOrEmpty = deviceKey != null ? deviceKey : "";
            String otherDeviceKeyOrEmpty = compare.deviceKey != null ? compare.deviceKey : "";
            String installationIdOrEmpty = installationId != null ? installationId : "";
            String otherInstallationIdOrEmpty = compare.installationId != null ? compare.installationId : "";
            return (apiKey.equals(compare.apiKey) &&
                    authenticationProvider.equals(compare.authenticationProvider) &&
                    authenticationToken.equals(compare.authenticationToken) &&
                    deviceKeyOrEmpty.equals(otherDeviceKeyOrEmpty) &&
                    identityPoolId.equals(compare.identityPoolId) &&
                    installationIdOrEmpty.equals(otherInstallationIdOrEmpty) &&
                    isRegisteredWithServer == compare.isRegisteredWithServer &&
                    telematicsId.equals(compare.telematicsId) &&
                    userId.equals(compare.userId));
        }
        return false;
    }

    /**
     * Hashes the fields that equals compares, with a null deviceKey or installationId taken as "".
     */
    @Override
    public int hashCode() {
        return Objects.hash(apiKey, authenticationProvider, authenticationToken, deviceKey != null ? deviceKey : "",
                identityPoolId, installationId != null ? installationId : "", isRegisteredWithServer, telematicsId, userId);
    }

    // Nested builder class
    public static class AuthenticationCredentialsBuilder {
        /**
         * Neither deviceKey nor installationId has a default here, because the builder constructor
         * requires both.
         */
        private String deviceKey;
        /**
         * Empty-string defaults let build succeed with only the two constructor arguments set, and
         * they keep equals from dereferencing null in these fields.
         */
        private String apiKey = "";
        private String userId = "";
        private String telematicsId = "";
        private String installationId;
        private String identityPoolId = "";
        private String authenticationToken;
        private boolean isRegisteredWithServer;
        private String authenticationProvider;

        /**
         * Starts unregistered with an empty token and provider. The two arguments are stored as
         * given, including null.
         */
        public AuthenticationCredentialsBuilder(String installationId, String deviceKey) {
            this.deviceKey = deviceKey;
            this.authenticationToken = "";
            this.authenticationProvider = "";
            this.isRegisteredWithServer = false;
            this.installationId = installationId;
        }

        public AuthenticationCredentialsBuilder setAuthenticationProvider(String authenticationProvider) {
            this.authenticationProvider = authenticationProvider;
            return this;
        }

        public AuthenticationCredentialsBuilder setAuthenticationToken(String authenticationToken) {
            this.authenticationToken = authenticationToken;
            return this;
        }

        public AuthenticationCredentialsBuilder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public AuthenticationCredentialsBuilder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public AuthenticationCredentialsBuilder setIdentityPoolId(String identityPoolId) {
            this.identityPoolId = identityPoolId;
            return this;
        }

        /**
         * This is the only builder getter, so callers can read the installation ID before
         * building.
         */
        public String getInstallationId() {
            return installationId;
        }

        public AuthenticationCredentialsBuilder setTelematicsId(String telematicsId) {
            this.telematicsId = telematicsId;
            return this;
        }

        public AuthenticationCredentialsBuilder setRegisteredWithServer(boolean registeredWithServer) {
            isRegisteredWithServer = registeredWithServer;
            return this;
        }

        /**
         * Each call creates a new instance from the builder's current values, so one builder can
         * produce several credentials, and later setter calls leave instances already built
         * unchanged.
         */
        public AuthenticationCredentials build() {
            return new AuthenticationCredentials(authenticationProvider, authenticationToken, apiKey,
                    installationId, userId, identityPoolId, telematicsId, deviceKey, isRegisteredWithServer);
        }
    }
}
