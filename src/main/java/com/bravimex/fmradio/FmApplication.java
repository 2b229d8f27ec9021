/*
 * Stores the application context in a static field on start, so code without a Context can reach
 * it through getAppContext.
 */
package com.bravimex.fmradio;

import android.app.Application;
import android.content.Context;

public class FmApplication extends Application {
    private static Context sAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return sAppContext;
    }
}
