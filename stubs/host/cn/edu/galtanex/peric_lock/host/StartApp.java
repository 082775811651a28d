// Starts the app as a user would, in Robolectric (the Android host here): launches the activity
// the manifest marks as launcher, follows each screen it opens, prints the text every screen shows
// and writes a screenshot of the last one to target/screen.png.
// -Dtaps=id1,id2 taps views by their id, one after another, following the screens they open.
package cn.edu.galtanex.peric_lock.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = AndroidHost.prepare();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = show(intent);
        String taps = System.getProperty("taps", "");
        for (String id : taps.split(",")) {
            if (id.isEmpty()) {
                continue;
            }
            System.out.println("-- tap " + id);
            screen.findViewById(screen.getResources().getIdentifier(id, "id", app.getPackageName())).performClick();
            Intent next = shadowOf(app).peekNextStartedActivity();
            screen = next != null && next.getComponent() != null ? show(shadowOf(app).getNextStartedActivity()) : settle(screen);
        }
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }

    private Activity show(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        activity = settle(activity);
        Intent next = shadowOf(activity.getApplication()).peekNextStartedActivity();
        if (activity.isFinishing() && next != null && next.getComponent() != null) {
            System.out.println("-- " + type.getSimpleName() + " opened another screen and closed");
            return show(shadowOf(activity.getApplication()).getNextStartedActivity());
        }
        return activity;
    }

    private Activity settle(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        return activity;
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
