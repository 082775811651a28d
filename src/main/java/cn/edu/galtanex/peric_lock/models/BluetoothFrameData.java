/*
 * Rebuilds one protocol frame from BLE notification chunks, and splits outgoing frames into chunks
 * that fit one write. The constructor reads the expected length from the first chunk, and
 * appendData grows the buffer until it reaches that length. Once a data frame is whole, appendData
 * checks its end byte and check byte. The getters read fixed header offsets and assume a complete
 * frame; getOperationId and getOperationCode use different offsets for acknowledgements.
 */
package cn.edu.galtanex.peric_lock.models;

import java.util.Arrays;

/**
 * One frame of the lock protocol, rebuilt from the notification chunks it arrives in.
 * <p>
 * A data frame is {@code 3A ctrl lenHi lenLo version seq op param data… check 0D}, where the
 * length counts the whole frame and check = 0xFF XOR bytes 4..len-3. An acknowledgement is the
 * 5-byte frame {@code 4B 05 30 id code}. A chunk that breaks this layout throws
 * {@link FrameDataInvalidException}.
 */
public class BluetoothFrameData {
    private static final int CHUNK_SIZE = 20;
    /**
     * Bytes 0..7 come before the user data, so a data frame with its check and end bytes is at
     * least 10 bytes long.
     */
    private static final int HEAD_LENGTH = 8;

    private byte[] data;
    private int length;

    public BluetoothFrameData(byte[] firstChunk) throws FrameDataInvalidException {
        // At least four bytes are needed to read the length bytes at 2 and 3.
        if (firstChunk == null || firstChunk.length < 4) {
            throw new FrameDataInvalidException("chunk too short");
        }
        if (firstChunk[0] == 0x4B && firstChunk[1] == 5 && firstChunk[2] == 0x30) {
            length = 5;
        } else if (firstChunk[0] == 0x3A) {
            // The length is big-endian from bytes 2 and 3; & 0xFF stops sign extension, so 0x00
            // 0x2D gives 45.
            length = ((firstChunk[2] & 0xFF) << 8) | (firstChunk[3] & 0xFF);
            if (length < HEAD_LENGTH + 2) {
                throw new FrameDataInvalidException("bad length " + length);
            }
        } else {
            throw new FrameDataInvalidException("bad header");
        }
        // The buffer starts empty so that the first chunk goes through the same length and check
        // logic as later chunks.
        data = new byte[0];
        appendData(firstChunk);
    }

    /**
     * Adds the next chunk. Returns true when the frame is complete with it.
     */
    public boolean appendData(byte[] chunk) throws FrameDataInvalidException {
        // A chunk that would run past the declared length throws instead of being cut short; for
        // example, a 25-byte first chunk for a 20-byte frame fails here.
        if (data.length + chunk.length > length) {
            throw new FrameDataInvalidException("frame longer than its length " + length);
        }
        byte[] joined = Arrays.copyOf(data, data.length + chunk.length);
        System.arraycopy(chunk, 0, joined, data.length, chunk.length);
        data = joined;
        // Acknowledgements carry no end or check byte, so only data frames are checked, and only
        // once every byte has arrived.
        if (isComplete() && !isFeedBack()) {
            if (data[length - 1] != 0x0D || data[length - 2] != checksum(data, length)) {
                throw new FrameDataInvalidException("bad end or check byte");
            }
        }
        return isComplete();
    }

    public boolean isComplete() {
        return data.length == length;
    }

    public boolean isFeedBack() {
        return length == 5 && data[0] == 0x4B;
    }

    public int getFrameLength() {
        return length;
    }

    public byte getController() {
        return data[1];
    }

    public byte getVersion() {
        return data[4];
    }

    public byte getOperationId() {
        return isFeedBack() ? data[3] : data[5];
    }

    public byte getOperationCode() {
        return isFeedBack() ? data[4] : data[6];
    }

    public byte getOperationParam() {
        return data[7];
    }

    /** The bytes between the header and the check byte, or null when there are none. */
    public byte[] getUserData() {
        if (isFeedBack() || length <= HEAD_LENGTH + 2) {
            return null;
        }
        // Example: a frame of length 12 returns bytes 8 and 9, while length 10 has no user data
        // and gets null above.
        return Arrays.copyOfRange(data, HEAD_LENGTH, length - 2);
    }

    /** 0xFF XOR bytes 4..length-3, the check byte every sender writes at length-2. */
    private static byte checksum(byte[] frame, int length) {
        int xor = 0xFF;
        for (int i = 4; i < length - 2; i++) {
            // Bytes sign-extend in the int XOR, but the final cast keeps only the low 8 bits, so
            // the result equals a byte-wise XOR.
            xor ^= frame[i];
        }
        return (byte) xor;
    }

    /** Cuts a frame into the 20-byte chunks one BLE write carries. */
    public static byte[][] splitData(byte[] frame) {
        // Ceiling division: a 45-byte frame gives 3 chunks of 20, 20 and 5 bytes, and an empty
        // frame gives none.
        int count = (frame.length + CHUNK_SIZE - 1) / CHUNK_SIZE;
        byte[][] chunks = new byte[count][];
        for (int i = 0; i < count; i++) {
            chunks[i] = Arrays.copyOfRange(frame, i * CHUNK_SIZE, Math.min(frame.length, (i + 1) * CHUNK_SIZE));
        }
        return chunks;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("BluetoothFrameData[");
        for (byte b : data) {
            // Only the bytes received so far are printed, so an incomplete frame shows short.
            text.append(String.format("%02X ", b));
        }
        return text.append(']').toString();
    }

    public static class FrameDataInvalidException extends Exception {
        public FrameDataInvalidException(String message) {
            super(message);
        }
    }
}
