/*
 * Pairs a register number with the DLink variables to write to it, in order, as built by
 * ConfigurationValueParser.registerValue. The array is stored and returned without a copy, so a
 * change made through getValues is seen by every holder.
 */
package com.e2e.pulsenet.service.dlink.changemanagement;

import com.e2e.pulsenet.service.dlink.message.DLinkVariable;
import com.google.common.base.Objects;

import java.util.Arrays;

public class RegisterValue {

    private final int register;
    private final DLinkVariable[] values;
    
    public RegisterValue(int register, DLinkVariable[] values) {
        this.register = register;
        this.values = values;
    }

    public int getRegister() {
        return register;
    }

    public DLinkVariable[] getValues() {
        return values;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the elements themselves rather than the array's identity.
        return Objects.toStringHelper(this).add("register", register).add("values", Arrays.toString(values)).toString();
    }

}
