// Stand-in: okio.Buffer under the obfuscated name b/l.java uses; hands on to the real okio.
// b_4 is the buffer's size, kept current after every call.
package b;

public final class c {
    public final okio.Buffer buffer = new okio.Buffer();
    public long b_4;

    private c sync() {
        b_4 = buffer.size();
        return this;
    }

    /** write(Buffer, long): moves byteCount bytes from source to this buffer. */
    public void a_(c source, long byteCount) {
        buffer.write(source.buffer, byteCount);
        source.sync();
        sync();
    }

    /** writeUtf8 */
    public c a(String string) {
        buffer.writeUtf8(string);
        return sync();
    }

    /** write(byte[]) */
    public c b(byte[] source) {
        buffer.write(source);
        return sync();
    }

    /** write(byte[], int, int) */
    public c b(byte[] source, int offset, int byteCount) {
        buffer.write(source, offset, byteCount);
        return sync();
    }

    /** writeByte */
    public c b(int b) {
        buffer.writeByte(b);
        return sync();
    }

    /** writeShort */
    public c c(int s) {
        buffer.writeShort(s);
        return sync();
    }

    /** writeInt */
    public c d(int i) {
        buffer.writeInt(i);
        return sync();
    }

    /** writeDecimalLong */
    public c i(long v) {
        buffer.writeDecimalLong(v);
        return sync();
    }

    /** writeHexadecimalUnsignedLong */
    public c j(long v) {
        buffer.writeHexadecimalUnsignedLong(v);
        return sync();
    }

    /** completeSegmentByteCount() */
    public long f() {
        return buffer.completeSegmentByteCount();
    }
}
