/*
 * Levels of intrusiveness; cancelOperation acts only on ACTIVE operations.
 */
package com.e2e.pulsenet.service.dlink.state;

public enum Intrusiveness {
    NONE, PASSIVE, ACTIVE;
}
