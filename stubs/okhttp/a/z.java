// Stand-in: okhttp3.Request under the obfuscated name the app's code uses; hands on to the real okhttp3.
package a;

import okhttp3.Request;

public class z {
    final Request request;

    z(Request request) {
        this.request = request;
    }

    /** okhttp3.Request.Builder */
    public static class a {
        private final Request.Builder builder = new Request.Builder();

        /** url(String) */
        public a a(String url) {
            builder.url(url);
            return this;
        }

        /** post(RequestBody) */
        public a a(aa body) {
            builder.post(body.body);
            return this;
        }

        /** build() */
        public z a() {
            return new z(builder.build());
        }
    }
}
