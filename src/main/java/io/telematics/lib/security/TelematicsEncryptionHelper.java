/*
 * Splits a dot-joined pair of Base64 strings into a message and its signature, decodes both, and
 * returns the message text only when TelematicsEncryption.verifySignature accepts the signature
 * under its built-in RSA public key. The one-argument overload parses the combined form and
 * delegates to the two-argument one; every other outcome ends in an exception.
 */
package io.telematics.lib.security;

import android.text.TextUtils;
import android.util.Base64;

import io.telematics.lib.exceptionHandling.InvalidSignatureException;

public class TelematicsEncryptionHelper {
    public static String decodeAndVerifyMessage(String encodedMessageSignature)
            throws InvalidSignatureException {
        if(encodedMessageSignature == null || encodedMessageSignature.isEmpty()) {
            throw new IllegalArgumentException("encodedMessage cannot be null or empty");
        }
        //the structure of the encoded message is:
        // base64(message) + "." + base64(signature of message)
        final String[] splitByPoint = encodedMessageSignature.split("\\.");
        // String.split drops trailing empty parts, so "abc." gives one part and is rejected here,
        // and "a.b.c" gives three; ".abc" passes this check but fails the emptiness check in the
        // overload.
        if(splitByPoint.length != 2) {
            throw new InvalidSignatureException("Invalid signature format");
        }
        return decodeAndVerifyMessage(splitByPoint[0], splitByPoint[1]);
    }

    public static String decodeAndVerifyMessage(String base64OfMessage, String base64OfSignature)
            throws InvalidSignatureException {
        if(TextUtils.isEmpty(base64OfMessage) || TextUtils.isEmpty(base64OfSignature)) {
            throw new IllegalArgumentException("encodedMessage or signature cannot be null or empty.");
        }

        // Malformed Base64 makes Android's decoder throw IllegalArgumentException, which is not
        // turned into InvalidSignatureException.
        final byte[] messageBytes = Base64.decode(base64OfMessage, Base64.DEFAULT);
        final byte[] signatureBytes = Base64.decode(base64OfSignature, Base64.DEFAULT);

        // Verify the signature of the message with the public key
        final boolean isValid = TelematicsEncryption.verifySignature(messageBytes, signatureBytes);
        if(isValid) {
            return new String(messageBytes);
        }
        // Reached only for a well-formed signature that does not match; errors during verification
        // are already thrown by verifySignature.
        throw new InvalidSignatureException("Signature verification failed");
    }
}
