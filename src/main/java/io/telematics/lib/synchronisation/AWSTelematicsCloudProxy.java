/*
 * Talks to the telematics cloud service for one device: registration, uploads of metrics,
 * compressed data and log archives, and reads of journeys, a driving scorecard and settings. Each
 * public call first builds CloudServiceCredentials from the current configuration. It then creates
 * an identity provider, a caching Cognito credentials provider and, for REST calls, a generated
 * API client, keeping the providers in fields that later steps read. An ApiClientException goes to
 * handleAWSAPIClientException, which returns only after correcting the SDK's global clock offset;
 * the call is then repeated once, guarded by a shared flag. Access errors, NotAuthorizedException
 * and 'device not found' messages mark the installation as deregistered through the configuration
 * manager.
 */
package io.telematics.lib.synchronisation;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.SDKGlobalConfiguration;
import com.amazonaws.auth.AWSCognitoIdentityProvider;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.apigateway.ApiClientException;
import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.amazonaws.regions.Regions;
import com.amazonaws.retry.RetryPolicy;
import com.amazonaws.services.cognitoidentity.model.NotAuthorizedException;

import io.telematics.lib.TelematicsServiceManager;
import io.telematics.lib.TelematicsStatusType;
import io.telematics.lib.configuration.TelematicsConfiguration;
import io.telematics.lib.configuration.TelematicsConfigurationManager;
import io.telematics.lib.configuration.TelematicsConfigurationManagerFactory;
import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.entity.DrivingScorecard;
import io.telematics.lib.entity.Journey;
import io.telematics.lib.exceptionHandling.InvalidTelematicsStateException;
import io.telematics.lib.exceptionHandling.TelematicsException;
import io.telematics.lib.security.AWSIdentityProviderFactory;
import io.telematics.lib.security.CloudServiceCredentials;
import io.telematics.lib.security.TelematicsAWSAuthenticationProvider;
import io.telematics.lib.security.TelematicsEncryption;
import io.telematics.lib.utility.DateTimeUtility;
import io.telematics.telematicsClient.TelematicsClient;
import io.telematics.telematicsClient.model.JourneyMetadata;
import io.telematics.telematicsClient.model.Jsonstring;
import io.telematics.telematicsClient.model.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

/**
 * Every public method rebuilds the identity and credentials providers from the configuration, so a
 * changed installation or region takes effect on the next call without a new proxy.
 */
class AWSTelematicsCloudProxy implements TelematicsCloudProxy {

    private static final String TAG = "AWSCloudProxy";
    /**
     * Used both as the ClientConfiguration's max error retry and as the RetryPolicy's count; with
     * the honour flag set to true below, the ClientConfiguration value is the one the SDK reads.
     */
    private static final int MAX_ERROR_RETRY = 2;
    /**
     * Fixed wait returned for every SDK-level retry: 1000 * 60 * 10 = 600000 ms, ten minutes,
     * whatever the attempt number.
     */
    private static final int RETRY_DELAY_MILLISECONDS = 1000 * 60 * 10; // 10 Minute delay
    /**
     * Caps the SDK's HTTP connection pool at one connection for clients built with this
     * configuration.
     */
    private static final int MAX_CONNECTIONS = 1;
    private static final boolean CURL_LOGGING = false;
    /**
     * 2 * 1000 = 2000 ms allowed for opening a connection.
     */
    private static final int CONNECTION_TIMEOUT_MILLISECONDS = 2 * 1000;
    /**
     * Message of the exception built when a NotAuthorizedException is judged to stem from some
     * other failure recorded by the authentication provider.
     */
    private static final String AUTH_CAUSED_BY_NON_AUTH_ROOT_EXCEPTION_MESSAGE = "Authorization Exception caused by an issue unrelated to authorisation.";
    /**
     * Fallback used by getCloudServiceCredentials when the configured region name matches no
     * Regions value.
     */
    private static final Regions DEFAULT_AWS_REGION =  Regions.US_EAST_1;

    /**
     * Used for logger lookup, the authorisation check, the identity provider, credential caching
     * and creating the settings configuration manager.
     */
    private Context context;
    /**
     * One-shot retry guard shared by all calls on this instance. It is set to true just before the
     * single recursive retry and reset to false after a request succeeds or its retry ends.
     */
    private boolean isRetryAfterTimeOffsetAdjustment;
    private TelematicsLogger logger;
    /**
     * Replaced by createIdentityProvider on each call and read by createCredentialProvider and
     * isAuthExceptionCausedByNonAuthException, so it must be created before either is used.
     */
    private AWSCognitoIdentityProvider identityProvider;
    /**
     * Source of all credentials, URLs and region names; also told through noteDeregistered when
     * the service rejects the installation.
     */
    private TelematicsConfigurationManager configurationManager;
    /**
     * Rebuilt by createCredentialProvider on each call; createTelematicsClient and
     * AWSCompressedDataPoster use whichever instance was made last.
     */
    private CognitoCachingCredentialsProvider credentialsProvider;
    /**
     * Built once in the constructor and passed to the credentials provider and the compressed-data
     * poster; the generated REST client is built without it.
     */
    private  ClientConfiguration awsConfiguration;
    /**
     * When true, createCredentialProvider clears the cached Cognito credentials on every call, not
     * only when the cached identity differs; false unless the three-argument constructor sets it.
     */
    private boolean clearCachedCredentials;

    /**
     * Leaves clearCachedCredentials and the retry flag false; the SDK client configuration is
     * built here once, while the providers are created per call.
     */
    AWSTelematicsCloudProxy(Context context, TelematicsConfigurationManager configurationManager) {
        this.context = context;
        this.logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(context);
        this.configurationManager = configurationManager;
        this.isRetryAfterTimeOffsetAdjustment = false;
        setupAWSConfiguration();
        logger.logInfo(TAG, "Instanced");
    }

    /**
     * Delegates to the two-argument constructor, so the client configuration is already built when
     * the flag is stored.
     */
    AWSTelematicsCloudProxy(Context context, TelematicsConfigurationManager configurationManager, boolean clearCachedCredentials) {
        this(context, configurationManager);
        this.clearCachedCredentials = clearCachedCredentials ;
    }

    /**
     * The first RetryPolicy argument decides whether the SDK retries at all; the backoff only sets
     * the wait between any retries it makes. The one-shot retry after a clock correction in the
     * public methods is separate from this policy.
     */
    private void setupAWSConfiguration() {
        this.awsConfiguration = new ClientConfiguration()
                .withConnectionTimeout(CONNECTION_TIMEOUT_MILLISECONDS)
                .withCurlLogging(CURL_LOGGING)
                .withMaxErrorRetry(MAX_ERROR_RETRY)
                .withMaxConnections(MAX_CONNECTIONS)
                .withRetryPolicy(new RetryPolicy(
                        RetryPolicy.RetryCondition.NO_RETRY_CONDITION,
                        new RetryPolicy.BackoffStrategy() {
                            @Override
                            public long delayBeforeNextRetry(AmazonWebServiceRequest originalRequest, AmazonClientException exception, int retriesAttempted) {
                                // Ignores the request, exception and attempt count, so every SDK
                                // retry waits the same ten minutes.
                                return RETRY_DELAY_MILLISECONDS;
                            }
                        },
                        MAX_ERROR_RETRY, //Max error retry count.
                        true
                ));
    }

    /**
     * Uses the authentication token, which getCloudServiceCredentials includes only when passed
     * true. Only ApiClientException is caught here; any other failure, a NotAuthorizedException
     * included, reaches the caller without marking deregistration.
     */
    @Override
    public void registerInstallation() throws Exception{
        try {
            CloudServiceCredentials serviceCredentials = getCloudServiceCredentials(true);
            logger.logInfo(TAG, "Registering with AWS using %s.", serviceCredentials.toString());
            TelematicsClient telematicsClient = getTelematicsClient(serviceCredentials);
            logger.logInfo(TAG, "Got Telematics Client");
            // The device key is sent encrypted; the installation ID is sent as configured.
            String encryptedDeviceKey = TelematicsEncryption.encrypt(serviceCredentials.getDeviceKey());
            telematicsClient.v1AuthRegisterGet(serviceCredentials.getInstallationId(), encryptedDeviceKey);
            // Clears the flag on success so a later call on this instance starts as a first
            // attempt.
            isRetryAfterTimeOffsetAdjustment = false;
        } catch (ApiClientException ex) {
            // True only inside the one recursive retry, so a second failure is rethrown instead of
            // recursing again.
            if(isRetryAfterTimeOffsetAdjustment){
                logger.logError(TAG, ex, "Got exception after after second attempt at registration");
                throw ex;
            }
            logger.logError(TAG,ex, "Got exception after the first attempt at registration");
            // Returns normally only after correcting the global clock offset for a 403
            // signature-time error; every other case throws out of this method, so the retry below
            // runs only after a clock correction.
            handleAWSAPIClientException(ex);
            isRetryAfterTimeOffsetAdjustment = true;
            logger.logInfo(TAG, "Trying to register the second time");
            try {
                // Trace: a 403 'Signature expired' adjusts the offset, sets the flag and recurses;
                // if the second attempt also throws an ApiClientException the flag makes it
                // rethrow, and this finally resets the flag either way.
                registerInstallation();
            } finally {
                isRetryAfterTimeOffsetAdjustment = false;
            }
        }
    }


    @Override
    public void post(String body) throws Exception {
        // Refuses to send while registration is invalid, before any credentials or network work.
        if (TelematicsServiceManager.requiresAuthorization(context)) {
            logger.logWarn(TAG, "Disallowing post as registration is not valid.");
            throw new InvalidTelematicsStateException(
                    "Posting of data",TelematicsStatusType.InError,
                    "Posting of data is not allowed when registration is not valid",
                    "Register this device with the Telematics Cloud Service.");
        }
        try {
            // false leaves the authentication token out of the credentials; it is null for every
            // call except registration.
            CloudServiceCredentials serviceCredentials = getCloudServiceCredentials(false);
            logger.logInfo(TAG, "Posting to AWS.");
            TelematicsClient telematicsClient = getTelematicsClient(serviceCredentials);
            Jsonstring jsonstring = new Jsonstring();
            jsonstring.setBody(body);
            // The body string is sent unchanged as the Jsonstring's body.
            telematicsClient.v1MetricsPost(jsonstring);
            isRetryAfterTimeOffsetAdjustment = false;
        } catch (ApiClientException ex) {
            if (isRetryAfterTimeOffsetAdjustment) {
                throw ex;
            } else {
                // Exceptions thrown by this handler leave the method directly: Java does not pass
                // an exception thrown inside one catch clause to the later NotAuthorizedException
                // or Exception clauses of the same try.
                handleAWSAPIClientException(ex);
                isRetryAfterTimeOffsetAdjustment = true;
                try {
                    post(body);
                } finally {
                    isRetryAfterTimeOffsetAdjustment = false;
                }
            }
        } catch (NotAuthorizedException ex) {
            logger.logError(TAG, ex, "Authorization Exception when posting data:");
            configurationManager.noteDeregistered();
            throw ex;
        } catch (Exception ex) {

            // Matched by substring, so any exception whose message contains 'device not found'
            // marks deregistration; a null message is skipped, and the exception is rethrown in
            // every case.
            if(ex.getMessage() != null && ex.getMessage().contains("device not found")){
                logger.logError(TAG, ex, "Device Not Found Exception when posting data:");
                configurationManager.noteDeregistered();
            }

            throw ex;
        }
    }

    @Override
    public void postCompressedData(byte[] body) throws Exception {
        if (TelematicsServiceManager.requiresAuthorization(context)) {
            logger.logWarn(TAG, "Disallowing post as registration is not valid.");
            throw new InvalidTelematicsStateException(
                    "Posting of data",TelematicsStatusType.InError,
                    "Posting of data is not allowed when registration is not valid",
                    "Register this device with the Telematics Cloud Service.");
        }
        try {
            CloudServiceCredentials serviceCredentials = getCloudServiceCredentials(false);
            // Builds the providers here because the upload goes through AWSCompressedDataPoster,
            // not the generated client; the identity provider comes first since the credentials
            // provider reads it.
            createIdentityProvider(serviceCredentials);

            createCredentialProvider(serviceCredentials);

            logger.logInfo(TAG, "Posting compressed data to AWS.");

            // Uses the credentials provider just built, the shared client configuration, the
            // configured base URL and API key, and the region resolved for these credentials.
            AWSCompressedDataPoster.post(
                    configurationManager.getConfiguration().getCloudURLBase(),
                    configurationManager.getConfiguration().getAuthenticationCredentials().getApiKey(),
                    awsConfiguration,
                    serviceCredentials.getRegion().getName(),
                    body,
                    credentialsProvider);
        } catch (ApiClientException ex) {
            if (isRetryAfterTimeOffsetAdjustment) {
                throw ex;
            } else {
                handleAWSAPIClientException(ex);
                isRetryAfterTimeOffsetAdjustment = true;
                try {
                    postCompressedData(body);
                } finally {
                    isRetryAfterTimeOffsetAdjustment = false;
                }
            }
        } catch (NotAuthorizedException ex) {
            logger.logError(TAG, ex, "Authorization Exception when posting data:");
            configurationManager.noteDeregistered();
            throw ex;
        } catch (Exception ex) {

            if(ex.getMessage() != null && ex.getMessage().contains("device not found")){
                logger.logError(TAG, ex, "Device Not Found Exception when posting data:");
                configurationManager.noteDeregistered();
            }

            throw ex;
        }
    }


    /**
     * Returns the generated client's journey metadata as received, without converting it to an
     * entity type.
     */
    @Override
    public JourneyMetadata getStoredJourneys() throws Exception {
        try {
            CloudServiceCredentials serviceCredentials = getCloudServiceCredentials(false);
            logger.logInfo(TAG, "Getting stored journeys from AWS. Using %s", serviceCredentials);
            TelematicsClient telematicsClient = getTelematicsClient(serviceCredentials);
            JourneyMetadata journeys = telematicsClient.v1JourneysGet();
            isRetryAfterTimeOffsetAdjustment = false;
            return journeys;
        } catch (ApiClientException ex) {

            if (isRetryAfterTimeOffsetAdjustment) {
                throw ex;
            } else {
                handleAWSAPIClientException(ex);
                isRetryAfterTimeOffsetAdjustment = true;
                try {
                    // The retry's result is returned from inside the try, so the finally still
                    // resets the flag before the value reaches the caller.
                    return getStoredJourneys();
                } finally {
                    isRetryAfterTimeOffsetAdjustment = false;
                }
            }
        } catch (NotAuthorizedException ex){
            logger.logError(TAG, ex, "Authorization Exception when getting Stored Journeys:");
            configurationManager.noteDeregistered();
            throw ex;
        } catch (Exception ex){
            if(ex.getMessage() != null && ex.getMessage().contains("device not found")){
                logger.logError(TAG, ex, "Device Not Found Exception when getting Stored Journeys:");
                configurationManager.noteDeregistered();
            }

            throw ex;
        }
    }

    @Override
    public Journey getJourneyDetails(long journeyId) throws Exception {
        try {
            CloudServiceCredentials serviceCredentials = getCloudServiceCredentials(false);
            logger.logInfo(TAG, "Getting journey details from AWS ");
            TelematicsClient telematicsClient = getTelematicsClient(serviceCredentials);
            // The numeric ID becomes a path string, e.g. 42 becomes "42"; the generated model is
            // then wrapped in the library's own Journey entity.
            io.telematics.telematicsClient.model.Journey journey = telematicsClient.v1JourneysJourneyIdGet(String.valueOf(journeyId));
            Journey remoteJourney = new Journey(journey);
            isRetryAfterTimeOffsetAdjustment = false;
            return remoteJourney;
        } catch (ApiClientException ex) {
            if (isRetryAfterTimeOffsetAdjustment) {
                throw ex;
            } else {
                handleAWSAPIClientException(ex);
                isRetryAfterTimeOffsetAdjustment = true;
                try {
                    return getJourneyDetails(journeyId);
                } finally {
                    isRetryAfterTimeOffsetAdjustment = false;
                }
            }
        } catch (NotAuthorizedException ex){
            logger.logError(TAG, ex, "Authorization Exception when getting Journey Details:");
            configurationManager.noteDeregistered();
            throw ex;
        } catch (Exception ex){
            if(ex.getMessage() != null && ex.getMessage().contains("device not found")){
                logger.logError(TAG, ex, "Device Not Found Exception when getting Journey Details:");
                configurationManager.noteDeregistered();
            }

            throw ex;
        }
    }

    /**
     * Order matters: the credentials provider reads the identityProvider field, and the client
     * reads the credentialsProvider field.
     */
    private TelematicsClient getTelematicsClient(CloudServiceCredentials serviceCredentials) {
        createIdentityProvider(serviceCredentials);
        createCredentialProvider(serviceCredentials);
        return createTelematicsClient(serviceCredentials);
    }

    /**
     * Uploads a log archive file, tagged with the configured device ID. Unlike the other calls, a
     * NotAuthorizedException judged to come from a non-authorisation failure is only logged, and
     * the method returns without throwing.
     */
    @Override
    public void postLogArchive(File archiveFile) throws Exception {
        String archiveName = archiveFile.getName();
        // Shared format string for both file-error log lines; archiveName fills its %s.
        String logMessage = "Trying to upload log archive %s";

        try {
            CloudServiceCredentials credentials = getCloudServiceCredentials(false);
            createIdentityProvider(credentials);
            createCredentialProvider(credentials);

            logger.logInfo(TAG, "Posting compressed log archive %s to AWS.", archiveName);

            AWSCompressedDataPoster.postLogArchive(
                    TAG,
                    logger,
                    configurationManager.getConfiguration().getCloudURLBase(),
                    configurationManager.getConfiguration().getAuthenticationCredentials().getApiKey(),
                    configurationManager.getConfiguration().getDeviceId(),
                    awsConfiguration,
                    credentials.getRegion().getName(),
                    archiveFile,
                    credentialsProvider);
        } catch (FileNotFoundException ex) {
            // FileNotFoundException must be caught before its superclass IOException, as Java
            // requires for this order to compile; it is rethrown unchanged.
            logger.logError(TAG, ex, logMessage, archiveName);
            throw ex;
        } catch (IOException ex) {
            // Other I/O failures are logged with their detail, then replaced by a
            // TelematicsException that carries only a fixed message.
            logger.logError(TAG, ex, logMessage, archiveName);
            throw new TelematicsException("Could not sign and post archive to AWS");
        } catch (ApiClientException ex) {
            if (isRetryAfterTimeOffsetAdjustment) {
                throw ex;
            } else {
                handleAWSAPIClientException(ex);
                isRetryAfterTimeOffsetAdjustment = true;
                try {
                    postLogArchive(archiveFile);
                } finally {
                    isRetryAfterTimeOffsetAdjustment = false;
                }
            }
        } catch (NotAuthorizedException ex) {
            // A genuine authorisation failure, as judged from the identity provider's last token
            // error, marks deregistration and is rethrown.
            if (!isAuthExceptionCausedByNonAuthException()) {
                logger.logError(TAG, ex, "Authorization Exception when posting data:");
                configurationManager.noteDeregistered();
                throw ex;
            } else {
                // The exception is built only so the fixed message can be logged; it is not
                // thrown, so the method completes normally.
                Exception authFailure = new Exception(AUTH_CAUSED_BY_NON_AUTH_ROOT_EXCEPTION_MESSAGE);
                logger.logError(TAG, authFailure, "Will attempt file upload later.");
            }
        } catch (Exception ex){
            if(ex.getMessage() != null && ex.getMessage().contains("device not found")){
                logger.logError(TAG, ex, "Device Not Found Exception when posting data:");
                configurationManager.noteDeregistered();
            }

            throw ex;
        }
    }

    /**
     * Decides from the identity provider's last token exception whether a NotAuthorizedException
     * reflects a real refusal. It returns false, meaning a real authorisation failure, when the
     * provider is not the library's own type, when no token exception was recorded, or when that
     * exception was itself a NotAuthorizedException. Any other exception type that is not an
     * ApiClientException yields true.
     */
    @SuppressWarnings("ConstantConditions")
    private boolean isAuthExceptionCausedByNonAuthException() {
        if (!(identityProvider instanceof TelematicsAWSAuthenticationProvider)) {
            logger.logWarn(TAG, "Can not determine if the current authorisation exception was caused by an issue unrelated to authorisation. Will assume authorisaton is the root exception.");
            return false;
        }

        TelematicsAWSAuthenticationProvider authenticationProvider = (TelematicsAWSAuthenticationProvider) identityProvider;
        // Reads the provider set by the most recent createIdentityProvider, so the answer refers
        // to the last call that built providers.
        Throwable authException = authenticationProvider.getLastTokenException();

        boolean exceptionIsAuthException = authException == null;
        if (exceptionIsAuthException)
            return false;

        exceptionIsAuthException = authException instanceof NotAuthorizedException;
        if (exceptionIsAuthException)
            return false;

        // A 401, 403 or forbidden-identity ApiClientException counts as genuine; any other status
        // is treated as unrelated to authorisation.
        if (authException instanceof ApiClientException)
            return !isAccessException((ApiClientException) authException);

        logger.logWarn(TAG, "AWS reported a NotAuthorizedException but the original exception was %s. Will not treat this as an authentication issue.", authException.toString());
        return true;
    }

    /**
     * A null exception never counts. Example: status 401 qualifies; status 500 qualifies only if
     * its message contains both 'Access to Identity' and 'is forbidden'.
     */
    private boolean isAccessException(ApiClientException ex) {
        if (ex == null){
            return false;
        }

        String exceptionMessage = ex.getMessage();

        // A 401 or 403 status qualifies, including 403 signature-time errors, which is why
        // handleAWSAPIClientException tests for a time offset first.
        return ex.getStatusCode() == 401 || ex.getStatusCode() == 403 ||
                (exceptionMessage != null && !exceptionMessage.isEmpty() && exceptionMessage.contains("Access to Identity") && exceptionMessage.contains("is forbidden"));

    }


    /**
     * True only for status 403 with a non-empty message naming a signature not yet current or
     * expired; e.g. 403 'Signature expired' matches, while 403 'Forbidden' and 401 'Signature
     * expired' do not.
     */
    private boolean isTimeOffSetException(ApiClientException ex) {
        if (ex == null){
            return false;
        }

        String exceptionMessage = ex.getMessage();

        return (
                ex.getStatusCode() == 403 &&
                        exceptionMessage != null &&
                        !exceptionMessage.isEmpty()) &&
                (exceptionMessage.contains("Signature not yet current") ||
                        exceptionMessage.contains("Signature expired")
                );

    }


    /**
     * Installs the parsed offset as the SDK's global time offset, which applies to every SDK
     * request in the process, not only this proxy's. A parse failure is logged and rethrown, so
     * handleAWSAPIClientException throws instead of returning and no retry happens.
     */
    private void adjustForServerClientTimeOffset(String awsExceptionMessage) throws Exception {
        try{
            int timeOffsetInSeconds = DateTimeUtility.getTimeOffsetInSecondsFromExceptionMessage(awsExceptionMessage);
            logger.logWarn(TAG,"Time off by %d %s",timeOffsetInSeconds, " milliseconds. Adjusting and trying again.");
            SDKGlobalConfiguration.setGlobalTimeOffset(timeOffsetInSeconds);
            logger.logDebug(TAG, "AWS Time Offset is now " + SDKGlobalConfiguration.getGlobalTimeOffset());
        }catch (Exception ex){
            logger.logError(TAG,ex, "Encountered when adjusting for time difference between server and client.");
            throw ex;
        }
    }

    /**
     * Sorts an ApiClientException in a fixed order: clock skew, then access, then network, then
     * anything else. It returns normally only for clock skew, which callers take as the signal to
     * retry once; every other branch ends in a throw.
     */
    private void handleAWSAPIClientException(ApiClientException ex) throws Exception {
        if (isTimeOffSetException(ex)) {
            handleTimeOffsetException(ex);
            return;
        }

        if (isAccessException(ex)) {
            // An access status caused by an unrelated token failure is reported as a generic
            // exception and does not mark deregistration.
            if (isAuthExceptionCausedByNonAuthException()) {
                throw new Exception(AUTH_CAUSED_BY_NON_AUTH_ROOT_EXCEPTION_MESSAGE);
            } else {
                logger.logError(TAG, ex, "Is an access exception. Noting loss of registration.");
                // After deregistration is noted, control falls through to the rethrow at the end
                // of the method.
                configurationManager.noteDeregistered();
            }
        } else if (ex.getStatusCode() == 0 || (ex.getCause() != null && ex.getCause() instanceof SSLException) || (ex.getCause() != null && ex.getCause() instanceof SocketTimeoutException)) {
            logger.logError(TAG, ex, "Network error. Try again later");
            if (ex.getCause() != null) {
                // Wraps the cause so the caller sees the underlying network exception rather than
                // the API wrapper.
                throw new Exception(ex.getCause());
            }
            else {
                throw ex;
            }
        } else {
            logger.logError(TAG, ex, "Is neither a time discrepancy nor an access exception. No known way to handle this kind of exception.");
        }
        // Reached by the access and unhandled branches; the original exception is rethrown
        // unchanged.
        throw ex;
    }

    /**
     * Repeats the time-offset test so the clock is never adjusted for another kind of error; a
     * non-matching exception is logged and rethrown.
     */
    private void handleTimeOffsetException(ApiClientException ex) throws Exception {
        if (!isTimeOffSetException(ex)) {
            logger.logError(TAG, ex, "Is not a time discrepancy exception. Please insure handleAWSAPIClientException was called prior to this. Going to just log this error.");
            throw ex;
        } else {
            logger.logWarn(TAG, "Device time not accepted by AWS. Will try to compensate for difference and re-attempt request.");
            adjustForServerClientTimeOffset(ex.getMessage());
        }
    }


    @Override
    public DrivingScorecard getDrivingScorecard() throws Exception {
        try {
            CloudServiceCredentials serviceCredentials = getCloudServiceCredentials(false);
            logger.logInfo(TAG, "Getting driving scorecard from server using %s.", serviceCredentials);
            TelematicsClient telematicsClient = getTelematicsClient(serviceCredentials);
            DrivingScorecard scorecard = DrivingScorecard.fromReceivedScore(telematicsClient.v1ScoreGet());
            isRetryAfterTimeOffsetAdjustment = false;
            return scorecard;
        } catch (ApiClientException ex) {
            if(isRetryAfterTimeOffsetAdjustment) {
                logger.logError(TAG, ex, "Encountered after second attempt at getting driving scorecard.");
                throw ex;
            }else{
                handleAWSAPIClientException(ex);
                isRetryAfterTimeOffsetAdjustment = true;
                logger.logInfo(TAG, "A second attempt at getting the Driving Scorecard after time adjusted.");
                try {
                    return getDrivingScorecard();
                } finally {
                    isRetryAfterTimeOffsetAdjustment = false;
                }
            }
        } catch (NotAuthorizedException ex){
            logger.logError(TAG, ex, "Authorization Exception when getting Driving Scorecard:");
            configurationManager.noteDeregistered();
            throw ex;
        } catch (Exception ex){
            if(ex.getMessage() != null && ex.getMessage().contains("device not found")){
                logger.logError(TAG, ex, "Device Not Found Exception when getting Driving Scorecard:");
                configurationManager.noteDeregistered();
            }

            throw ex;
        }
    }

    @Override
    public TelematicsConfiguration getSettings() throws Exception{
        CloudServiceCredentials serviceCredentials = getCloudServiceCredentials(false);
        TelematicsClient telematicsClient = getTelematicsClient(serviceCredentials);
        Settings settings;
        logger.logInfo("TelematicsSettingsSynchronisationJob", "Getting settings from server.");
        try {
            settings = telematicsClient.v2SettingsGet();
            isRetryAfterTimeOffsetAdjustment = false;
        }catch (ApiClientException ex) {
            if (isRetryAfterTimeOffsetAdjustment) {
                throw ex;
            } else {
                handleAWSAPIClientException(ex);
                isRetryAfterTimeOffsetAdjustment = true;
                try {
                    // The retry re-enters the whole method, so credentials and client are rebuilt
                    // as well.
                    return getSettings();
                } finally {
                    isRetryAfterTimeOffsetAdjustment = false;
                }
            }
        }catch (NotAuthorizedException ex){
            logger.logError(TAG, ex, "Authorization Exception when getting settings:");
            configurationManager.noteDeregistered();
            throw ex;
        }  catch (Exception ex) {
            ex.printStackTrace();
            if(ex.getMessage() != null && ex.getMessage().contains("device not found")){
                logger.logError(TAG, ex, "Device Not Found Exception when getting settings:");
                configurationManager.noteDeregistered();
            }else{
                logger.logError("TelematicsSettingsSynchronisationJob", ex, "Error while calling AWS Settings Get Method: ");
            }
            throw ex;
        }

        // A null response, null settings or an empty settings collection all fail with 'No
        // settings returned'.
        if (settings == null || settings.getSettings() == null || settings.getSettings().isEmpty()) {
            logger.logInfo("TelematicsSettingsSynchronisationJob", "Got null settings from server.");
            throw new Exception("No settings returned");
        }

        logger.logInfo("TelematicsSettingsSynchronisationJob", "Got settings from server: " + settings);
        // Settings are applied through a new manager from the factory, not the injected
        // configurationManager, and the returned configuration comes from that new manager.
        TelematicsConfigurationManager settingsConfigurationManager = TelematicsConfigurationManagerFactory.getInstance().createConfigurationManager(logger, context);

        try {
            settingsConfigurationManager.updateConfigurationWithSettings(settings);
        } catch (Exception e) {
            logger.logError("TelematicsSettingsSynchronisationJob", e, "Error processing settings from server.");
            throw e;
        }
        return settingsConfigurationManager.getConfiguration();
    }


    /**
     * Uses the configured API URL, not the base URL given to the compressed-data poster, and the
     * credentialsProvider field, so createCredentialProvider must have run first.
     */
    private TelematicsClient createTelematicsClient(CloudServiceCredentials serviceCredentials) {
        logger.logDebug(TAG, "Creating Telematics AWS Client");

        String endpoint = configurationManager.getConfiguration().getCloudAPIUrl();
        String telematicsRegion;

        telematicsRegion = serviceCredentials.getRegion().getName();

        /*
        Generates the REST Api client for interacting with the AWS Cloud Service.
         */
        return new ApiClientFactory()
                .region(telematicsRegion)
                .endpoint(endpoint)
                .credentialsProvider(credentialsProvider)
                .build(TelematicsClient.class);
    }

    /**
     * Replaces identityProvider on each call with one the factory builds for these credentials.
     */
    private void createIdentityProvider(CloudServiceCredentials serviceCredentials) {
        logger.logDebug(TAG, "Creating Telematics AWS Identity Provider");

        identityProvider = AWSIdentityProviderFactory
                .getInstance()
                .getAWSDeveloperIdentityProvider(serviceCredentials, context);
    }

    /**
     * Gathers the configuration values into a CloudServiceCredentials; the authentication token is
     * included only when registering is true, otherwise it is null.
     */
    private CloudServiceCredentials getCloudServiceCredentials(boolean registering) throws Exception {
        logger.logDebug(TAG, "Creating Telematics AWS Service Credentials.");

        TelematicsConfiguration configuration = configurationManager.getConfiguration();
        String awsAccountId = configuration.getAWSAccountId();
        String telematicsId = configuration.getAuthenticationCredentials().getTelematicsId();
        String identityPoolId = configuration.getAuthenticationCredentials().getIdentityPoolId();
        String installationId = configuration.getAuthenticationCredentials().getInstallationId();
        String token = registering ? configuration.getAuthenticationCredentials().getAuthenticationToken() : null;
        String deviceKey = configuration.getAuthenticationCredentials().getDeviceKey();
        String region = configuration.getAuthenticationCredentials().getCloudRegionName();
        Regions awsRegion = DEFAULT_AWS_REGION;

        // Matches the configured name against each Regions name, e.g. "eu-west-1" resolves to
        // Regions.EU_WEST_1; a null or unknown name leaves US_EAST_1.
        for (Regions r: Regions.values()) {
            if (r.getName().equals(region)){
                awsRegion =r;
                break;
            }
        }

        return new CloudServiceCredentials(
                awsAccountId, identityPoolId, telematicsId, token, awsRegion, installationId, deviceKey, configurationManager.getConfiguration().getCloudURLBase());
    }

    /**
     * A new caching provider is built on every call around the current identityProvider, region
     * and client configuration.
     */
    private void createCredentialProvider(CloudServiceCredentials serviceCredentials){
        credentialsProvider = new CognitoCachingCredentialsProvider(
                context,           				//Used to Cache Credentials
                identityProvider, 					//Can use to query AWS for credentials or retreive from cache
                serviceCredentials.getRegion(),     //Region needed for service calls.
                awsConfiguration);
        String cachedIdentityId = credentialsProvider.getCachedIdentityId();

        // Cached credentials are cleared when the cached identity ID is non-empty and differs from
        // the configured telematics ID; a missing or empty cached ID keeps them unless
        // clearCachedCredentials is set.
        if ( cachedIdentityId != null && !cachedIdentityId.isEmpty() && !cachedIdentityId.equals(configurationManager.getConfiguration().getAuthenticationCredentials().getTelematicsId())){
            logger.logWarn(TAG, "The cached identity ID is %s which differs from the current identity %s so AWS credentials are being cleared.",credentialsProvider.getCachedIdentityId(), configurationManager.getConfiguration().getAuthenticationCredentials().getTelematicsId());
            credentialsProvider.clear();
        }else if (clearCachedCredentials){
            logger.logWarn(TAG, "The AWS Cloud Proxy instance has credential clearing set to true. Existing credentials are being cleared.");
            credentialsProvider.clear();
        }
    }
}
