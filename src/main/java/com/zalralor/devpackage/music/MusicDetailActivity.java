/*
 * Detail screen for one music item. It first fills its header from the "song" and "artist" extras.
 * It then asks the presenter for the item's tracks and replaces the header, image and track list
 * with the first track's data when they arrive. Tabs hold the track list, plus a comments tab when
 * the configuration enables comments. The play control hands the loaded tracks to
 * MediaPlayerHelper and starts the notification service with the play action. The header and list
 * fields are shared between onCreate and showTracks.
 */
package com.zalralor.devpackage.music;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalralor.app_4904.R;
import com.zalralor.constants.AppSections;
import com.zalralor.devpackage.comments.CommentsListFragment;
import com.zalralor.framework.BaseDetailMvpActivity;
import com.zalralor.framework.TabPagerAdapter;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.UrlUtils;
import com.zalralor.helpers.Utils;
import com.zalralor.mediaplayer.MediaPlayerHelper;
import com.zalralor.mediaplayer.MediaPlayerNotificationService;
import com.zalralor.models.DataRow;

import java.util.ArrayList;
import java.util.List;

/**
 * The detail screen of a music item, opened with the extras "guid", "artist" and "song": its
 * tracks, their comments, and a play control that plays them.
 */
public class MusicDetailActivity extends BaseDetailMvpActivity<MusicDetailView, MusicDetailPresenter>
        implements MusicDetailView {

    /**
     * The tracks from the last showTracks call; play reads them, and it does nothing while the
     * list is still empty.
     */
    private final List<DataRow> tracks = new ArrayList<>();
    private ArrayAdapter<String> trackAdapter;
    private TextView toolbarTitle;

    @Override
    protected MusicDetailPresenter createPresenter() {
        return new MusicDetailPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_detail);
        // itemId and commentType are set before the base setup calls, which run next.
        itemId = getIntent().getStringExtra("guid");
        commentType = AppSections.MUSIC;
        initConfigManager();
        // init creates the listeners that initAppBar hands to the action buttons.
        init();
        initAppBar(false);
        // Looked up only after initAppBar has run.
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        // A first header from the extras, shown until the detail feed answers.
        showHeader(getIntent().getStringExtra("song"), getIntent().getStringExtra("artist"));
        initTabs();
        findViewById(R.id.play_control).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
        // Loaded last, once the views that showTracks fills exist.
        presenter.loadTracks(itemId);
    }

    private void initTabs() {
        viewPager = findViewById(R.id.pager);
        trackAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListFragment trackList = new ListFragment();
        trackList.setListAdapter(trackAdapter);

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(trackList, getString(R.string.track).toUpperCase());
        // Without this flag there is no comments tab, and the custom-view loop below covers only
        // the tracks tab.
        if (confMan.isCommentFeatureEnabled()) {
            adapter.addFragment(CommentsListFragment.newInstance(itemId), getString(R.string.comments).toUpperCase());
        }
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        // The base selects tabs through their custom views.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(this);
            tab.setText(adapter.getPageTitle(i));
            tabLayout.getTabAt(i).setCustomView(tab);
        }
    }

    private void showHeader(String song, String artist) {
        title = song;
        titleTV.setText(song);
        descriptionTV.setText(artist);
        toolbarTitle.setText(song);
    }

    @Override
    public void showTracks(List<DataRow> rows) {
        tracks.clear();
        tracks.addAll(rows);
        // Safe to index because the presenter only calls this with a non-empty list; the first
        // track supplies the header and the image.
        DataRow first = rows.get(0);
        showHeader(first.getValue(R.string.K_TITLE), first.getValue(R.string.K_ARTIST));
        imageUrl = UrlUtils.getListImageUrl(first);
        Glide.with(this).load(imageUrl).error(Utils.getPlaceholderId()).into(thumbnailIV);
        setBlurredHeaderImage(imageUrl);

        trackAdapter.clear();
        // Each entry reads "title - artist", in the feed's order.
        for (DataRow row : rows) {
            trackAdapter.add(Strings.build(row.getValue(R.string.K_TITLE), " - ", row.getValue(R.string.K_ARTIST)));
        }
    }

    /**
     * Hands the tracks to the player and has the notification service start them.
     */
    private void play() {
        if (tracks.isEmpty()) {
            return;
        }
        // Starts the playlist at index 0, the first track.
        new MediaPlayerHelper().setPlaylist(tracks, 0);
        startService(new Intent(this, MediaPlayerNotificationService.class).setAction(MediaPlayerNotificationService.ACTION_PLAY));
    }

    @Override
    public String getController() {
        // The same name ConfigManager looks for in "sections" when it sets has_music_section.
        return "MusicViewController";
    }
}
