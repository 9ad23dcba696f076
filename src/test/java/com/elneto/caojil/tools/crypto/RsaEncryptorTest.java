/*
 * Tests RsaEncryptor.encryptByPublicKey against one key pair made per class. Each result is split
 * into 128-byte ciphertext blocks, decrypted with the private key and compared with the input. The
 * static-key form is tested by setting RsaEncryptor's static fields, which clearStaticKey resets
 * after every test so none carries into the next.
 */
package com.elneto.caojil.tools.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

public class RsaEncryptorTest {
    private static KeyPair keys;
    private static String modulus;
    private static String exponent;

    @BeforeClass
    public static void generateKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
        // Modulus and exponent are passed as decimal strings, the form that BigInteger.toString
        // gives.
        modulus = pub.getModulus().toString();
        exponent = pub.getPublicExponent().toString();
    }

    @After
    public void clearStaticKey() {
        RsaEncryptor.publicModulus = null;
        RsaEncryptor.publicExponent = null;
    }

    private static String decrypt(String hex) throws Exception {
        // A 1024-bit key gives 128-byte blocks, which are 256 uppercase hex digits each; any other
        // length, or lowercase, fails here.
        assertTrue(hex, hex.matches("([0-9A-F]{256})+"));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 256) {
            byte[] block = new byte[128];
            for (int j = 0; j < 128; j++) {
                block[j] = (byte) Integer.parseInt(hex.substring(i + 2 * j, i + 2 * j + 2), 16);
            }
            // Each block is decoded on its own, so this only round-trips text whose UTF-8 bytes
            // split between characters at block edges.
            out.append(new String(cipher.doFinal(block), StandardCharsets.UTF_8));
        }
        return out.toString();
    }

    @Test
    public void encryptsWithGivenKeyInBlocksThatThePrivateKeyDecrypts() throws Exception {
        // 17 bytes fit in one block, so the result is exactly 256 hex digits.
        String shortData = "password=abc12345";
        String hex = RsaEncryptor.encryptByPublicKey(modulus, exponent, shortData);
        assertEquals(256, hex.length());
        assertEquals(shortData, decrypt(hex));

        StringBuilder longData = new StringBuilder();
        // Ten entries of 7 bytes and twenty of 8 make 230 bytes. That is more than one PKCS#1
        // block's 117 bytes but no more than two blocks, hence 512 digits.
        for (int i = 0; i < 30; i++) longData.append("block").append(i).append(';');
        String longHex = RsaEncryptor.encryptByPublicKey(modulus, exponent, longData.toString());
        assertEquals(512, longHex.length());
        assertEquals(longData.toString(), decrypt(longHex));
    }

    @Test
    public void aFullPartOfChineseTextEncryptsInBlocksOfItsUtf8Bytes() throws Exception {
        // Each character is 3 UTF-8 bytes, so 117 of them are 351 bytes, or three blocks of 117
        // that each split between characters.
        String data = "停".repeat(117);
        assertEquals(data, decrypt(RsaEncryptor.encryptByPublicKey(modulus, exponent, data)));
    }

    @Test
    public void oneArgumentFormUsesTheStaticKey() throws Exception {
        RsaEncryptor.publicModulus = modulus;
        RsaEncryptor.publicExponent = exponent;
        assertEquals("13800000000", decrypt(RsaEncryptor.encryptByPublicKey("13800000000")));
    }

    @Test
    public void invalidKeyGivesNull() {
        assertNull(RsaEncryptor.encryptByPublicKey("not-a-number", exponent, "data"));
        // The static fields are null here, so the one-argument form has no key and yields null as
        // well.
        assertNull(RsaEncryptor.encryptByPublicKey("data"));
    }
}
