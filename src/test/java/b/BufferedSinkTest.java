package b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class BufferedSinkTest {
    /** A sink that keeps what it is handed, and whether it was flushed and closed. */
    static class Collecting implements q {
        final c received = new c();
        boolean flushed;
        boolean closed;

        @Override
        public void a_(c source, long byteCount) {
            received.a_(source, byteCount);
        }

        @Override
        public void flush() {
            flushed = true;
        }

        @Override
        public void close() {
            closed = true;
        }

        @Override
        public s a() {
            return new s();
        }
    }

    @Test
    public void writesReachTheSinkOnFlushAndClose() throws Exception {
        Collecting sink = new Collecting();
        l buffered = new l(sink);
        buffered.b("lock").i('-').h(0x4142).g(0x43444546).l(-12).k(255);
        assertEquals(0, sink.received.b_4);
        buffered.flush();
        assertTrue(sink.flushed);
        assertEquals("lock-ABCDEF-12ff", sink.received.buffer.readUtf8());
        buffered.c(new byte[]{'x', 'y', 'z'}, 1, 2);
        buffered.close();
        assertTrue(sink.closed);
        assertEquals("yz", sink.received.buffer.readUtf8());
        buffered.close();
    }

    @Test
    public void closedSinkRefusesWrites() {
        l buffered = new l(new Collecting());
        buffered.close();
        try {
            buffered.b("late");
            fail("wrote to a closed sink");
        } catch (IllegalStateException expected) {
        }
        try {
            buffered.flush();
            fail("flushed a closed sink");
        } catch (IllegalStateException | java.io.IOException expected) {
        }
    }

    @Test
    public void largeWritesArePassedOnAsSegmentsComplete() {
        Collecting sink = new Collecting();
        l buffered = new l(sink);
        buffered.c(new byte[20000]);
        assertEquals(16384, sink.received.b_4);
        assertEquals(20000 - 16384, buffered.c().b_4);
    }

    @Test(expected = NullPointerException.class)
    public void nullSinkIsRefused() {
        new l(null);
    }
}
