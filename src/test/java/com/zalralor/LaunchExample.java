/*
 * Pumps the main looper through SampleServer.idleUntil, reading the NotificationManager shadow on
 * each pass. The server is stopped in finally.
 */
package com.zalralor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.zalralor.app_4904.R;
import com.zalralor.devpackage.home.HomeActivity;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, with Robolectric as the host and the content server stand-in
 * serving the sample data, and prints the home screen and each notification of the batch download.
 * Run it with: mvn test -Dtest=LaunchExample
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    public void launch() throws Exception {
        ContentServer server = SampleServer.start(SampleServer.SAMPLE_DATA);
        try {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            System.out.println("Home screen: " + ((TextView) home.findViewById(R.id.home_text)).getText());

            final NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
            final String finished = home.getString(R.string.downloading_content_finished);
            // A one-element array, since the lambda can capture only effectively final locals yet
            // must remember the last line printed.
            final String[] last = {""};
            SampleServer.idleUntil(() -> {
                for (Notification n : shadowOf(nm).getAllNotifications()) {
                    // Builds "title: text" plus a suffix: " (in progress)" for an indeterminate
                    // bar, else " N%" from the raw progress value when a maximum is set, else
                    // nothing.
                    String shown = n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT)
                            + (n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE) ? " (in progress)"
                            : n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0 ? " " + n.extras.getInt(Notification.EXTRA_PROGRESS) + "%" : "");
                    if (!shown.equals(last[0])) {
                        System.out.println("Notification: " + shown);
                        last[0] = shown;
                    }
                    // Only the first notification listed is read per pass, since the loop returns
                    // on it; the wait ends once its line contains the finished string.
                    return shown.contains(finished);
                }
                return false;
            }, 180000);
        } finally {
            // Runs even when idleUntil throws its timeout error, so the server's port is released.
            server.stop();
        }
    }
}
