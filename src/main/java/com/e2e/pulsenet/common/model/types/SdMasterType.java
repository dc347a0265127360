/*
 * Two roles a master can hold in its chain, with no register codes stored here.
 */
package com.e2e.pulsenet.common.model.types;

/**
 * Role of a TransNET master in its synchronisation chain (from register 1270).
 */
public enum SdMasterType {
    MASTER,
    SUBSERVIENTMASTER
}
