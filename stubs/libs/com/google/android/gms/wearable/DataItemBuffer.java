// Stand-in for Google Play services' DataItemBuffer: the items that getDataItems found.
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

public class DataItemBuffer implements Iterable<DataItem> {
    private final List<DataItem> items;

    DataItemBuffer(List<DataItem> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Iterator<DataItem> iterator() {
        return items.iterator();
    }

    // Nothing is held outside the Java heap here.
    public void release() {
    }
}
