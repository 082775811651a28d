// Stand-in: okio.Sink under the obfuscated name b/l.java uses.
package b;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

public interface q extends Closeable, Flushable {
    /** write(Buffer, long) */
    void a_(c source, long byteCount);

    @Override
    void flush() throws IOException;

    @Override
    void close() throws IOException;

    /** timeout() */
    s a();
}
