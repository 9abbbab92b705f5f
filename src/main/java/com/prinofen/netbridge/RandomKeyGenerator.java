/*
 * Static helpers that return the raw bytes of a random AES key of a given size and a random
 * 16-byte IV.
 */
package com.prinofen.netbridge;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;

class RandomKeyGenerator {

    /**
     * bits must be a key size the AES provider accepts, such as 128 or 256, or init throws.
     */
    static byte[] generateKey(int bits) throws NoSuchAlgorithmException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(bits);
        return generator.generateKey().getEncoded();
    }

    // one AES block
    static byte[] generateIv() {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        return iv;
    }
}
