/*
 * Sends data to an API Gateway endpoint as signed POST requests: post uploads an in-memory payload
 * labelled as gzip-encoded JSON to the metrics path, and postLogArchive uploads a gzip file to a
 * path built from a security ID and the file name, then deletes the file. Both build a header map
 * holding length and API key, wrap it in an AWS SDK request, and hand it to signAndPost. That
 * method signs the request with SigV4 using Cognito credentials for the given region, executes it
 * over the SDK's Apache client, and throws if the status is not 200.
 */
package io.telematics.lib.synchronisation;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.DefaultRequest;
import com.amazonaws.Request;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.auth.Signer;
import com.amazonaws.http.ApacheHttpClient;
import com.amazonaws.http.ExecutionContext;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.http.HttpRequest;
import com.amazonaws.http.HttpRequestFactory;
import com.amazonaws.http.HttpResponse;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;

import io.telematics.lib.diagnostics.TelematicsLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class AWSCompressedDataPoster {
    private static final String SERVICE_URL = "/v2/metrics";
    private static final String LOG_ARCHIVE_UPLOAD_URL_TEMPLATE = "/v2/log/%s/%s";
    private static final String AMAZON_API_GATEWAY_SERVICE_NAME = "execute-api";

    /**
     * The bytes are sent as given; the gzip header only declares their encoding, so callers supply
     * already-compressed data, and a null array fails at the length read.
     */
    public static void post(
            String awsAPIEndpoint, String awsAPIKey,
            ClientConfiguration clientConfiguration,
            String region,
            byte[] postingData, CognitoCachingCredentialsProvider credentialsProvider
    ) throws Exception{
        Map<String, String> headerList = makeHTTPStandardHeaderMap(postingData.length, awsAPIKey);
        headerList.put("Content-Type", "application/json");
        headerList.put("Content-Encoding", "gzip");

        Request<ApiResponse> request = makeAWSRequest(headerList, awsAPIEndpoint, SERVICE_URL);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(postingData);
        request.setContent(inputStream);

        signAndPost(request, region, credentialsProvider, clientConfiguration, true);
    }

    /**
     * Content-Length comes from the caller's size, not from the body, so it has to match the bytes
     * later set as content; the returned map is mutable so callers add their own Content-Type.
     */
    private static Map<String, String> makeHTTPStandardHeaderMap(long payloadSizeBytes, String awsAPIKey) {
        Map<String, String> headerList = new HashMap<>();
        headerList.put("Content-Length", payloadSizeBytes + "");
        headerList.put("x-api-key", awsAPIKey);
        return headerList;
    }

    private static Request<ApiResponse> makeAWSRequest(Map<String, String> headerList, String awsAPIEndpoint, String servicePath){
        Request<ApiResponse> request = new DefaultRequest<>("");

        request.setHeaders(headerList);
        request.setHttpMethod(HttpMethodName.POST);
        request.setEndpoint(URI.create(awsAPIEndpoint));
        request.setResourcePath(servicePath);
        return request;
    }

    private static void signAndPost(
            Request<ApiResponse> request,
            String region,
            CognitoCachingCredentialsProvider credentialsProvider,
            ClientConfiguration clientConfiguration,
            boolean enableGzip
    ) throws Exception {
        ExecutionContext executionContext = new ExecutionContext();

        // Signing happens after all headers and content are set, because SigV4 covers them;
        // changing the request afterwards would make the gateway reject the signature.
        Signer signer = getSigner(region);
        signer.sign(request, credentialsProvider.getCredentials());

        HttpRequestFactory httpRequestFactory = new HttpRequestFactory();
        HttpRequest httpRequest = httpRequestFactory.createHttpRequest(request, clientConfiguration.withEnableGzip(enableGzip), executionContext);

        ApacheHttpClient client = new ApacheHttpClient(clientConfiguration.withEnableGzip(enableGzip));
        HttpResponse httpResponse = client.execute(httpRequest);
        // The status is already read; shutting the client down closes its connection and the
        // response content.
        client.shutdown();

        // Only 200 counts as success; any other status, including other 2xx codes, raises an
        // Exception carrying the status text.
        if (httpResponse.getStatusCode() != HttpURLConnection.HTTP_OK) {
            throw new Exception(httpResponse.getStatusText());
        }
    }

    static void postLogArchive(
            String tag,
            TelematicsLogger telematicsLogger,
            String awsAPIEndpoint,
            String awsAPIKey,
            String securityID,
            ClientConfiguration clientConfiguration,
            String region,
            File file,
            CognitoCachingCredentialsProvider credentialsProvider
    ) throws Exception {
        String fileName = file.getName();
        String filePath = file.getAbsolutePath();

        // Checked up front so a missing file gives a FileNotFoundException naming it, instead of a
        // zero Content-Length and a failure when opening.
        if (!file.exists()) {
            throw new FileNotFoundException("Log archive " +fileName+ " not found at "+filePath);
        }

        Map<String, String> headerList = makeHTTPStandardHeaderMap(file.length(), awsAPIKey);
        headerList.put("Content-Type", "application/gzip");

        // For example, securityID "abc" and file "logs.gz" give the path /v2/log/abc/logs.gz.
        String resourcePath = String.format(Locale.ENGLISH, LOG_ARCHIVE_UPLOAD_URL_TEMPLATE, securityID, fileName);
        telematicsLogger.logInfo(tag, "Uploading %s to %s", fileName, resourcePath);

        // Trimming keeps stray whitespace out of the URI and out of the path that is signed.
        Request<ApiResponse> request = makeAWSRequest(headerList, awsAPIEndpoint.trim(), resourcePath.trim());
        try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file.getAbsolutePath()))) {
            // The whole archive is loaded into memory, and its length is cast to int, so the file
            // must be smaller than Integer.MAX_VALUE bytes.
            request.setContent(readLogArchiveContent(inputStream, (int) file.length()));

            signAndPost(request, region, credentialsProvider, clientConfiguration, false);
            inputStream.close();
            // The file is deleted only after signAndPost returns, that is after a 200 response; a
            // failed upload leaves it in place, and a failed delete is only logged.
            if (!file.delete()) {
                telematicsLogger.logWarn(tag, "Could not delete posted log file %s", file);
            }
        } catch (IOException exception) {
            throw exception;
        } catch (Exception exception) {
            telematicsLogger.logError(tag, exception, "Trying to post log file archive.");
            throw exception;
        }
    }

    /**
     * Allocates a buffer of streamLength bytes, reads into it with one read call and wraps it as
     * an in-memory request body.
     */
    private static ByteArrayInputStream readLogArchiveContent(BufferedInputStream inputStream, int streamLength) throws IOException {
        byte[] content = new byte[streamLength];
        //noinspection ResultOfMethodCallIgnored
        inputStream.read(content);
        return new ByteArrayInputStream(content);
    }

    /**
     * "execute-api" is the SigV4 service name for API Gateway; it and the region have to match the
     * endpoint or the gateway rejects the signature.
     */
    private static Signer getSigner(final String aws_region) {
        AWS4Signer signer = new AWS4Signer();
        signer.setServiceName(AMAZON_API_GATEWAY_SERVICE_NAME);

        signer.setRegionName(aws_region);
        return signer;
    }
}
