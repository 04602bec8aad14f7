package io.telematics.lib.security;

import android.util.Base64;

import io.telematics.lib.exceptionHandling.InvalidSignatureException;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers that check signatures and encrypt against one embedded RSA public key, plus HMAC
 * signing with a caller-supplied key.
 */
public class TelematicsEncryption {
    /**
     * Base64 of an X.509-encoded RSA public key. It must stay parseable by KeyFactory "RSA", or
     * every verify and encrypt call fails.
     */
    private static final String encodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzdDPht7Drby+vONxpXsyK6LmOb/OFDFIk/VxUtT0vbqykdaGi63yTlolcOJ5ju5XU5LCs9AZhfVnvJEmweTP8oPu+Olyd5KPngjvu22uI+nKiyHUENUhujBKxrpWgW2R0B1zY2w9LEakMzogaqSi1ZkOIUH29dCR1xkk4FZb4ICSyOQsVG744kYt1RDp7LPpbHi2CWIjv5KD/XmXH06OdOTO2VXqwykCNrTompfSo4OvRsICafVP1mzrgMINuCQb0A+dfdzjmEAWSlO6E/qlDKpxNk4VYnHoPHVhWoRaMfwS8GyD50YPsNCe/msQIIQkQ/Db2b1VXKtXB+zzNRulywIDAQAB";
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    private static PublicKey getPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        //decode the base64 encoded string
        byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
        //get the public key
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decodedKey);
        return KeyFactory.getInstance("RSA").generatePublic(keySpec);
    }

    /**
     * Output is uppercase and twice the input length; for example, bytes {0x0A, 0xFF} become
     * "0AFF".
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, so both nibble indexes
            // stay within 0..15.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Verifies a signature of a configuration.
     * @param configurationData The byte[] of the data to verify.
     * @param signatureData The byte[] of the signature to check (using the public key).
     * @return true if the signature is valid
     * @throws InvalidSignatureException if the verification fails with an error
     */
    static boolean verifySignature(byte[] configurationData, byte[] signatureData)
        throws InvalidSignatureException {
        // Empty or null input is rejected with IllegalArgumentException before the try block, so
        // it is never wrapped as InvalidSignatureException.
        if(configurationData == null || configurationData.length == 0) {
            throw new IllegalArgumentException("configurationData cannot be null or empty");
        }

        if(signatureData == null || signatureData.length == 0) {
            throw new IllegalArgumentException("signatureData cannot be null or empty");
        }

        // Any failure here, including a key that cannot be parsed, becomes
        // InvalidSignatureException. A well-formed signature that does not match returns false.
        try{
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(getPublicKey());
            signature.update(configurationData);
            return signature.verify(signatureData);
        }catch (Exception ex) {
            throw new InvalidSignatureException("Signature verification failed", ex);
        }
    }

    /**
     * Encrypts a string and encode it with base64
     * @param data The value to encrypt.
     * @return Base64 of the encrypted data
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws BadPaddingException
     * @throws InvalidKeyException
     */
    public static String encrypt(String data) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, InvalidKeyException {

        if(data == null || data.isEmpty()) {
            throw new IllegalArgumentException("data cannot be null or empty");
        }

        //Use cipher, which is initialized with a public key.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // PKCS#1 v1.5 padding takes 11 bytes of the block, so the encoded data must fit in the
        // key's modulus size minus 11, or doFinal throws IllegalBlockSizeException.
        cipher.init(Cipher.ENCRYPT_MODE, getPublicKey());
        //get the byte[] and encrypt.
        byte[] encrypted = cipher.doFinal(data.getBytes());
        //encode and return.
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * Creates a random key
     * @return a random key
     */
    public static String createRandomKey() {
        // 32 random bytes give a 44-character Base64 string without line breaks.
        SecureRandom secureRandom = new SecureRandom();
        byte[] randomBytes = new byte[32];
        secureRandom.nextBytes(randomBytes);
        return Base64.encodeToString(randomBytes, Base64.NO_WRAP);
    }

    /**
     * Returns the HMAC-SHA256 of data, keyed by the key string's bytes, as 64 uppercase hex
     * characters (32 bytes).
     */
    static String sign(String data, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException{
        if(data == null || data.isEmpty()) {
            throw new IllegalArgumentException("data cannot be null or empty");
        }
        if(key == null || key.isEmpty()) {
            throw new IllegalArgumentException("key cannot be null or empty");
        }
        Mac hmac = Mac.getInstance("HmacSHA256");
        Key signingHashKey = new SecretKeySpec(key.getBytes(), "HmacSHA256");
        hmac.init(signingHashKey);
        byte[] hash = hmac.doFinal(data.getBytes());
        return bytesToHex(hash);
    }
}
