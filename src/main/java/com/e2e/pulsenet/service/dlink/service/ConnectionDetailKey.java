/*
 * Abstract key whose text form is its id; equals is not overridden, so two keys match only when
 * they are the same instance.
 */
package com.e2e.pulsenet.service.dlink.service;

/**
 * Key of a top structure (standalone master or cluster). Instances are canonicalised by
 * ConnectionDetailKeyFactory, so identity equality is used.
 */
public abstract class ConnectionDetailKey {

    public abstract String getId();

    /**
     * The schedule and property maps are keyed by this text.
     */
    @Override
    public String toString() {
        return getId();
    }
}
