/*
 * Empty bodies for both observer callbacks, so a subclass overrides only the one it needs.
 */
package com.zalralor.mediaplayer;

import com.zalralor.constants.MediaPlayerStates;

public abstract class MediaPlayerObserverAdapter implements MediaPlayerObserver {

    @Override
    public void handleStateChanged(MediaPlayerStates state) {
    }

    @Override
    public void handleNetworkStateChanged(boolean connected) {
    }
}
