/*
 * Plain enum with no fields; holders that allow null choose their own fallback.
 */
package com.e2e.pulsenet.common.model.dlink;

/**
 * How the service reaches a master's DLink port: plain TCP, TELNET (the same socket) or TLS-PSK.
 */
public enum DlinkConnectionType {
    TCP,
    TELNET,
    TLS
}
