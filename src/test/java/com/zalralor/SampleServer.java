package com.zalralor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import contentserver.ContentServer;

import org.json.JSONObject;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * The host's part in tests: the content server stand-in on the port of the shipped configuration,
 * and the main looper, which Robolectric runs only when asked.
 */
public class SampleServer {
    public static final File SAMPLE_DATA = new File("stubs/contentserver/data");

    /**
     * The content server's address in the shipped configuration.
     */
    public static String baseUrl() throws Exception {
        String config = new String(Files.readAllBytes(Paths.get("src/main/assets/config.json")), "UTF-8");
        return new JSONObject(config).getString("base_url");
    }

    public static ContentServer start(File data) throws Exception {
        ContentServer server = new ContentServer(data, new URL(baseUrl()).getPort());
        server.start();
        return server;
    }

    /**
     * Runs what is posted to the main looper until the condition holds; fails after timeoutMs.
     */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
