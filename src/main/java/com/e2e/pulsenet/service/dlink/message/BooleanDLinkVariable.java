/*
 * Boolean variable that reports true as 1 and false as 0 when read as an int or a long.
 */
package com.e2e.pulsenet.service.dlink.message;

public class BooleanDLinkVariable extends AbstractDLinkVariable<Boolean> {
    public BooleanDLinkVariable(boolean value) {
        super(value);
    }

	@Override
	public int toInt() {
		return value ? 1 : 0;
	}

	@Override
	public boolean toBoolean() {
		return value.booleanValue();
	}

	@Override
	public long toLong() {
		return this.toInt();
	}
}
