/*
 * Dagger component whose inject fills the @Inject fields of a BatchDownloadManager.
 */
package com.zalralor.helpers;

import com.zalralor.batchdownload.BatchDownloadManager;

import dagger.Component;

@Component
public interface AppComponent {
    void inject(BatchDownloadManager manager);
}
