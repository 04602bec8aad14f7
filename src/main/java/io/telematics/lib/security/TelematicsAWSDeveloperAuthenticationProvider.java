/*
 * Supplies Cognito developer-authenticated tokens to the AWS SDK. The first refresh returns the
 * initial token from the credentials. Later refreshes sign the current timestamp and identity ID
 * with the device key, then call the telematics API client for a new encrypted token, which is
 * decoded and verified before use. Authorization failures and device-not-found errors mark the
 * installation deregistered through the configuration manager, and other failures are kept for
 * getLastTokenException. Every refresh ends by passing the identity ID and the token, possibly
 * null, to update.
 */
package io.telematics.lib.security;

import android.content.Context;

import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider;
import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.amazonaws.services.cognitoidentity.model.NotAuthorizedException;
import com.google.gson.annotations.SerializedName;

import io.telematics.lib.configuration.TelematicsConfigurationManager;
import io.telematics.lib.configuration.TelematicsConfigurationManagerFactory;
import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.telematicsClient.TelematicsClient;

import java.util.Locale;

class TelematicsAWSDeveloperAuthenticationProvider extends AWSAbstractCognitoDeveloperIdentityProvider implements TelematicsAWSAuthenticationProvider {

    /**
     * Returned by getProviderName as the developer provider name used for Cognito logins.
     */
    private static final String DEVELOPER_PROVIDER = "telematics";
    private static final String TAG = "TelAWSDevAuthProvider";
    /**
     * Separate copy of the identity ID, which getIdentityId writes into the parent's identityId
     * field on every call.
     */
    private String mIdentityId;
    private String regionName;
    private String deviceKey, installationId, initialToken, baseEndpointUrl;
    /**
     * Set only in the generic catch of getNewToken and never cleared, so it keeps the last such
     * failure even after later successful refreshes.
     */
    private Throwable lastTokenException = null;
    private TelematicsLogger logger;
    private TelematicsConfigurationManager configurationManager;

    /**
     * credentials.getRegion() must be non-null, since its name is read here. The logger and
     * configuration manager come from shared factories that use the given context.
     */
    TelematicsAWSDeveloperAuthenticationProvider(CloudServiceCredentials credentials, Context context) {
        super(credentials.getAccountId(), credentials.getIdentityPoolId(), credentials.getRegion());
        this.deviceKey = credentials.getDeviceKey();
        this.mIdentityId = credentials.getIdentityId();
        this.initialToken = credentials.getInitialToken();
        this.regionName = credentials.getRegion().getName();
        this.installationId = credentials.getInstallationId();
        this.baseEndpointUrl = credentials.getBaseEndPointURL();
        this.logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(context);
        this.configurationManager = TelematicsConfigurationManagerFactory.getInstance().createConfigurationManager(logger, context);
    }

    @Override
    public Throwable getLastTokenException() {
        return lastTokenException;
    }

    @Override
    public String refresh() {
        // Clears the cached token first, so a failed fetch does not leave the previous token in
        // place.
        setToken(null);
        String token;
        // The initial token is used once and then dropped, so only the first refresh after
        // construction skips the network call.
        if (initialToken != null) {
            token = initialToken;
            initialToken = null;
        } else {
            TokenResponse newToken = null;
            // Any exception, including the rethrown NotAuthorizedException, is caught here and
            // yields a null token instead of reaching the SDK.
            try {
                newToken = getNewToken(this.installationId, this.mIdentityId, this.baseEndpointUrl);
            } catch (Exception e) {
                token = null;
                newToken = null;
            }
            if (newToken == null) {
                token = null;
            } else {
                // The identity in the response is the one sent in the request, because getNewToken
                // builds the response from its identityId argument.
                mIdentityId = newToken.getIdentity();
                setIdentityId(newToken.getIdentity());
                token = newToken.getToken();
                setToken(token);
            }
        }
        // Runs on every path, so the parent's stored token is replaced even when the fetch fails
        // and token is null.
        update(mIdentityId, token);
        return token;
    }

    @Override
    public String getIdentityId() {
        identityId = mIdentityId;
        return identityId;
    }

    private TokenResponse getNewToken(String installationId, String identityId, String baseEndpointUrl) throws Exception {
        long timestamp = System.currentTimeMillis();
        // The signed text is the decimal millisecond timestamp followed directly by the identity
        // ID; timestamp 1234 with ID abc signs "1234abc". The request sends the same timestamp as
        // text next to the signature.
        String signed = TelematicsEncryption.sign(String.format(Locale.UK, "%d%s", timestamp, identityId), deviceKey);

        try {
            TelematicsClient client = createTelematicsClient(baseEndpointUrl, regionName);
            // The returned token is encrypted and must pass decodeAndVerifyMessage before use. If
            // that call throws, the generic catch below handles it.
            String encryptedToken = client.v1AuthTokenGet("" + timestamp, signed, identityId, installationId).getToken();
            String decryptedToken = TelematicsEncryptionHelper.decodeAndVerifyMessage(encryptedToken);
            return new TokenResponse(identityId, decryptedToken);

        } catch (NotAuthorizedException e) {

            logger.logError(TAG, e, "Authorization Exception when getting new token:");

            // Marks the installation deregistered before rethrowing, and lastTokenException is not
            // set on this path.
            configurationManager.noteDeregistered();

            throw e;

        } catch (Exception e) {

            // The match is on message text containing "device not found". Such errors deregister
            // the installation and, like authorization failures, leave lastTokenException
            // unchanged.
            if (e.getMessage() != null && e.getMessage().contains("device not found")) {
                logger.logError(TAG, e, "Device Not Found Exception when getting new token:");

                configurationManager.noteDeregistered();


            } else {
                logger.logError(TAG, e, "Exception when getting new token:");
                lastTokenException = e;
            }

            throw e;
        }
    }

    /**
     * Builds a new API Gateway client for each token request, using the region name and endpoint
     * taken from the credentials.
     */
    private TelematicsClient createTelematicsClient(String baseEndpointUrl, String regionName) {
        ApiClientFactory clientFactory = new ApiClientFactory()
                .region(regionName)
                .endpoint(baseEndpointUrl);
        return clientFactory.build(TelematicsClient.class);
    }

    @Override
    public String getProviderName() {
        return DEVELOPER_PROVIDER;
    }

    /**
     * The Gson names map the JSON keys identityId and token, but within this class instances are
     * built directly from the decrypted token.
     */
    private static class TokenResponse {
        @SerializedName("identityId")
        private String identity;
        @SerializedName("token")
        private String token;

        TokenResponse(String identityId, String token) {
            this.identity = identityId;
            this.token = token;
        }

        String getToken() {
            return token;
        }

        String getIdentity() {
            return identity;
        }
    }
}
