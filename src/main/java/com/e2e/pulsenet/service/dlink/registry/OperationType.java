/*
 * Names the two kinds of change, adding and deleting.
 */
package com.e2e.pulsenet.service.dlink.registry;

public enum OperationType {
    ADD,

    DELETE;
}
