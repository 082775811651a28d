// Stand-in: okio.BufferedSink under the obfuscated name b/l.java uses.
package b;

public interface d extends q {
    /** buffer() */
    c c();

    /** writeUtf8 */
    d b(String string);

    /** write(byte[]) */
    d c(byte[] source);

    /** write(byte[], int, int) */
    d c(byte[] source, int offset, int byteCount);

    /** writeByte */
    d i(int b);

    /** writeShort */
    d h(int s);

    /** writeInt */
    d g(int i);

    /** writeDecimalLong */
    d l(long v);

    /** writeHexadecimalUnsignedLong */
    d k(long v);

    /** emitCompleteSegments() */
    d t();
}
