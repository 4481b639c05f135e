package com.zalralor.devpackage.home;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zalralor.app_4904.R;
import com.zalralor.batchdownload.BatchDownloadManager;
import com.zalralor.helpers.PreferenceManager;

/**
 * The launcher. Starts the batch download of all content until one run has finished.
 */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        if (!PreferenceManager.get().getBoolean("batchDownloadFinished")) {
            BatchDownloadManager.get().start(this);
        }
    }
}
