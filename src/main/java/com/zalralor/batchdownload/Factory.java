package com.zalralor.batchdownload;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes transactions. Ids are handed out 0, 1, 2… in the order transactions are made, and start
 * from 0 again after resetIdGenerator.
 */
public class Factory {
    private static final AtomicInteger nextId = new AtomicInteger();

    static int nextId() {
        return nextId.getAndIncrement();
    }

    public static void resetIdGenerator() {
        nextId.set(0);
    }

    public static Transaction newTransaction(String url, String feedType) {
        Transaction transaction = new Transaction();
        transaction.setUrl(url);
        transaction.setFeedType(feedType);
        return transaction;
    }

    public static Transaction newTransaction(String url, Type type) {
        Transaction transaction = new Transaction(type);
        transaction.setUrl(url);
        return transaction;
    }
}
