/*
 * Stores the application context in a static field during onCreate, so code without a Context can
 * fetch it; getAppContext returns null before then.
 */
package cn.edu.galtanex.peric_lock;

import android.app.Application;
import android.content.Context;

public class BaseApplication extends Application {
    private static BaseApplication instance;
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = instance.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
