// Stand-in: okhttp3.MediaType under the obfuscated name the app's code uses; hands on to the real okhttp3.
package a;

import okhttp3.MediaType;

public final class v {
    final MediaType mediaType;

    private v(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    /** parse(String) */
    public static v a(String string) {
        return new v(MediaType.parse(string));
    }
}
