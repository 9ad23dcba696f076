/*
 * Encrypts text with an RSA public key given as decimal modulus and exponent strings and returns
 * uppercase hex, through two entry points annotated for JavaScript calls in an Android WebView.
 * The data's UTF-8 bytes are cut into parts that each fit one padded block, and each part is
 * encrypted on its own. The hex of the blocks is joined in order. Any failure is printed and
 * yields null.
 */
package com.elneto.caojil.tools.crypto;

import android.webkit.JavascriptInterface;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class RsaEncryptor {
    /**
     * These decimal strings are read only by the one-argument encryptByPublicKey and must be
     * assigned first; a null reaches new BigInteger and buildPublicKey returns null.
     */
    public static String publicModulus;
    public static String publicExponent;

    /**
     * Both strings are parsed as base-10 integers, and any parse or key error is printed and
     * turned into null.
     */
    private static RSAPublicKey buildPublicKey(String modulus, String exponent) {
        try {
            BigInteger modulusBI = new BigInteger(modulus);
            BigInteger exponentBI = new BigInteger(exponent);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulusBI, exponentBI);
            return (RSAPublicKey) factory.generatePublic(keySpec);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String encryptChunked(String data, RSAPublicKey key) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS#1 v1.5 padding takes 11 bytes of each block
        int blockSize = (key.getModulus().bitLength() / 8) - 11;
        // The parts are cut from the UTF-8 bytes of the data (each char of the ISO-8859-1 string
        // is one byte): a 1024-bit modulus gives 117 bytes per part, and each part encrypts to one
        // 128-byte block, or 256 hex digits.
        String[] parts = splitByLength(new String(data.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1), blockSize);
        // Each block has the modulus length, so the hex splits back into blocks by fixed width;
        // empty data yields no parts and returns "".
        String result = "";
        for (String part : parts) {
            result = result + toHex(cipher.doFinal(part.getBytes(StandardCharsets.ISO_8859_1)));
        }
        return result;
    }

    private static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xF0 drops the sign extension of negative bytes, and 65 and 48 are 'A'
            // and '0', so 0xAF gives "AF".
            int high = (bytes[i] & 0xF0) >> 4;
            hexChars[2 * i] = (char) (high > 9 ? (high - 10 + 65) : high + 48);
            int low = bytes[i] & 0x0F;
            hexChars[2 * i + 1] = (char) (low > 9 ? (low - 10 + 65) : low + 48);
        }
        return new String(hexChars);
    }

    private static String[] splitByLength(String data, int chunkSize) {
        // chunkSize must be positive; length 250 with size 117 gives 2 full parts plus a 16-char
        // last part, 3 in all.
        int fullChunks = data.length() / chunkSize;
        int remainder = data.length() % chunkSize;
        int total = fullChunks + (remainder != 0 ? 1 : 0);
        String[] result = new String[total];
        for (int i = 0; i < total; i++) {
            if (i == total - 1 && remainder != 0) {
                result[i] = data.substring(i * chunkSize, i * chunkSize + remainder);
            } else {
                result[i] = data.substring(i * chunkSize, (i + 1) * chunkSize);
            }
        }
        return result;
    }

    @JavascriptInterface
    public static String encryptByPublicKey(String modulus, String exponent, String data) {
        try {
            return encryptChunked(data, buildPublicKey(modulus, exponent));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @JavascriptInterface
    public static String encryptByPublicKey(String data) {
        try {
            return encryptChunked(data, buildPublicKey(publicModulus, publicExponent));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
