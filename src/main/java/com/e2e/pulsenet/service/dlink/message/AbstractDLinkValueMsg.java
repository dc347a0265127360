package com.e2e.pulsenet.service.dlink.message;

import org.apache.commons.lang3.ArrayUtils;

/**
 * AbstractDLinkValueMsg.java - A base abstract class for DLink messages that
 * carry values, e.g. PUT, RESPONSE and SIGNAL.
 * Contains logic to store and retrieve all the message's values,
 * and to determine if it is a compound value type or not.
 */
abstract public class AbstractDLinkValueMsg extends AbstractDLinkMsg implements DLinkValueMsg {
	/**
	 * Stored as given and returned as-is by getValues, so changes made through either reference
	 * show up in both.
	 */
	protected DLinkVariable[] values;

	public AbstractDLinkValueMsg(DLinkMsg.Type type, boolean isActive, int length, int unitAddr, int register, DLinkVariable[] vals) {
		super(type, isActive, length, unitAddr, register);
		this.values = vals;
	}

	public AbstractDLinkValueMsg(DLinkMsg.Type type, boolean isActive, int unitAddr, int register, DLinkVariable[] vals) {
		this(type, isActive, -1, unitAddr, register, vals);
	}

	@Override
	public DLinkVariable getValue() { return values[0]; }

	public double getDoubleValue() { return getValue().toDouble(); }

	public int getIntValue() { return getValue().toInt(); }

	public String getStringValue() { return getValue().toString(); }

	public boolean getBooleanValue() { return getValue().toBoolean(); }

	@Override
	public DLinkVariable[] getValues() { return values; }

	/**
	 * A null array counts as size 0, so hasSize(0) is true for both null and empty.
	 */
	public boolean hasSize(int size) { return valueSize() == size; }

	private int valueSize() { return this.values != null ? this.values.length : 0; }

	@Override
	public boolean isCompoundValue() { return this.values.length > 1; }

	public boolean isEmpty() { return ArrayUtils.isEmpty(this.values); }

	@Override
	public DLinkVariable getValue(int index) {
		final int size = valueSize();
		// Uses valueSize so that a null array gives an index error instead of a null dereference.
		if (index < 0 || index >= size) {
			throw new ArrayIndexOutOfBoundsException("Index: "+index+", Size: "+size);
		}
		return values[index];
	}
	
}
