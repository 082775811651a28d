// Stand-in: okhttp3.ResponseBody under the obfuscated name the app's code uses; hands on to the real okhttp3.
package a;

import java.io.IOException;

import okhttp3.ResponseBody;

public class ac {
    private final ResponseBody body;

    ac(ResponseBody body) {
        this.body = body;
    }

    /** string() */
    public String d() throws IOException {
        return body.string();
    }
}
