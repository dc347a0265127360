/*
 * A value-less DLink message that records type, active flag, length, unit address and register,
 * plus a fixed success flag that the shorter constructor sets to true.
 */
package com.e2e.pulsenet.service.dlink.message;

public class DLinkMsgInfo extends AbstractDLinkMsg {

    private final boolean isSuccess;

    public DLinkMsgInfo(DLinkMsg.Type type, boolean isActive, int length, int unitAddr, int register, boolean isSuccess) {
        super(type, isActive, length, unitAddr, register);
        this.isSuccess = isSuccess;
    }

    public DLinkMsgInfo(DLinkMsg.Type type, boolean isActive, int length, int unitAddr, int register) {
        // Defaults to success, so isSuccess returns true.
        this(type, isActive, length, unitAddr, register, true);
    }

    @Override
    public boolean isSuccess() {
        return isSuccess;
    }

}
