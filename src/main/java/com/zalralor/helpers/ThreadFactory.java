package com.zalralor.helpers;

public class ThreadFactory {

    /**
     * A daemon thread, so that background work never keeps the process alive.
     */
    public static Thread newThread(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }
}
