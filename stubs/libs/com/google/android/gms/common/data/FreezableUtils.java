// Stand-in for Google Play services' FreezableUtils: copies a buffer's entries into a list.
package com.google.android.gms.common.data;

import java.util.ArrayList;

public class FreezableUtils {

    /**
     * Entries go in unfrozen, unlike in the library.
     */
    public static <T> ArrayList<T> freezeIterable(Iterable<T> iterable) {
        ArrayList<T> list = new ArrayList<T>();
        for (T t : iterable) {
            list.add(t);
        }
        return list;
    }
}
