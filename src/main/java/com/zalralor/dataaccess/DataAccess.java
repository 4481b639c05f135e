/*
 * Runs each HTTP request on a new background thread and posts the outcome to the main thread
 * through one shared Handler. A GET answer is first written to a cache file named after the
 * URL-encoded URL. It is then parsed by feed type into a NewsModel, a MusicModel or a generic row
 * model. Any failure, whether HTTP status, network, disk or JSON, reaches the listener's
 * onDataError instead of onDataReady. Each instance carries its own timeout and log setting, which
 * are read when the thread runs.
 */
package com.zalralor.dataaccess;

import android.os.Handler;
import android.os.Looper;

import com.zalralor.constants.AppSections;
import com.zalralor.devpackage.music.MusicModel;
import com.zalralor.devpackage.news.NewsModel;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.App;
import com.zalralor.helpers.L;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.ThreadFactory;
import com.zalralor.models.DataRow;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Fetches feeds from the content server, keeps each answer in the disk store and hands the parsed
 * model to a listener on the main thread.
 */
public class DataAccess {
    private static final String TAG = DataAccess.class.getName();
    /**
     * Bound to the main looper, so both listener callbacks always run on the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * In milliseconds; used for both the connect timeout and the read timeout.
     */
    private int timeout = 15000;
    private boolean suspendTimeoutNotifications;

    public static DataAccess newInstance() {
        return new DataAccess();
    }

    /**
     * Only stops the timeout log line; the listener still receives onDataError.
     */
    public void setSuspendTimeoutNotifications(boolean suspend) {
        suspendTimeoutNotifications = suspend;
    }

    /**
     * Sets the connect and read timeout.
     */
    public void extendTimeout(int ms) {
        timeout = ms;
    }

    /**
     * Fetches the feed off the main thread and keeps it on disk.
     */
    public void getFreshData(String url, String feedType, OnDataReadyAdapter listener, Object state) {
        // A null body is what makes request write the answer to disk.
        request(url, "GET", null, feedType, listener, state);
    }

    /**
     * Posts body to the content server; the answer is a feed like any other, not kept on disk.
     */
    public void postData(String url, String body, String feedType, OnDataReadyAdapter listener, Object state) {
        // A null body here would also be stored, because storing depends on the body, not the
        // method.
        request(url, "POST", body, feedType, listener, state);
    }

    private void request(final String url, final String method, final String body, final String feedType,
                         final OnDataReadyAdapter listener, final Object state) {
        ThreadFactory.newThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The timeout field is read here, on the worker thread, so extendTimeout must
                    // be called before this method.
                    byte[] answer = fetch(url, method, body, timeout);
                    if (body == null) {
                        // Stored before parsing, so an answer that fails to parse as JSON is still
                        // on disk.
                        store(url, answer);
                    }
                    // Anything other than a JSON object throws here and becomes onDataError.
                    final Object model = parse(new JSONObject(new String(answer, StandardCharsets.UTF_8)), feedType);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDataReady(model, feedType, state);
                        }
                    });
                } catch (final Exception e) {
                    // Other exceptions are not logged here; they only reach the listener.
                    if (e instanceof SocketTimeoutException && !suspendTimeoutNotifications) {
                        L.w(TAG, Strings.build("Timed out: ", url));
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDataError(e, feedType, state);
                        }
                    });
                }
            }
        }, Strings.build(TAG, "->", url)).start();
    }

    private static Object parse(JSONObject feed, String feedType) {
        // Only these two feed types get their own model classes; every other type, MUSIC_DETAIL
        // and COMMENTS included, falls through to the generic model that callers cast to
        // AbstractDataRowModel.
        if (AppSections.NEWS.equals(feedType)) {
            return new NewsModel(feed);
        } else if (AppSections.MUSIC.equals(feedType)) {
            return new MusicModel(feed);
        }
        // Created as an anonymous subclass; it holds the feed's rows and nothing else.
        AbstractDataRowModel<DataRow> model = new AbstractDataRowModel<DataRow>() {
        };
        model.getData().addAll(DataRow.list(feed));
        return model;
    }

    /**
     * Reads the whole answer; throws for a status other than 200.
     */
    public static byte[] fetch(String url, String method, String body, int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod(method);
            // The body is written before getResponseCode, and that call is what sends the request
            // and waits for the status.
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status other than 200, including other 2xx codes and redirects that were not
            // followed, becomes an IOException with the code and URL.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(Strings.build(String.valueOf(connection.getResponseCode()), " for ", url));
            }
            try (InputStream in = connection.getInputStream()) {
                return readAll(in);
            }
        } finally {
            // Runs on success and on every throw, so the connection is released either way.
            connection.disconnect();
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies 8 KB at a time until end of stream; an empty stream gives a zero-length array.
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    public static void store(String url, byte[] data) throws IOException {
        File file = getDiskFile(url);
        // Creates the "store" folder on first use; the file is then written over whole.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    public static boolean isOnDisk(String url) {
        return getDiskFile(url).exists();
    }

    private static File getDiskFile(String url) {
        try {
            // The URL-encoded URL is the file name, so each distinct URL maps to one file under
            // the cache's "store" folder. UTF-8 support is required on the platform, so the catch
            // does not fire in practice.
            return new File(new File(App.get().getCacheDir(), "store"), URLEncoder.encode(url, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
