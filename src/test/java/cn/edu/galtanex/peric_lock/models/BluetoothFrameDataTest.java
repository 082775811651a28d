/*
 * Tests how BluetoothFrameData parses and rebuilds the lock's Bluetooth frames, and tests the
 * sequence counter in BluetoothLeService. frame() builds a well-formed frame with fixed
 * controller, version and sequence bytes. The tests cut that frame with splitData, hand the first
 * chunk to the constructor and the rest to appendData, then read each field back. Other tests
 * cover a five-byte ack, a frame with no user data, and chunk counts. They also check that a bad
 * start byte, check byte or end byte, or a chunk that runs past the declared length, raises
 * FrameDataInvalidException.
 */
package cn.edu.galtanex.peric_lock.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import cn.edu.galtanex.peric_lock.service.BluetoothLeService;

public class BluetoothFrameDataTest {

    /** A frame as the senders build it: 3A ctrl len version seq op param data… check 0D. */
    static byte[] frame(int op, int param, byte[] data) {
        // Ten fixed bytes are eight before the data plus the check and end bytes, so 56 data bytes
        // give a 66-byte frame, the length the chunk test reads back.
        byte[] f = new byte[data.length + 10];
        f[0] = 0x3A;
        f[1] = 0x15;
        // Bytes 2 and 3 hold the whole frame's length, high byte first, with the header and
        // trailer counted.
        f[2] = (byte) (f.length >> 8);
        f[3] = (byte) f.length;
        f[4] = 0x21;
        f[5] = 7;
        f[6] = (byte) op;
        f[7] = (byte) param;
        System.arraycopy(data, 0, f, 8, data.length);
        // The check byte starts at 0xFF and XORs every byte from index 4 up to the last data byte,
        // so bytes 0 to 3 and the trailer are not covered; for an empty-data frame this is indexes
        // 4 to 7.
        int xor = 0xFF;
        for (int i = 4; i < f.length - 2; i++) {
            xor ^= f[i];
        }
        f[f.length - 2] = (byte) xor;
        f[f.length - 1] = 0x0D;
        return f;
    }

    @Test
    public void sequenceNumbersDoNotRepeatAfterTheWrap() {
        // The counter is static and shared with every other caller, so the test spins until it
        // hands out 254 rather than assume a starting value. The next two values must be 1 and 2,
        // so 255 and 0 never follow 254.
        while (BluetoothLeService.nextSequenceNumber() != (byte) 254) {
        }
        assertEquals(1, BluetoothLeService.nextSequenceNumber());
        assertEquals(2, BluetoothLeService.nextSequenceNumber());
    }

    @Test
    public void chunkedFrameIsRebuiltAndRead() throws Exception {
        byte[] data = new byte[56];
        data[0] = 0x21;
        byte[] whole = frame(0x53, 1, data);
        byte[][] chunks = BluetoothFrameData.splitData(whole);
        // 34 bytes give 2 chunks, 43 give 3 and 66 give 4, so the chunk size lies between 17 and
        // 21 bytes.
        assertEquals(4, chunks.length);
        // The first chunk carries the length field, so the frame knows how many bytes are still to
        // come. It stays incomplete until they arrive, and appendData returns true only for the
        // chunk that completes it.
        BluetoothFrameData frame = new BluetoothFrameData(chunks[0]);
        assertFalse(frame.isComplete());
        assertFalse(frame.appendData(chunks[1]));
        assertFalse(frame.appendData(chunks[2]));
        assertTrue(frame.appendData(chunks[3]));
        assertEquals(66, frame.getFrameLength());
        assertEquals(0x53, frame.getOperationCode());
        assertEquals(1, frame.getOperationParam());
        // The sequence byte that frame() puts at index 5 is read back as the operation id.
        assertEquals(7, frame.getOperationId());
        assertEquals(0x21, frame.getVersion());
        assertEquals(0x15, frame.getController());
        assertArrayEquals(data, frame.getUserData());
        assertFalse(frame.isFeedBack());
    }

    @Test
    public void frameWithoutDataHasNoUserData() throws Exception {
        // A ten-byte frame is complete in one piece, and its user data is null rather than an
        // empty array.
        BluetoothFrameData frame = new BluetoothFrameData(frame(0x53, 0x11, new byte[0]));
        assertTrue(frame.isComplete());
        assertNull(frame.getUserData());
    }

    @Test
    public void splitDataGivesTheChunksTheWritersSend() {
        assertEquals(2, BluetoothFrameData.splitData(new byte[34]).length);
        assertEquals(3, BluetoothFrameData.splitData(new byte[43]).length);
        assertEquals(1, BluetoothFrameData.splitData(new byte[10]).length);
    }

    @Test
    public void ackIsRecognised() throws Exception {
        // This frame starts with 0x4B instead of 0x3A and has no length, check or end byte, yet it
        // is complete and counted as feedback. Byte 3 gives the operation id and byte 4 the
        // operation code.
        BluetoothFrameData ack = new BluetoothFrameData(new byte[]{0x4B, 0x05, 0x30, 9, 0x53});
        assertTrue(ack.isComplete());
        assertTrue(ack.isFeedBack());
        assertEquals(9, ack.getOperationId());
        assertEquals(0x53, ack.getOperationCode());
    }

    @Test
    public void badHeaderCheckOrOverlongChunkIsRefused() throws Exception {
        byte[] badHeader = frame(0x53, 0x11, new byte[0]);
        badHeader[0] = 0x3B;
        byte[] badCheck = frame(0x53, 0x11, new byte[0]);
        // In a ten-byte frame, index 8 is the check byte and index 9 the end byte. Flipping one
        // bit of the check makes the XOR disagree.
        badCheck[8] ^= 1;
        byte[] badEnd = frame(0x53, 0x11, new byte[0]);
        badEnd[9] = 0x0A;
        for (byte[] bad : new byte[][]{badHeader, badCheck, badEnd}) {
            try {
                new BluetoothFrameData(bad);
                fail("accepted " + java.util.Arrays.toString(bad));
            } catch (BluetoothFrameData.FrameDataInvalidException expected) {
            }
        }
        // The frame is 30 bytes long and its first chunk is shorter, so 20 more bytes would pass
        // the declared length. appendData throws instead of cutting the chunk short.
        BluetoothFrameData partial = new BluetoothFrameData(BluetoothFrameData.splitData(frame(0x53, 1, new byte[20]))[0]);
        try {
            partial.appendData(new byte[20]);
            fail("accepted a chunk past the frame's length");
        } catch (BluetoothFrameData.FrameDataInvalidException expected) {
        }
    }
}
