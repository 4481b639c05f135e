/*
 * Opens MusicDetailActivity for item m2 against a SampleServer and waits until its title shows, so
 * each test starts on a loaded screen. One test checks the text under the title, the order of the
 * four action buttons and the intent the thumbnail starts. The other collapses and expands the app
 * bar and checks the toolbar colour.
 */
package com.zalralor.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.TextView;

import com.zalralor.SampleServer;
import com.zalralor.app_4904.R;
import com.zalralor.config.ThemeManager;
import com.zalralor.devpackage.PhotoViewActivity;
import com.zalralor.devpackage.music.MusicDetailActivity;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BaseDetailMvpActivityTest {
    private ContentServer server;
    private MusicDetailActivity screen;

    @Before
    public void openTrack() throws Exception {
        // Each test gets its own server and screen; waiting for the title text shows that the
        // detail feed has been applied, within a bound of 10000.
        server = SampleServer.start(SampleServer.SAMPLE_DATA);
        screen = Robolectric.buildActivity(MusicDetailActivity.class, new Intent().putExtra("guid", "m2")).setup().get();
        SampleServer.idleUntil(() -> "Northern Road".equals(((TextView) screen.findViewById(R.id.news_title)).getText().toString()), 10000);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void showsTheTrackItsActionsAndItsPhoto() throws Exception {
        // On this screen the view with id news_date holds the artist name, here Ada Quill.
        assertEquals("Ada Quill", ((TextView) screen.findViewById(R.id.news_date)).getText().toString());
        // The panel must hold exactly four children, in this order: share, favourite, like,
        // comment.
        assertEquals(4, screen.actionPanel.getChildCount());
        assertSame(screen.actionShare, screen.actionPanel.getChildAt(0));
        assertSame(screen.actionFavorite, screen.actionPanel.getChildAt(1));
        assertSame(screen.actionLike, screen.actionPanel.getChildAt(2));
        assertSame(screen.actionComment, screen.actionPanel.getChildAt(3));

        screen.findViewById(R.id.thumbnail_iv).performClick();
        Intent photo = shadowOf(screen).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), photo.getComponent().getClassName());
        // The thumbnail URL is the server base plus img/m2.png, and it is passed with the title as
        // string extras.
        assertEquals(SampleServer.baseUrl() + "img/m2.png", photo.getStringExtra("thumbnail"));
        assertEquals("Northern Road", photo.getStringExtra("title"));
    }

    @Test
    public void collapsedHeaderTakesTheNavigationBarColours() {
        // Passing false collapses the header; idleFor advances the main looper two seconds so the
        // collapse and the colour change can complete.
        screen.expandAppbarLayout(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The cast to ColorDrawable means the collapsed toolbar background must be a plain colour
        // equal to the theme's navigation bar colour.
        assertEquals(ThemeManager.get().getColor(R.string.K_NAVIGATION_BAR_BG_COLOR), ((ColorDrawable) screen.toolbar.getBackground()).getColor());

        screen.expandAppbarLayout(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After expanding again, the toolbar background is set back to transparent.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) screen.toolbar.getBackground()).getColor());
    }
}
