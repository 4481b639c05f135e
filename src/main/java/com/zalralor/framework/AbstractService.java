package com.zalralor.framework;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalralor.helpers.PreferenceManager;

/**
 * Base of the app's started services: they hand out no binder.
 */
public abstract class AbstractService extends Service {
    protected PreferenceManager prefMan = PreferenceManager.get();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
