package com.zalralor.helpers;

import android.app.Application;
import android.content.Context;

/**
 * The application. Holds the Dagger component and serves itself as the app-wide Context.
 */
public class App extends Application {
    private static App instance;

    private AppComponent component;

    public static Context get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        component = DaggerAppComponent.create();
    }

    public AppComponent getComponent() {
        return component;
    }
}
