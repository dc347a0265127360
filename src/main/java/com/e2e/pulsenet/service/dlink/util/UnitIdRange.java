package com.e2e.pulsenet.service.dlink.util;

/**
 * Simple holder for a min and max unit ID from a range
 */
public class UnitIdRange
{
	private final int minUnitId;
	private final int maxUnitId;

	public UnitIdRange(String unitId)
	{
		// "10-20" gives 10..20 and "7" gives 7..7; text after a second "-" is ignored, and a
		// leading "-" throws NumberFormatException.
		if (unitId.contains("-"))
		{
			String[] s = unitId.split("-");
			minUnitId = Integer.parseInt(s[0]);
			maxUnitId = Integer.parseInt(s[1]);
		}
		else
		{
			minUnitId = Integer.parseInt(unitId);
			maxUnitId = minUnitId;
		}
	}

	public int getMinUnitId()
	{
		return minUnitId;
	}

	public int getMaxUnitId()
	{
		return maxUnitId;
	}
}
