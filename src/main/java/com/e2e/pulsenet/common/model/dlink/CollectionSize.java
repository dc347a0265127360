/*
 * Plain enum with no fields; each constant's name alone carries the choice.
 */
package com.e2e.pulsenet.common.model.dlink;

/**
 * Register set of a configuration collection: LIMITED or the full (EXTENDED) set.
 */
public enum CollectionSize {
    LIMITED,
    EXTENDED
}
