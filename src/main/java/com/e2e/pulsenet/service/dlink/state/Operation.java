/*
 * Kinds of work a connection can be busy with, each carrying its constant name and a readable
 * phrase. DLinkMasterState treats the five performance and configuration kinds as collections, and
 * searches getName() for "CONFIG" to decide whether to log intrusiveness and depth.
 */
package com.e2e.pulsenet.service.dlink.state;

public enum Operation {
    INACTIVE("INACTIVE", "inactivity"), INITIAL_CONFIG_COLLECTION("INITIAL_CONFIG_COLLECTION", "initial configuration"),
    CONFIG_COLLECTION("CONFIG_COLLECTION", "configuration"), PERFORMANCE_COLLECTION("PERFORMANCE_COLLECTION", "performance"), ON_DEMAND_PERFORMANCE_COLLECTION(
            "ON_DEMAND_PERFORMANCE_COLLECTION", "on demand performance"), ON_DEMAND_CONFIGURATION_COLLECTION("ON_DEMAND_CONFIGURATION_COLLECTION",
                    "on demand configuration"), DISCOVERY("DISCOVERY", "discovery"), CONFIGURATION_CHANGE("CONFIGURATION_CHANGE", "configuration change");

    final String message;
    /**
     * Holds the same text as the constant, e.g. "CONFIG_COLLECTION".
     */
    final String name;

    private Operation(final String name, final String msg) {
        this.name = name;
        this.message = msg;
    }

    public String getMessage() {
        return this.message;
    }

    public String getName() {
        return this.name;
    }
}
