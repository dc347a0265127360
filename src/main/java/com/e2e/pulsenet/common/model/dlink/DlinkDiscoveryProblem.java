/*
 * Constants carry no fields and implement the platform DiscoveryProblem type, so each can be
 * passed wherever that type is taken; renaming one changes its name() text.
 */
package com.e2e.pulsenet.common.model.dlink;

import com.e2e.stingray.core.data.model.discovery.DiscoveryProblem;

/**
 * Problems found while discovering D-Link networks; stored on the devices and reported with the results.
 */
public enum DlinkDiscoveryProblem implements DiscoveryProblem {
    DTYPENOTROOT,
    PASSIVEDISCOVERYUNSUPPORTED,
    MASTERWITHOUTRADIOTYPE,
    DEVICEALREADYAUTHORIZEDWITHDIFFERENTROLE,
    MASTERALREADYAUTHORIZEDWITHDIFFERENTIPADDRESS,
    MASTERALREADYAUTHORIZEDWITHDIFFERENTSERIALNUMBER,
    REMOTECONNECTEDTOMULTIPLEMASTERSINCURRENTDISCOVERY,
    REMOTEALREADYAUTHORIZEDUNDERBLACKEDOUTMASTER,
    DEVICEHAVESAMEUNITID
}
