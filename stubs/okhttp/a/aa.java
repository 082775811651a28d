// Stand-in: okhttp3.RequestBody under the obfuscated name the app's code uses; hands on to the real okhttp3.
package a;

import java.io.IOException;

import okhttp3.RequestBody;

public class aa {
    final RequestBody body;

    aa(RequestBody body) {
        this.body = body;
    }

    /** create(MediaType, String) */
    public static aa a(v contentType, String content) {
        return new aa(RequestBody.create(contentType.mediaType, content));
    }

    /** contentLength() */
    public long b() throws IOException {
        return body.contentLength();
    }
}
