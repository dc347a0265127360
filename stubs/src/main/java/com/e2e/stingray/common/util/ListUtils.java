// Stand-in for the platform collection helpers: null-tolerant emptiness test, first element, add-all and locked add.
package com.e2e.stingray.common.util;

import java.util.Collection;
import java.util.Iterator;

public final class ListUtils {

    private ListUtils() {
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /** The first element in iteration order; null for a null or empty collection. */
    public static <T> T getFirst(Collection<T> collection) {
        if (collection == null) {
            return null;
        }
        Iterator<T> iterator = collection.iterator();
        return iterator.hasNext() ? iterator.next() : null;
    }

    /** Adds the non-null elements of source (if any) to target. */
    public static <T> void addAllIgnoreNull(Collection<T> target, Collection<? extends T> source) {
        if (source == null) {
            return;
        }
        for (T item : source) {
            if (item != null) {
                target.add(item);
            }
        }
    }

    /** Adds the item while holding the collection's own lock. */
    public static <T> void synchronizedAdd(Collection<T> collection, T item) {
        synchronized (collection) {
            collection.add(item);
        }
    }
}
