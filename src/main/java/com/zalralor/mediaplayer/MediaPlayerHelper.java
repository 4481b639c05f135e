/*
 * Plays a list of track rows. setPlaylist loads the list, and togglePlay prepares the current
 * row's audio URL asynchronously, then pauses or resumes it. Each change reaches the registered
 * observers as a MediaPlayerStates value. A connectivity receiver, registered on the first
 * setPlaylist, pauses playback when the network changes.
 */
package com.zalralor.mediaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;

import com.zalralor.app_4904.R;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.helpers.App;
import com.zalralor.helpers.L;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

import java.util.ArrayList;
import java.util.List;

/**
 * The music player, over android.media.MediaPlayer, with a playlist of track rows. Every instance
 * shares one player, playlist and list of observers, so the screens and the notification service
 * each make their own and see the same playback.
 */
public class MediaPlayerHelper {
    private static final String TAG = MediaPlayerHelper.class.getName();
    private static final int REWIND_STEP_MS = 15000;

    private static final List<MediaPlayerObserver> observers = new ArrayList<>();
    private static final List<DataRow> playlist = new ArrayList<>();
    /**
     * Index in playlist of the current track; only setPlaylist and playItem change it.
     */
    private static int position;
    private static MediaPlayer player;
    /**
     * True only from onPrepared of the current player until its release; it guards the calls that
     * MediaPlayer allows only once prepared.
     */
    private static boolean prepared;
    /**
     * The Context the network receiver is registered on, compared with App.get() so that it is
     * registered once per application.
     */
    private static Context receiverContext;

    private static final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while paused or idle are ignored; while playing, any change,
            // connect or disconnect, pauses playback and then reports the current state.
            if (isPlayerPlaying()) {
                new MediaPlayerHelper().pause();
                boolean connected = Utils.isNetworkUp();
                for (MediaPlayerObserver observer : new ArrayList<>(observers)) {
                    observer.handleNetworkStateChanged(connected);
                }
            }
        }
    };

    public void registerObserver(MediaPlayerObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void unRegisterObserver(MediaPlayerObserver observer) {
        observers.remove(observer);
    }

    private static void notifyObservers(MediaPlayerStates state) {
        // Iterating a copy lets a callback unregister itself without a
        // ConcurrentModificationException.
        for (MediaPlayerObserver observer : new ArrayList<>(observers)) {
            observer.handleStateChanged(state);
        }
    }

    /**
     * Replaces the playlist, releasing the player of the old one. Playback starts with togglePlay.
     */
    public void setPlaylist(List<DataRow> tracks, int startPosition) {
        // Releasing first sends DESTROYED for the old list's player before IDLE for the new list.
        release();
        playlist.clear();
        playlist.addAll(tracks);
        position = startPosition;
        if (receiverContext != App.get()) {
            receiverContext = App.get();
            receiverContext.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        notifyObservers(MediaPlayerStates.IDLE);
    }

    private static boolean isPlayerPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    public boolean isPlaying() {
        return isPlayerPlaying();
    }

    /**
     * Pauses while playing; otherwise resumes the prepared item, or prepares the current one.
     */
    public void togglePlay() {
        // After setPlaylist the player is null, so the last branch prepares the current row; after
        // pause it is prepared, so the middle one resumes it; while a track is still loading, both
        // checks fail and playItem restarts its preparation.
        if (isPlaying()) {
            pause();
        } else if (player != null && prepared) {
            player.start();
            notifyObservers(MediaPlayerStates.PLAYING);
        } else if (!playlist.isEmpty()) {
            playItem(position);
        }
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
            notifyObservers(MediaPlayerStates.PAUSED);
        }
    }

    public void playNextItem() {
        // At the last track nothing happens: with 3 tracks and position 2, 3 < 3 fails.
        if (position + 1 < playlist.size()) {
            playItem(position + 1);
        }
    }

    public void rewindPlus() {
        seekBy(REWIND_STEP_MS, MediaPlayerStates.REWIND_PLUS);
    }

    public void rewindMinus() {
        seekBy(-REWIND_STEP_MS, MediaPlayerStates.REWIND_MINUS);
    }

    private void seekBy(int ms, MediaPlayerStates state) {
        if (player != null && prepared) {
            // The target is clamped to the track: in a 200000 ms track at 195000, +15000 gives
            // 200000; at 5000, -15000 gives 0.
            player.seekTo(Math.max(0, Math.min(player.getDuration(), player.getCurrentPosition() + ms)));
            notifyObservers(state);
        }
    }

    public DataRow getCurrentPlayingItem() {
        return playlist.isEmpty() ? null : playlist.get(position);
    }

    public int getPlaylistCount() {
        return playlist.size();
    }

    private void playItem(int index) {
        // Observers learn the new title and whether a next track exists before the new player
        // starts loading.
        release();
        position = index;
        notifyObservers(MediaPlayerStates.REFRESH_TITLE);
        notifyObservers(position + 1 < playlist.size() ? MediaPlayerStates.SHOW_NEXT : MediaPlayerStates.HIDE_NEXT);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                mp.start();
                notifyObservers(MediaPlayerStates.PLAYING);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Only reports COMPLETED; the position does not advance until playNextItem is
                // called.
                notifyObservers(MediaPlayerStates.COMPLETED);
            }
        });
        try {
            // LOADING is sent only once setDataSource accepts the row's audio URL; if it throws,
            // the error is logged and release sends DESTROYED.
            player.setDataSource(playlist.get(position).getValue(R.string.K_AUDIO_URL));
            notifyObservers(MediaPlayerStates.LOADING);
            player.prepareAsync();
        } catch (Exception e) {
            L.e(TAG, "Track not playable", e);
            release();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
            prepared = false;
            // Sent only when a player existed, so releasing with nothing loaded stays silent.
            notifyObservers(MediaPlayerStates.DESTROYED);
        }
    }
}
