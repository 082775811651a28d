// Stand-in: okhttp3.OkHttpClient under the obfuscated name the app's code uses; hands on to the real okhttp3.
package a;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class w {
    final OkHttpClient client;

    public w() {
        this(new OkHttpClient());
    }

    w(OkHttpClient client) {
        this.client = client;
    }

    /** newBuilder() */
    public a y() {
        return new a(client.newBuilder());
    }

    /** newCall(Request) */
    public e a(z request) {
        return new e(client.newCall(request.request));
    }

    /** okhttp3.OkHttpClient.Builder */
    public static class a {
        private final OkHttpClient.Builder builder;

        a(OkHttpClient.Builder builder) {
            this.builder = builder;
        }

        /** connectTimeout */
        public a a(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit);
            return this;
        }

        /** readTimeout */
        public a b(long timeout, TimeUnit unit) {
            builder.readTimeout(timeout, unit);
            return this;
        }

        /** writeTimeout */
        public a c(long timeout, TimeUnit unit) {
            builder.writeTimeout(timeout, unit);
            return this;
        }

        /** build() */
        public w a() {
            return new w(builder.build());
        }
    }
}
