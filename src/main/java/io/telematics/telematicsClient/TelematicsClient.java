/*
 * Declares the backend's HTTP operations for the AWS API Gateway mobile SDK, which reads the
 * @Service, @Operation and @Parameter annotations to build each request. The path and method come
 * from @Operation, and each argument goes into a header, the query string or a path segment as its
 * @Parameter location says. The operations cover authentication codes, tokens and registration,
 * journey listing and detail, metric upload, score and settings. execute sends any ApiRequest
 * directly for calls not declared here.
 */
package io.telematics.telematicsClient;

import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;
import com.amazonaws.mobileconnectors.apigateway.annotation.Operation;
import com.amazonaws.mobileconnectors.apigateway.annotation.Parameter;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;

import io.telematics.telematicsClient.model.AuthCodeResponse;
import io.telematics.telematicsClient.model.AuthLoginResponse;
import io.telematics.telematicsClient.model.AuthTokenResponse;
import io.telematics.telematicsClient.model.Empty;
import io.telematics.telematicsClient.model.Journey;
import io.telematics.telematicsClient.model.JourneyMetadata;
import io.telematics.telematicsClient.model.Jsonstring;
import io.telematics.telematicsClient.model.Score;
import io.telematics.telematicsClient.model.Settings;

@Service(endpoint = "https://api-dev.backend.example")
public interface TelematicsClient {
    /**
     * The id travels as an HTTP header, unlike the other auth calls, which send their values as
     * query parameters.
     */
    @Operation(path = "/v1/auth/code/server", method = "GET")
    AuthCodeResponse v1AuthCodeServerGet(
        @Parameter(name="id", location="header") String id);

    @Operation(path = "/v1/auth/code/social", method = "GET")
    AuthCodeResponse v1AuthCodeSocialGet(
        @Parameter(name="token", location="query") String token,
        @Parameter(name="provider", location="query") String provider);

    @Operation(path = "/v1/auth/token", method = "GET")
    AuthTokenResponse v1AuthTokenGet(
        @Parameter(name="timestamp", location="query") String timestamp,
        @Parameter(name="signature", location="query") String signature,
        @Parameter(name="identityId", location="query") String identityId,
        @Parameter(name="id", location="query") String id);

    @Operation(path = "/v1/auth/register", method = "GET")
    AuthLoginResponse v1AuthRegisterGet(
        @Parameter(name="id", location="query") String id,
        @Parameter(name="key", location="query") String key);

    @Operation(path = "/v1/journeys", method = "GET")
    JourneyMetadata v1JourneysGet();

    /**
     * The journeyId argument fills the {journeyId} segment of the path.
     */
    @Operation(path = "/v1/journeys/{journeyId}", method = "GET")
    Journey v1JourneysJourneyIdGet(
        @Parameter(name="journeyId", location="path") String journeyId);

    /**
     * The unannotated argument is sent as the request body.
     */
    @Operation(path = "/v1/metrics", method = "POST")
    Empty v1MetricsPost(
        Jsonstring body);

    @Operation(path = "/v1/score", method = "GET")
    Score v1ScoreGet();

    /**
     * Returns void, so any response body from the v1 settings call is discarded, whereas
     * v2SettingsGet returns a Settings object.
     */
    @Operation(path = "/v1/settings", method = "GET")
    void v1SettingsGet();

    @Operation(path = "/v2/settings", method = "GET")
    Settings v2SettingsGet();


    /**
     * A generic invoker to invoke any API Gateway endpoint.
     */
    ApiResponse execute(ApiRequest request);
}
