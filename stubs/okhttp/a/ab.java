// Stand-in: okhttp3.Response under the obfuscated name the app's code uses; hands on to the real okhttp3.
package a;

import okhttp3.Response;

public class ab {
    private final Response response;

    ab(Response response) {
        this.response = response;
    }

    /** isSuccessful() */
    public boolean c() {
        return response.isSuccessful();
    }

    public void close() {
        response.close();
    }

    /** body() */
    public ac f() {
        return new ac(response.body());
    }
}
