/*
 * Converts byte arrays to and from uppercase hex text and decrypts AES data whose key is given as
 * a hex string. The two-argument decryptAes passes the whole buffer to the ranged overload. That
 * overload parses the hex key into raw bytes, wraps them in an AES key spec and decrypts the
 * requested slice in one doFinal call.
 */
package com.prinofen.netbridge;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class AesDecryptor {

    public final static char[] encodedKeyChars = "YOUR_ENCODED_KEY_HERE".toCharArray();

    public static String toHex(byte[] buf) {
        final StringBuilder hexString = new StringBuilder(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            // Masking with 0xff turns a negative byte into 0..255, so (byte)0xAB is printed as
            // "ab" instead of a sign-extended value.
            int curr = buf[i] & 0xff;
            // Integer.toHexString gives a single digit below 0x10, so the added zero keeps every
            // byte two characters wide: 0x0A becomes "0A".
            if (curr < 0x10) {
                hexString.append('0');
            }
            hexString.append(Integer.toHexString(curr));
        }
        return hexString.toString().toUpperCase();
    }

    private static byte[] fromHex(String hexString) {
        // Integer division drops a trailing odd character. A pair that is not valid hex makes
        // parseInt throw NumberFormatException.
        byte[] buf = new byte[hexString.length() / 2];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        }
        return buf;
    }

    public static byte[] decryptAes(byte[] inputBuffer, int offset, int len, String hexKey)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        byte[] raw = fromHex(hexKey);
        // The key has half as many bytes as the hex string has characters. Cipher.init rejects any
        // AES key that is not 16, 24 or 32 bytes long with InvalidKeyException.
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, cipher.getParameters());
        // Padding and block-size failures from doFinal reach the caller unchanged as the declared
        // checked exceptions.
        return cipher.doFinal(inputBuffer, offset, len);
    }

    public static byte[] decryptAes(byte[] inputBuffer, String hexKey)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        return decryptAes(inputBuffer, 0, inputBuffer.length, hexKey);
    }
}
