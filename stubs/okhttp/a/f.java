// Stand-in: okhttp3.Callback under the obfuscated name the app's code uses.
package a;

import java.io.IOException;

public interface f {
    /** onFailure(Call, IOException) */
    void a(e call, IOException e);

    /** onResponse(Call, Response) */
    void a(e call, ab response) throws IOException;
}
