/*
 * Holds the state of one item in a batch download: what to fetch, its feed type, the rows it
 * yields, a data model and a callback to run when done. The id is taken from Factory's shared
 * counter while the fields are initialised, so every construction uses up one id, even through the
 * public constructor. The type is fixed at construction and defaults to DataFeed. The complete
 * flag is volatile, so a value written on a download thread is seen by other threads without
 * locking.
 */
package com.zalralor.batchdownload;

import com.zalralor.models.DataRow;

import java.util.ArrayList;
import java.util.List;

/**
 * One feed or image of a batch download. Its id comes from Factory's generator when it is made.
 */
public class Transaction {
    private final int id = Factory.nextId();
    private final Type type;
    private final List<DataRow> results = new ArrayList<>();
    private String url;
    private String feedType;
    private Object dataModel;
    private Runnable finishedRunnable;
    private volatile boolean complete;

    public Transaction() {
        this(Type.DataFeed);
    }

    Transaction(Type type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFeedType() {
        return feedType;
    }

    public void setFeedType(String feedType) {
        this.feedType = feedType;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    /**
     * Returns the live list, not a copy, so callers add rows straight into this transaction.
     */
    public List<DataRow> getResults() {
        return results;
    }

    public Runnable getFinishedRunnable() {
        return finishedRunnable;
    }

    public void setFinishedRunnable(Runnable finishedRunnable) {
        this.finishedRunnable = finishedRunnable;
    }

    public Object getDataModel() {
        return dataModel;
    }

    public void setDataModel(Object dataModel) {
        this.dataModel = dataModel;
    }
}
