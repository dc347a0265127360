/*
 * Plain enum; both configuration classes here default to ACTIVE.
 */
package com.e2e.pulsenet.common.model.dlink;

/**
 * Polling style: ACTIVE sends directed requests, PASSIVE only listens to trending traffic.
 */
public enum DlinkPollType {
    ACTIVE,
    PASSIVE
}
