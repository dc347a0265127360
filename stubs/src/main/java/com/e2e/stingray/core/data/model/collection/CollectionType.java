// Stand-in for the platform collection type: performance or configuration collection.
package com.e2e.stingray.core.data.model.collection;

public enum CollectionType {
    PERFORMANCE, CONFIGURATION
}
