/*
 * Player states and player commands, listed together as one enum.
 */
package com.zalralor.constants;

public enum MediaPlayerStates {
    PLAYING,
    LOADING,
    COMPLETED,
    PAUSED,
    IDLE,
    REFRESH_TITLE,
    DESTROYED,
    SHOW_NEXT,
    HIDE_NEXT,
    REWIND_PLUS,
    REWIND_MINUS
}
