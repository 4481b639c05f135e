package com.zalralor.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed feed: its rows, and whatever the feed type adds around them.
 */
public abstract class AbstractDataRowModel<T> {
    protected final List<T> data = new ArrayList<>();

    public List<T> getData() {
        return data;
    }
}
