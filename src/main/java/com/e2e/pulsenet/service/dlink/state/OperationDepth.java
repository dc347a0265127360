/*
 * Depth of an operation, logged for configuration operations; NONE when idle.
 */
package com.e2e.pulsenet.service.dlink.state;

public enum OperationDepth {
    LIMITED, EXTENDED, NONE;
}
