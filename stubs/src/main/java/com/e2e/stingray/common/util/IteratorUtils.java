// Stand-in for the platform iteration helpers over Guava predicates: first match (null when none) and filtering.
package com.e2e.stingray.common.util;

import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.List;

public final class IteratorUtils {

    private IteratorUtils() {
    }

    /** The first element matching the predicate, in iteration order; null when none (or iterable is null). */
    public static <T> T find(Iterable<T> iterable, Predicate<? super T> predicate) {
        if (iterable != null) {
            for (T item : iterable) {
                if (predicate.apply(item)) {
                    return item;
                }
            }
        }
        return null;
    }

    /** The matching elements, in iteration order. */
    public static <T> Iterable<T> filter(Iterable<T> iterable, Predicate<? super T> predicate) {
        List<T> matches = new ArrayList<>();
        if (iterable != null) {
            for (T item : iterable) {
                if (predicate.apply(item)) {
                    matches.add(item);
                }
            }
        }
        return matches;
    }
}
