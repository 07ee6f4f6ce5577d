/*
 * Stores the application Context statically in onCreate so code without a Context can reach it;
 * getAppContext gives null before then.
 */
package app.lorsaza.live;

import android.app.Application;
import android.content.Context;

public class ApplicationContext extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }
}
