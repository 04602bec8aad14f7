/*
 * Turns a JSON string into gzip-compressed, Base64-encoded text. compressAndEncode rejects null,
 * empty or whitespace-only input. compress then converts the string to UTF-8 bytes and gzips them
 * into memory through compressToOutputStream, and encode turns the compressed bytes into a UTF-8
 * string.
 */
package io.telematics.lib.utility;

import com.amazonaws.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.util.zip.GZIPOutputStream;

public class TelematicsDataCompressor {

    public static String compressAndEncode(String jsonString) throws Exception {
        if(jsonString == null || jsonString.isEmpty() || jsonString.trim().isEmpty()) {
            throw new InvalidParameterException("The provided JSON string is empty or null.");
        }

        byte[] compressed = compress(jsonString);
        return encode(compressed);
    }

    private static String encode(byte[] compressed) throws IOException {
        return new String(Base64.encode(compressed), StandardCharsets.UTF_8);
    }

    public static byte[] compress(String jsonData) throws IOException {
        // Unlike compressAndEncode, this treats null or empty input as no error and returns zero
        // bytes with no gzip header.
        if (jsonData == null || jsonData.length() == 0) {
            return new byte[0];
        }
        else {
            byte[] jsonBytes = jsonData.getBytes("UTF-8");
            ByteArrayInputStream in = new ByteArrayInputStream(jsonBytes);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            compressToOutputStream(in, out, jsonBytes.length);
            return out.toByteArray();
        }
    }

    /**
     * Reads the source in chunks sized from the remaining estimated length: 2,500 bytes gives
     * buffers of 1024, 1024 and 452, after which the size reaches 0 and the loop stops. Closing
     * the gzip stream also closes targetStream.
     */
    public static void compressToOutputStream(InputStream sourceStream, OutputStream targetStream, long estimatedOriginalSize) throws IOException {
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(targetStream);
        InputStream bufferedStream = new BufferedInputStream(sourceStream);
        int bufferSize = calculateBufferSize(estimatedOriginalSize);
        byte[] buffer = new byte[bufferSize];

        while(bufferedStream.read(buffer) >= 0) {
            if(bufferSize <= 0) {
                break;
            }
            gzipOutputStream.write(buffer);
            estimatedOriginalSize -= bufferSize;
            bufferSize = calculateBufferSize(estimatedOriginalSize);
            buffer = new byte[bufferSize];
        }

        gzipOutputStream.flush();
        gzipOutputStream.finish();
        gzipOutputStream.close();
    }

    /**
     * Caps chunks at 1024 bytes and returns smaller remaining estimates unchanged, e.g. 452 gives
     * 452 and 5000 gives 1024.
     */
    private static int calculateBufferSize(long estimatedOriginalSize) {
        if(estimatedOriginalSize < 1024) {
            return (int)estimatedOriginalSize;
        }
        else {
            return 1024;
        }
    }
}
