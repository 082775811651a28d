// Stand-in: okio's Util under the obfuscated name b/l.java uses (okio keeps its own copy private).
package b;

public final class t {
    private t() {
    }

    /** sneakyRethrow(Throwable): throws the throwable, checked or not, without declaring it. */
    public static void a(Throwable throwable) {
        t.<RuntimeException>rethrow(throwable);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
