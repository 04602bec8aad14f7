/*
 * Bundles what the Cognito developer identity provider needs: account and identity pool IDs, an
 * identity ID, an optional initial token, the AWS region, installation ID, device key and the base
 * URL of the token service. Values are set once in the constructor, and there are no setters.
 */
package io.telematics.lib.security;

import com.amazonaws.regions.Regions;

public final class CloudServiceCredentials {

    private Regions region;
    private String deviceKey;
    private String accountId;
    private String identityId;
    private String initialToken;
    private String installationId;
    private String identityPoolId;
    private String baseEndpointUrl;

    /**
     * The identityPoolIdentity argument is stored as identityId. Arguments do not follow field
     * order, so callers must match this signature positionally.
     */
    public CloudServiceCredentials(String accountId, String identityPoolId, String identityPoolIdentity,
                                   String initialToken, Regions region, String installationId, String deviceKey,
                                   String baseEndpointUrl) {
        this.region = region;
        this.deviceKey = deviceKey;
        this.accountId = accountId;
        this.identityId = identityPoolIdentity;
        this.initialToken = initialToken;
        this.installationId = installationId;
        this.identityPoolId = identityPoolId;
        this.baseEndpointUrl = baseEndpointUrl;
    }

    /**
     * Package-private, like getInitialToken and getBaseEndPointURL, so only code in this security
     * package, such as the developer authentication provider, reads these values.
     */
    String getAccountId() {
        return accountId;
    }

    public String getIdentityPoolId() {
        return identityPoolId;
    }

    public String getIdentityId() {
        return identityId;
    }

    String getInitialToken() {
        return initialToken;
    }

    public Regions getRegion() {
        return region;
    }

    public String getInstallationId() {
        return installationId;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    String getBaseEndPointURL() {
        return baseEndpointUrl;
    }

    @Override
    public String toString() {
        // Prints every field except the initial token, and null fields appear as the text null.
        return "Account ID = [" + accountId + "], Identity Pool ID = [" + identityPoolId + "]," +
                " Identity ID = [" + identityId + "], Region = [" + region + "], " +
                "Installation ID = [" + installationId + "], Device Key = [" + deviceKey + "]," +
                " Base EndPoint URL = [" + baseEndpointUrl + "], ";
    }
}
