package com.zalralor.events;

/**
 * Receives the answers of DataAccess on the main thread.
 */
public abstract class OnDataReadyAdapter {

    public void onDataReady(Object data, String feedType, Object state) {
    }

    public void onDataError(Exception e, String feedType, Object state) {
    }
}
