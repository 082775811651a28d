/*
 * Checks CipherUtil with two fixed 16-byte ASCII keys. Only the first 8 bytes of a challenge
 * answer are compared; they must repeat for equal input, and change with the key and with the
 * ninth challenge byte. encrypt turns a 24-byte block into 25 bytes, and encrypting bytes 1 to 24
 * again with the same key gives the block back.
 */
package cn.edu.galtanex.peric_lock.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class CipherUtilTest {
    private final byte[] k1 = "0123456789abcdef".getBytes();
    private final byte[] k2 = "fedcba9876543210".getBytes();

    @Test
    public void challengeAnswerDependsOnChallengeAndKey() {
        byte[] challenge = {0, 1, 2, 3, 4, 5, 6, 7, 8};
        // Passing a clone shows the answer depends on the challenge's contents, not on which array
        // holds them.
        byte[] answer = Arrays.copyOf(CipherUtil.encryptChallenge(challenge, k1), 8);
        assertArrayEquals(answer, Arrays.copyOf(CipherUtil.encryptChallenge(challenge.clone(), k1), 8));
        assertFalse(Arrays.equals(answer, Arrays.copyOf(CipherUtil.encryptChallenge(challenge, k2), 8)));
        challenge[8] = 9;
        assertFalse(Arrays.equals(answer, Arrays.copyOf(CipherUtil.encryptChallenge(challenge, k1), 8)));
    }

    @Test
    public void passwordBlockComesBackFromBytesOneOn() {
        byte[] block = new byte[24];
        block[16] = 0x12;
        block[17] = 0x34;
        byte[] sent = CipherUtil.encrypt(block, k2);
        assertEquals(25, sent.length);
        // Byte 0 of the output is dropped both times; only bytes 1 to 24 make the round trip.
        byte[] onTheWire = Arrays.copyOfRange(sent, 1, 25);
        assertFalse(Arrays.equals(block, onTheWire));
        assertArrayEquals(block, Arrays.copyOfRange(CipherUtil.encrypt(onTheWire, k2), 1, 25));
    }
}
