/*
 * Checks the app's crypto helpers against the JDK. Base64Util is compared with java.util.Base64,
 * RsaEncryptor with a locally generated key pair, and AesDecryptor with a JDK AES cipher.
 */
package com.prinofen.netbridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoTest {

    // RsaEncryptor encrypts for this key until it is set back to null
    static void useRsaKey(PublicKey key) throws Exception {
        // publicKey is static, so the instance passed to set is null.
        Field field = RsaEncryptor.class.getDeclaredField("publicKey");
        field.setAccessible(true);
        field.set(null, key);
    }

    static String rsaDecrypt(KeyPair pair, String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        return new String(cipher.doFinal(Base64Util.fromBase64(base64.getBytes())));
    }

    @Test
    public void base64MatchesTheStandardBothWaysAndRejectsTruncatedInput() throws Exception {
        byte[] data = {(byte) 0xff, 0, 0x7f, (byte) 0x80, 1};
        // Lengths 0 to 5 give every remainder mod 3, so each padding case (none, "==", "=") is
        // met; 0xff and 0x80 check that bytes above 0x7f are not handled as negative.
        for (int len = 0; len <= data.length; len++) {
            byte[] part = Arrays.copyOf(data, len);
            String encoded = Base64.getEncoder().encodeToString(part);
            assertEquals(encoded, new String(Base64Util.toBase64(part)));
            assertArrayEquals(part, Base64Util.fromBase64(encoded.getBytes()));
        }
        // Three characters is not a multiple of four.
        assertThrows(Exception.class, () -> Base64Util.fromBase64("QUJ".getBytes()));
    }

    @Test
    public void rsaEncryptsWithTheShippedKeyAndForTheHolderOfThePrivateKey() throws Exception {
        // a 2048-bit key gives 256 bytes, 344 in base64
        assertEquals(344, RsaEncryptor.encrypt("{\"u\":\"alice\"}").length());
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        useRsaKey(pair.getPublic());
        try {
            // Decrypting with the private half shows the ciphertext was made for the key set
            // above.
            assertEquals("{\"u\":\"alice\"}", rsaDecrypt(pair, RsaEncryptor.encrypt("{\"u\":\"alice\"}")));
        } finally {
            // Done in finally, so a failure does not leave the generated key for later tests.
            useRsaKey(null);
        }
    }

    @Test
    public void aesDecryptsWithAHexKeyOnlyTheGivenSlice() throws Exception {
        byte[] key = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, (byte) 0xfe, (byte) 0xff};
        String hexKey = AesDecryptor.toHex(key);
        // 0xfe and 0xff show that toHex prints each byte unsigned, as two upper-case digits.
        assertEquals("000102030405060708090A0B0C0DFEFF", hexKey);
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] sealed = cipher.doFinal("packet".getBytes());
        // sealed sits at offset 2 with one spare byte after it, so only the given slice may be
        // decrypted.
        byte[] framed = new byte[sealed.length + 3];
        System.arraycopy(sealed, 0, framed, 2, sealed.length);
        assertEquals("packet", new String(AesDecryptor.decryptAes(framed, 2, sealed.length, hexKey)));
        assertEquals("packet", new String(AesDecryptor.decryptAes(sealed, hexKey)));
        // Replacing digits gives a different key, and the decrypted block then fails the padding
        // check.
        assertThrows(BadPaddingException.class,
                () -> AesDecryptor.decryptAes(sealed, hexKey.replace('0', '1')));
    }
}
