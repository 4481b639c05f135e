/*
 * Runs one long Robolectric scenario against a SampleServer that serves a temporary copy of the
 * sample data. It covers four runs in order: a first download set off by opening HomeActivity, a
 * run after one detail feed is deleted and another emptied, a full run after that feed is
 * restored, and a run stopped partway. Each phase waits for a notification text instead of
 * sleeping. It then checks the batchDownloadFinished preference, the cached files or the manager's
 * log lines. The phases build on each other's server data, preferences and notifications, so their
 * order matters.
 */
package com.zalralor.batchdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.zalralor.SampleServer;
import com.zalralor.app_4904.R;
import com.zalralor.dataaccess.DataAccess;
import com.zalralor.devpackage.home.HomeActivity;
import com.zalralor.helpers.PreferenceManager;

import contentserver.ContentServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * BatchDownloadManager is one instance for the whole test run, bound to the App it was made in,
 * so its runs share one test.
 */
@RunWith(RobolectricTestRunner.class)
public class BatchDownloadManagerTest {
    /**
     * JUnit gives a fresh folder for each test and removes it afterwards, so the copied feeds can
     * be deleted and rewritten without touching SAMPLE_DATA.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Assigned only once the activity exists, and read by shown(), so waitForNotification must not
     * run before that assignment.
     */
    private NotificationManager notifications;

    /**
     * Returns the text of the first posted notification, or an empty string when none is posted,
     * so a wait that follows cancelAll() cannot match a notification from an earlier phase.
     */
    private String shown() {
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        return all.isEmpty() ? "" : all.get(0).extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * Polls through SampleServer.idleUntil until the shown text equals the given string resource,
     * with a bound of 120000, twelve times the 10000 the other tests use, because each wait here
     * covers a whole batch run.
     */
    private void waitForNotification(HomeActivity home, int text) throws InterruptedException {
        SampleServer.idleUntil(() -> home.getString(text).equals(shown()), 120000);
    }

    @Test
    public void downloadsEverySectionThenSurvivesAFailingFeedAndStops() throws Exception {
        // Copies every regular file of SAMPLE_DATA into the temporary folder and keeps the
        // relative paths, so later phases can change feeds on disk while the server is running.
        File data = temp.newFolder("data");
        List<Path> files;
        // try-with-resources closes the walk stream, which Files.walk keeps open on the directory
        // tree until closed.
        try (Stream<Path> walk = Files.walk(SampleServer.SAMPLE_DATA.toPath())) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path file : files) {
            // relativize then resolve maps SAMPLE_DATA/news/detail/n1.json to
            // data/news/detail/n1.json; createDirectories comes first because Files.copy does not
            // create missing parent folders.
            Path copy = data.toPath().resolve(SampleServer.SAMPLE_DATA.toPath().relativize(file));
            Files.createDirectories(copy.getParent());
            Files.copy(file, copy);
        }
        ContentServer server = SampleServer.start(data);
        try {
            // setup() takes the activity through create, start and resume, and the test calls
            // start() only later, so the first finished notification comes from what opening the
            // activity sets off.
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
            waitForNotification(home, R.string.downloading_content_finished);

            assertTrue(PreferenceManager.get().getBoolean("batchDownloadFinished"));
            for (Path file : files) {
                // Builds each file's URL from the server base and its relative path with '/'
                // separators, such as news/detail/n1.json, and checks that URL with
                // DataAccess.isOnDisk; the URL also serves as the assertion message.
                String url = SampleServer.baseUrl() + SampleServer.SAMPLE_DATA.toPath().relativize(file).toString().replace(File.separatorChar, '/');
                assertTrue(url, DataAccess.isOnDisk(url));
            }

            // A feed that fails twice is retried once, and a detail feed with no rows is passed
            // over; the run ends, but not as a full download.
            PreferenceManager.get().setBoolean("batchDownloadFinished", false);
            // Clearing notifications and the log before starting lets the wait and the log counts
            // below see only this run.
            notifications.cancelAll();
            ShadowLog.clear();
            // After this deletion the server answers 404 for n1.json, and m2.json becomes a detail
            // feed whose rows array is empty.
            assertTrue(new File(data, "news/detail/n1.json").delete());
            Files.write(new File(data, "music/detail/m2.json").toPath(), "{\"rows\": []}".getBytes("UTF-8"));
            String missing = SampleServer.baseUrl() + "news/detail/n1.json";
            BatchDownloadManager.get().start(home);
            waitForNotification(home, R.string.downloading_content_finished);

            assertFalse(PreferenceManager.get().getBoolean("batchDownloadFinished"));
            List<String> logged = ShadowLog.getLogsForTag(BatchDownloadManager.TAG).stream().map(log -> log.msg).collect(Collectors.toList());
            // Requires exactly one retry line and exactly one failure line for the missing URL, so
            // a second retry or a second failure report fails the test.
            assertEquals(1, logged.stream().filter(("Retrying batch transaction: " + missing)::equals).count());
            assertEquals(1, logged.stream().filter(("Batch transaction failed: " + missing)::equals).count());

            // Once the feed is back, the next run is a full download again.
            Files.copy(new File(SampleServer.SAMPLE_DATA, "news/detail/n1.json").toPath(), new File(data, "news/detail/n1.json").toPath());
            // Only n1.json is restored and m2.json stays empty, so the flag coming back true shows
            // that an empty detail feed alone does not stop a full download.
            notifications.cancelAll();
            BatchDownloadManager.get().start(home);
            waitForNotification(home, R.string.downloading_content_finished);
            assertTrue(PreferenceManager.get().getBoolean("batchDownloadFinished"));

            // stop() interrupts a running download and ends its runner.
            notifications.cancelAll();
            BatchDownloadManager.get().start(home);
            // Waiting for the in-progress text makes stop() land while the run is still going
            // rather than after it has finished.
            waitForNotification(home, R.string.downloading_all_content);
            // Finds the runner thread by the ending of its name; get() throws when no thread
            // matches, which fails the test.
            Thread runner = Thread.getAllStackTraces().keySet().stream()
                    .filter(thread -> thread.getName().endsWith("->runnerThread.start()")).findFirst().get();
            BatchDownloadManager.get().stop();
            waitForNotification(home, R.string.downloading_content_interrupted);
            // Gives the runner up to 10000 ms to end after the interrupted notification appears,
            // before isAlive is checked.
            runner.join(10000);
            assertFalse(runner.isAlive());
        } finally {
            server.stop();
        }
    }
}
