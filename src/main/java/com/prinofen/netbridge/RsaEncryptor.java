/*
 * Encrypts a string with a fixed RSA public key and returns the ciphertext as Base64 text. The key
 * is decoded from an embedded X.509 blob on first use. It is then cached in a static field for
 * every later call.
 */
package com.prinofen.netbridge;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaEncryptor {

    /**
     * The cache is not synchronized, so concurrent first calls may each build a key from the same
     * bytes.
     */
    static private PublicKey publicKey = null;

    static String encrypt(String data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA");
        PublicKey key = loadPublicKey();
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // getBytes and new String use the platform default charset. Plaintext longer than the RSA
        // block allows makes doFinal throw.
        byte[] encryptedBytes = Base64Util.toBase64(cipher.doFinal(data.getBytes()));
        return new String(encryptedBytes);
    }

    private static PublicKey loadPublicKey() throws Exception {
        if (publicKey != null) {
            return publicKey;
        }

        String base64edKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwr0RnoE5IDg+KoFCW/8uERam/w8R+gn6QatZ+XefFTlELDs+OmWovv/8CO+qVK9STFS12FNamQ3iIrL6nh298NfxINizp00TdCWh5fvrQtDSmIW04FgC86lupJzPNq1KAA72Gwg9fZqg/kvHFeFY2G40wXiy7lseu2+IXzdGk14nS7tF2l3fZx2Wj9fBJaFJH/4+raKhhv7XbCtDpFZmHSPtoXQpjfmsbIpyjFJwZ/2/DV28q/0gY0KlrMDSvJNFtE0xH17a4QBg9BxLQWSEzYLAvZhIaLarJmTbFXT7XPT5ziNncCqInf76YHft6msMmw73Z994jomWZjHCYpgo8QIDAQAB";

        byte[] keyBytes = Base64Util.fromBase64(base64edKey.getBytes());

        // X509EncodedKeySpec expects the DER SubjectPublicKeyInfo encoding that the decoded bytes
        // must hold.
        X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);

        KeyFactory kf = KeyFactory.getInstance("RSA");

        publicKey = kf.generatePublic(spec);

        return publicKey;
    }
}
