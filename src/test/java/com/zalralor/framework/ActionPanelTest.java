/*
 * Opens MusicDetailActivity for sample items against a SampleServer on SAMPLE_DATA and presses
 * each action button. Favourite state is checked across a destroyed and reopened screen. Likes and
 * comments go through the server's POST handlers and are awaited with idleUntil. Share is checked
 * through the chooser intent the activity starts.
 */
package com.zalralor.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalralor.SampleServer;
import com.zalralor.app_4904.R;
import com.zalralor.devpackage.comments.CommentsListFragment;
import com.zalralor.devpackage.music.MusicDetailActivity;
import com.zalralor.views.ActionButton;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActionPanelTest {
    private ContentServer server;

    /**
     * A new server for each test starts with empty like and comment maps, so counts such as "1"
     * cannot carry over from another test.
     */
    @Before
    public void startServer() throws Exception {
        server = SampleServer.start(SampleServer.SAMPLE_DATA);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * setup() brings the activity to resumed, and the guid extra chooses the item, for example m1.
     */
    private ActivityController<MusicDetailActivity> open(String guid) {
        return Robolectric.buildActivity(MusicDetailActivity.class, new Intent().putExtra("guid", guid)).setup();
    }

    /**
     * Reads the button's child at index 2 as its counter label, so this depends on the child order
     * inside ActionButton.
     */
    private static String counter(ActionButton button) {
        return ((TextView) button.getChildAt(2)).getText().toString();
    }

    @Test
    public void favoriteSurvivesReopening() {
        ActivityController<MusicDetailActivity> first = open("m1");
        // Selection is asserted straight after the click with no wait, so favouriting is expected
        // to take effect without a server round trip.
        first.get().actionFavorite.performClick();
        assertTrue(first.get().actionFavorite.isSelected());
        // The first screen is destroyed before reopening, so the selection seen next must come
        // from stored state rather than the old instance.
        first.pause().stop().destroy();

        assertTrue(open("m1").get().actionFavorite.isSelected());
        // m2 stays unselected, which shows the favourite is kept for each guid separately.
        assertEquals(false, open("m2").get().actionFavorite.isSelected());
    }

    @Test
    public void likeRoundTripsThroughTheServer() throws Exception {
        MusicDetailActivity screen = open("m1").get();
        screen.actionLike.performClick();
        // Each POST to a likes path flips liked and moves the count by one, so the first click
        // should end as selected with a count of 1.
        SampleServer.idleUntil(() -> screen.actionLike.isSelected() && "1".equals(counter(screen.actionLike)), 10000);

        // A second screen for m1 must load the same liked state and count from the server.
        MusicDetailActivity again = open("m1").get();
        SampleServer.idleUntil(() -> again.actionLike.isSelected() && "1".equals(counter(again.actionLike)), 10000);

        again.actionLike.performClick();
        // The second click flips it back: 1 - 1 gives 0, and the button ends unselected.
        SampleServer.idleUntil(() -> !again.actionLike.isSelected() && "0".equals(counter(again.actionLike)), 10000);
    }

    @Test
    public void shareOpensTheShareSheetWithTheLink() throws Exception {
        MusicDetailActivity screen = open("m1").get();
        screen.actionShare.performClick();
        // The started activity is the chooser, and the send intent it offers is wrapped in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared link is the server base plus share/app/ plus the guid.
        assertEquals(SampleServer.baseUrl() + "share/app/m1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void commentIsPostedAndListed() throws Exception {
        MusicDetailActivity screen = open("m1").get();
        // The comment button switches the pager to the COMMENTS tab of the same screen.
        screen.actionComment.performClick();
        TabPagerAdapter tabs = (TabPagerAdapter) screen.getViewPager().getAdapter();
        int comments = tabs.getPositionByTitle("COMMENTS");
        assertEquals(comments, screen.getViewPager().getCurrentItem());

        CommentsListFragment fragment = (CommentsListFragment) tabs.getFragmentByTitle("COMMENTS");
        ((EditText) fragment.getView().findViewById(R.id.comment_field)).setText("Lovely chorus");
        fragment.getView().findViewById(R.id.send_button).performClick();
        ListView list = fragment.getView().findViewById(R.id.comments_list);
        // Waits until the list holds the one posted comment and the comment button's counter reads
        // 1; the server answers each comment POST with all comments stored for that path.
        SampleServer.idleUntil(() -> list.getAdapter().getCount() == 1 && "1".equals(counter(screen.actionComment)), 10000);
        // getItem(0) is compared with a String, so the adapter's items are the comment texts
        // themselves.
        assertEquals("Lovely chorus", list.getAdapter().getItem(0));
    }
}
