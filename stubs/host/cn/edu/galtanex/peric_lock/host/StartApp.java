// Starts the app as a user would, in Robolectric (the Android host here): launches the activity
// the manifest marks as launcher, follows each screen it opens, prints the text every screen shows
// and writes a screenshot of the last one to target/screen.png.
// -Dtaps=id1,id2 taps views by their id, one after another, following the screens they open.
// -Dlock=H300 powers on a lock stand-in of that type (H200, H200s, H300, H400, H200Z, H300Z) in
// setup mode, so that a search finds it. The lock-service stand-in runs on loopback throughout.
package cn.edu.galtanex.peric_lock.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        AndroidHost.prepare();
        LockServiceStandIn service = new LockServiceStandIn().start();
        String type = System.getProperty("lock", "");
        if (!type.isEmpty()) {
            LockStandIn lock = new LockStandIn(type, "00:11:22:33:44:55", "SN0000000001");
            service.shipped.add(lock.serialText());
            lock.powerOn();
        }
        Activity screen = follow(AndroidHost.open(launcher(), AndroidHost.launchIntent()));
        for (String id : System.getProperty("taps", "").split(",")) {
            if (!id.isEmpty()) {
                System.out.println("-- tap " + id);
                AndroidHost.tap(screen, id);
                screen = follow(screen);
            }
        }
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
        service.stop();
    }

    private static Class<? extends Activity> launcher() throws ClassNotFoundException {
        return Class.forName(AndroidHost.launchIntent().getComponent().getClassName()).asSubclass(Activity.class);
    }

    /** Prints the screen, then opens each screen the app starts next, as Android would. */
    private Activity follow(Activity screen) throws ClassNotFoundException {
        while (true) {
            AndroidHost.run(1000);
            if (!screen.isFinishing()) {
                System.out.println("== " + screen.getClass().getSimpleName());
                print(screen.getWindow().getDecorView());
            }
            Class<? extends Activity> next = AndroidHost.pendingScreen();
            if (next == null) {
                return screen;
            }
            screen = AndroidHost.open(next);
        }
    }

    private void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText() + (view.isEnabled() ? "" : "  (disabled)"));
        } else if (view.getContentDescription() != null) {
            System.out.println("  [" + view.getContentDescription() + "]" + (view.isEnabled() ? "" : "  (disabled)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
