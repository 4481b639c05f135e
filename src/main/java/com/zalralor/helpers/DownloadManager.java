package com.zalralor.helpers;

import com.zalralor.dataaccess.DataAccess;

import java.io.IOException;

import javax.inject.Inject;

/**
 * Downloads images into the disk store of DataAccess, so that they are available offline.
 */
public class DownloadManager {
    private static final int TIMEOUT = 30000;

    @Inject
    public DownloadManager() {
    }

    /**
     * Blocks until the image is stored. Throws when the download fails.
     */
    public void loadImage(String url) throws IOException {
        DataAccess.store(url, DataAccess.fetch(url, "GET", null, TIMEOUT));
    }
}
