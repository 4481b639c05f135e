package com.zalralor.mediaplayer;

import com.zalralor.constants.MediaPlayerStates;

/**
 * Told by MediaPlayerHelper of each state of the player.
 */
public interface MediaPlayerObserver {
    void handleStateChanged(MediaPlayerStates state);

    /**
     * Connectivity changed while the player was playing.
     */
    void handleNetworkStateChanged(boolean connected);
}
