/*
 * Wraps the JDK Cipher API for the two AES encryptions the lock protocol needs; both go through
 * one private helper that sets up the key, mode and IV.
 */
package cn.edu.galtanex.peric_lock.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 with the 16-byte keys a lock hands out when a phone registers.
 */
public class CipherUtil {

    /**
     * The lock's challenge encrypted with k1 (AES/ECB/PKCS5Padding); the caller sends the first
     * 8 bytes.
     */
    public static byte[] encryptChallenge(byte[] plain, byte[] key) {
        // A 16-byte challenge comes back as 32 bytes, because PKCS5 padding adds a full block when
        // the input already fills one.
        return run("AES/ECB/PKCS5Padding", plain, key);
    }

    /**
     * The password block encrypted with k2 (AES/CTR, zero counter), after a leading 0x00 byte, so
     * the ciphertext is bytes 1..n. Running it again on bytes 1..n gives back the plain block.
     */
    public static byte[] encrypt(byte[] plain, byte[] key) {
        byte[] cipher = run("AES/CTR/NoPadding", plain, key);
        // out[0] is left as 0, so a 10-byte block gives an 11-byte result with the ciphertext at
        // 1..10.
        byte[] out = new byte[cipher.length + 1];
        System.arraycopy(cipher, 0, out, 1, cipher.length);
        return out;
    }

    private static byte[] run(String transformation, byte[] plain, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            // Only the first 16 key bytes are used; a key shorter than 16 makes SecretKeySpec
            // throw IllegalArgumentException.
            SecretKeySpec spec = new SecretKeySpec(key, 0, 16, "AES");
            // CTR mode needs an explicit IV, while ECB takes none, so the transformation name
            // decides which init form is used.
            if (transformation.contains("CTR")) {
                cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(new byte[16]));
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, spec);
            }
            return cipher.doFinal(plain);
        } catch (GeneralSecurityException e) {
            // Checked crypto failures are rethrown as unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }
}
