package b;

import java.io.IOException;

/**
 * Collects writes in a and passes them to the q given at construction. Once c is true, every
 * method except close, c(), a() and toString throws IllegalStateException.
 */
final class l implements d {
    public final c a = new c();
    public final q b_4;
    boolean c;

    l(q sink) {
        // A null sink is refused at construction, so later writes never reach a missing sink.
        if (sink == null) throw new NullPointerException("sink == null");
        this.b_4 = sink;
    }

    @Override
    public c c() {
        return this.a;
    }

    @Override
    public void a_(c source, long byteCount) {
        if (this.c) throw new IllegalStateException("closed");
        // Each write is followed by t(), so bytes are passed on as they are written, not only on
        // flush or close.
        this.a.a_(source, byteCount);
        t();
    }

    @Override
    public d b(String string) {
        if (this.c) throw new IllegalStateException("closed");
        this.a.a(string);
        return t();
    }

    @Override
    public d c(byte[] source) {
        if (this.c) throw new IllegalStateException("closed");
        this.a.b(source);
        return t();
    }

    @Override
    public d c(byte[] source, int offset, int byteCount) {
        if (this.c) throw new IllegalStateException("closed");
        this.a.b(source, offset, byteCount);
        return t();
    }

    @Override
    public d i(int b) {
        if (this.c) throw new IllegalStateException("closed");
        this.a.b(b);
        return t();
    }

    @Override
    public d h(int s) {
        if (this.c) throw new IllegalStateException("closed");
        this.a.c(s);
        return t();
    }

    @Override
    public d g(int i) {
        if (this.c) throw new IllegalStateException("closed");
        this.a.d(i);
        return t();
    }

    @Override
    public d l(long v) {
        if (this.c) throw new IllegalStateException("closed");
        this.a.i(v);
        return t();
    }

    @Override
    public d k(long v) {
        if (this.c) throw new IllegalStateException("closed");
        this.a.j(v);
        return t();
    }

    @Override
    public d t() {
        if (this.c) throw new IllegalStateException("closed");
        long byteCount = this.a.f();
        // Nothing is passed to the sink when the count is zero or less.
        if (byteCount > 0) this.b_4.a_(this.a, byteCount);
        return this;
    }

    @Override
    public void flush() throws IOException {
        if (this.c) throw new IllegalStateException("closed");
        // Bytes still held in a are handed over first, so the sink's flush also covers them.
        if (this.a.b_4 > 0) {
            this.b_4.a_(this.a, this.a.b_4);
        }
        this.b_4.flush();
    }

    @Override
    public void close() {
        if (!this.c) {
            // Only the first failure is kept; a later one from closing the sink is dropped.
            Throwable thrown = null;
            try {
                if (this.a.b_4 > 0) {
                    this.b_4.a_(this.a, this.a.b_4);
                }
            } catch (Throwable e) {
                thrown = e;
            }

            // The sink is closed even if handing over the remaining bytes threw.
            try {
                this.b_4.close();
            } catch (Throwable e) {
                if (thrown == null) thrown = e;
            }

            // Marked closed before the failure is passed to t.a, so a second close does nothing.
            this.c = true;
            if (thrown != null) t.a(thrown);
        }
    }

    @Override
    public s a() {
        return this.b_4.a();
    }

    @Override
    public String toString() {
        return "buffer(" + this.b_4 + ")";
    }
}
