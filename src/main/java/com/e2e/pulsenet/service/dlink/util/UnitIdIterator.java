package com.e2e.pulsenet.service.dlink.util;

import java.util.Iterator;
import java.util.List;

/**
 * Simple iterator that goes through a list of unit ranges
 */
public class UnitIdIterator implements Iterator<UnitIdRange>
{
	private final List<String> unitIds;
	private int idx;

	public UnitIdIterator(List<String> unitIds)
	{
		// The list is not copied, so later changes to it show through.
		this.unitIds = unitIds;
	}
	
	@Override
	public boolean hasNext()
	{
		return idx < unitIds.size();
	}

	@Override
	public UnitIdRange next()
	{
		// Entries are parsed here, so a malformed one throws NumberFormatException from next().
		return new UnitIdRange(unitIds.get(idx++));
	}
}
