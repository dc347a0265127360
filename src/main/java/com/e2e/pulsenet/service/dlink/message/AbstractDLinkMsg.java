/*
 * Holds the header fields every DLink message shares (type, active flag, length, unit address,
 * register) and provides getters, a readable dump and equality over them. A subclass can set the
 * length after construction through setLength when it has to be computed, as the GET message does.
 * A length of -1 means none was given. isSuccess is fixed at true here, so only a subclass that
 * overrides it can report a failure.
 */
package com.e2e.pulsenet.service.dlink.message;

public class AbstractDLinkMsg implements DLinkMsg {
	private final DLinkMsg.Type type;
	private final boolean isActive;
	private final int unitAddr;
	private final int register;
	/**
	 * Not final because setLength can replace it after the constructor has run.
	 */
	private int length;

	public AbstractDLinkMsg(DLinkMsg.Type type, boolean isActive, int length, int unitAddr, int register) {
		this.type     = type;
		this.isActive = isActive;
		this.length   = length;
		this.unitAddr = unitAddr;
		this.register = register;
	}

	public AbstractDLinkMsg(DLinkMsg.Type type, boolean isActive, int unitAddr, int register) {
		// -1 marks the length as not supplied, so a subclass can compute it afterwards.
		this(type, isActive, -1, unitAddr, register);
	}

	@Override
	public DLinkMsg.Type getType() { return type; }

	@Override
	public boolean isActive() { return isActive; }

	@Override
	public int getLength() { return length; }

	@Override
	public int getUnitAddr() { return unitAddr; }

	@Override
	public int getRegister() { return register; }
	
	@Override
	public boolean isSuccess() { return true; }

	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append(type.toString());
		buff.append(isActive ? " (active)" : " (passive)");
		buff.append(", len: ").append(Integer.toString(length));
		buff.append(", unit: ").append(Integer.toString(unitAddr));
		// The unit address is shown twice, in decimal and as four uppercase hex digits, so 2316
		// prints as "unit: 2316 (0x090C)". The register on the next line is lowercase hex with no
		// padding, so 10 prints as "a".
		buff.append(" (0x").append(String.format("%04X", unitAddr)).append(")");
		buff.append(", reg: 0x").append(Integer.toString(register, 16));
		// The description comes from RegisterRegistry, looked up by the register number.
		buff.append(" [").append(RegisterRegistry.get(register).getDescription()).append("]");
		return buff.toString();
	}

	protected void setLength(int len) {
		length = len;
	}
	
	/**
	 * Hashes the same four fields that equals compares; length is left out, so two messages that
	 * differ only in length are equal and hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (isActive ? 1231 : 1237);
		result = prime * result + register;
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + unitAddr;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof AbstractDLinkMsg))
			return false;
		AbstractDLinkMsg other = (AbstractDLinkMsg) obj;
		if (isActive != other.isActive)
			return false;
		if (register != other.register)
			return false;
		if (type != other.type)
			return false;
		if (unitAddr != other.unitAddr)
			return false;
		return true;
	}
}
