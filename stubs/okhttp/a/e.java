// Stand-in: okhttp3.Call under the obfuscated name the app's code uses; hands on to the real okhttp3.
package a;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class e {
    final Call call;

    e(Call call) {
        this.call = call;
    }

    /** request() */
    public z a() {
        return new z(call.request());
    }

    /** enqueue(Callback) */
    public void a(final f callback) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call failed, IOException error) {
                callback.a(e.this, error);
            }

            @Override
            public void onResponse(Call answered, Response response) throws IOException {
                try (Response closing = response) {
                    callback.a(e.this, new ab(closing));
                }
            }
        });
    }
}
