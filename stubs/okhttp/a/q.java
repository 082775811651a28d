// Stand-in: okhttp3.FormBody under the obfuscated name the app's code uses; hands on to the real okhttp3.
package a;

import okhttp3.FormBody;

public class q extends aa {
    q(FormBody body) {
        super(body);
    }

    /** okhttp3.FormBody.Builder */
    public static class a {
        private final FormBody.Builder builder = new FormBody.Builder();

        /** add(name, value) */
        public a a(String name, String value) {
            builder.add(name, value);
            return this;
        }

        /** build() */
        public q a() {
            return new q(builder.build());
        }
    }
}
