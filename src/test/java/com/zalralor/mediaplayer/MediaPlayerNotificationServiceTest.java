/*
 * Starts playback of item m1 from its detail screen, builds MediaPlayerNotificationService from
 * the intent the screen started, and checks the playback notification. Setup registers both m1
 * tracks with ShadowMediaPlayer and then waits until the notification is posted. Tests look up the
 * notification by the hash code of the service's TAG and inflate its big view to read texts and
 * button visibility. They drive the service by sending further actions through the same
 * controller, or by broadcasting a connectivity change.
 */
package com.zalralor.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalralor.SampleServer;
import com.zalralor.app_4904.R;
import com.zalralor.devpackage.music.MusicDetailActivity;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerNotificationServiceTest {
    private ContentServer server;
    private MusicDetailActivity screen;
    private ServiceController<MediaPlayerNotificationService> service;

    @Before
    public void playFromTheDetailScreen() throws Exception {
        server = SampleServer.start(SampleServer.SAMPLE_DATA);
        // The device's decoder: it knows the two tracks of item m1.
        for (String track : new String[] {"m1", "m1-2"}) {
            // Registers each track URL with the shadow player as a MediaInfo with a duration of
            // 180000 ms and a preparation delay of 0.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SampleServer.baseUrl() + "audio/" + track + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(180000, 0));
        }
        screen = Robolectric.buildActivity(MusicDetailActivity.class, new Intent().putExtra("guid", "m1")).setup().get();
        SampleServer.idleUntil(() -> "Harbour Lights".equals(((TextView) screen.findViewById(R.id.news_title)).getText().toString()), 10000);

        // Pressing play starts the service by intent, but Robolectric only records that intent, so
        // the test builds the service itself from it.
        screen.findViewById(R.id.play_control).performClick();
        Intent play = shadowOf(screen).getNextStartedService();
        assertEquals(MediaPlayerNotificationService.ACTION_PLAY, play.getAction());
        // The first command uses startId 1, and later commands sent through send() use startId 2
        // on the same controller.
        service = Robolectric.buildService(MediaPlayerNotificationService.class, play).create().startCommand(0, 1);
        SampleServer.idleUntil(() -> notification() != null, 10000);
    }

    @After
    public void tearDown() {
        service.destroy();
        server.stop();
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under the id TAG.hashCode(); the result is null once that
        // notification is cancelled.
        return shadowOf(nm).getNotification(MediaPlayerNotificationService.TAG.hashCode());
    }

    private View shown(int id) {
        Context app = screen.getApplicationContext();
        // Applies the big RemoteViews into a throwaway FrameLayout to reach its views; every call
        // inflates the current notification again, so repeated checks see updates.
        return notification().bigContentView.apply(app, new FrameLayout(app)).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) shown(id)).getText().toString();
    }

    private void send(String action) {
        // withIntent replaces the controller's intent, and startCommand delivers it to the service
        // instance already running.
        service.withIntent(new Intent(screen, MediaPlayerNotificationService.class).setAction(action)).startCommand(0, 2);
    }

    @Test
    public void notificationFollowsThePlayer() throws Exception {
        assertEquals("Harbour Lights", text(R.id.track));
        assertEquals("The Tidewaters", text(R.id.artist));
        // While playing, the pause button is visible and the play button is gone.
        assertEquals(View.VISIBLE, shown(R.id.pause_button).getVisibility());
        assertEquals(View.GONE, shown(R.id.play_button).getVisibility());
        assertEquals(View.VISIBLE, shown(R.id.next_button).getVisibility());

        send(MediaPlayerNotificationService.ACTION_PAUSE);
        SampleServer.idleUntil(() -> shown(R.id.play_button).getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.GONE, shown(R.id.pause_button).getVisibility());

        send(MediaPlayerNotificationService.ACTION_NEXT);
        // NEXT moves to the second track, m1-2, whose title is Low Tide.
        SampleServer.idleUntil(() -> "Low Tide".equals(text(R.id.track)), 10000);
        assertEquals(View.VISIBLE, shown(R.id.pause_button).getVisibility());
        // The tap target is read from the PendingIntent's saved intent and points to the detail
        // screen for the current track and song.
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(MusicDetailActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("m1-2", tap.getStringExtra("guid"));
        assertEquals("Low Tide", tap.getStringExtra("song"));

        send(MediaPlayerNotificationService.ACTION_CANCEL);
        SampleServer.idleUntil(() -> notification() == null, 10000);
        // The player state is checked through a newly made MediaPlayerHelper after cancel.
        assertFalse(new MediaPlayerHelper().isPlaying());

        // The artwork still loading must not post the removed notification again.
        long settled = System.currentTimeMillis() + 2000;
        // Lets two seconds of wall-clock time pass, within a bound of 5000, so late work such as
        // artwork loading can run before the test checks the notification stays removed.
        SampleServer.idleUntil(() -> System.currentTimeMillis() > settled, 5000);
        assertNull(notification());
    }

    @Test
    public void networkChangeWhilePlayingPausesAndRemovesTheNotification() throws Exception {
        // A CONNECTIVITY_ACTION broadcast sent during playback must pause the player and remove
        // the notification.
        screen.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        SampleServer.idleUntil(() -> notification() == null, 10000);
        assertFalse(new MediaPlayerHelper().isPlaying());
    }
}
