/*
 * Chooses which registers a performance collection reads from a master, based on the radio model
 * and, for SD radios, on responses from a check step. getCheckMasterRegisters asks SD masters for
 * registers 77 and 2481. getRegisters then looks for those two registers among masterResponses to
 * decide whether the SD list applies. No SD-specific extra step is run.
 */
package com.e2e.pulsenet.service.dlink.monitoring;

import com.e2e.pulsenet.common.model.types.SdRadioMode;
import com.e2e.pulsenet.service.dlink.common.IDLinkConnection;
import com.e2e.pulsenet.service.dlink.message.DLinkRadioType;
import com.e2e.pulsenet.service.dlink.message.DLinkResponseMsg;
import com.e2e.pulsenet.service.dlink.message.DLinkUtils;
import com.e2e.pulsenet.service.dlink.pipeline.DLinkMasterContext;
import com.e2e.pulsenet.service.dlink.service.ConnectionManager;
import com.google.common.collect.Range;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.lang3.ArrayUtils;

public class PerfCommand extends AbstractCollectionCommand {

	public PerfCommand(ConnectionManager connectionManager) {
		super(connectionManager);
	}
	
	/**
	 * Equal to NOT_SD_REGISTERS with register 102 added in front; returned only when the model
	 * lookup throws.
	 */
	private static final int[] PN21_REGISTERS = new int[] {
		102, 98, 100, 99, 97, 80, 92, 2032
	};

	private static final int[] NOT_SD_REGISTERS = new int[] {
		98, 100, 99, 97, 80, 92, 2032
	};

	public static final int[] TRANSNET_REGISTERS  = new int[] {	
		98, 100, 80, 92, 1296
	};

	private static final int[] SD_REGISTERS = new int[] {
		77, 98, 97, 2032, 2359, 95
	};
	
	/**
	 * These are the same two registers getRegisters inspects in masterResponses.
	 */
	private static final int[] CHECK_REGISTERS = new int[] {
		77, 2481
	};

	

	@Override
	int[] getCheckMasterRegisters(DLinkMasterContext context) {
		// A lookup failure is swallowed and treated like a non-SD model, returning no check
		// registers.
		try {
			DLinkRadioType model = DLinkRadioType.getRadioTypeFromContext(context);
			if ( model == DLinkRadioType.SD) {
				return CHECK_REGISTERS;
			}			
		} catch (Exception e) {
			// do nothing; let the next part determine it
		}
		return ArrayUtils.EMPTY_INT_ARRAY;
	}

	@Override
	int[] getRegisters(DLinkMasterContext context, Collection<DLinkResponseMsg> masterResponses) {
		DLinkRadioType model;
		try {
			model = DLinkRadioType.getRadioTypeFromContext(context);
		} catch (Exception e) {
			// If we cannot determine model, assume default
			return PerfCommand.PN21_REGISTERS;
		}
		
		if (model == DLinkRadioType.TRANSNET) {
			return PerfCommand.TRANSNET_REGISTERS;
		}
		
		// SD_REGISTERS is chosen only when register 77 answered with success and register 2481
		// reports PACKET or PACKETWITHMAC. For example, a successful 77 with 2481 in another mode,
		// or with no 2481 response at all, gives NOT_SD_REGISTERS.
		if (model == DLinkRadioType.SD) {
	
			boolean hasHealth = false;
			boolean hasPacketMode = false;
			
			for (DLinkResponseMsg response : masterResponses) {
				if (response.getRegister() == 77) {
					if (response.isSuccess()) {
						hasHealth = true;
					}
				} else if (response.getRegister() == 2481) {
					SdRadioMode mode = getSDRadioMode(response);
					if (mode != null && (mode == SdRadioMode.PACKET || mode == SdRadioMode.PACKETWITHMAC)) {
						hasPacketMode = true;
					}
				}
			}

			if (hasHealth && hasPacketMode) {
				return SD_REGISTERS;
			}			
		}
		
		// Reached for SD radios that fail the test above and for any model that is neither SD nor
		// TransNet.
		return NOT_SD_REGISTERS;
	}
	
	/**
	 * Maps the response's integer value to the SdRadioMode constant with that ordinal, so the
	 * result depends on the enum's declaration order. A failed message, or a value below 0 or at
	 * or above the constant count, gives null.
	 */
	static SdRadioMode getSDRadioMode(DLinkResponseMsg response) {

		if (DLinkUtils.isSuccessMsg(response)) {
            
			if (Range.closedOpen(0, SdRadioMode.values().length).contains(response.getIntValue())) {
				return SdRadioMode.values()[response.getIntValue()];
			}			
		}
		
		return null;
	}

	@Override
	void handleSDxPRegisters(IDLinkConnection connection, DLinkMasterContext context) throws IOException {
		// do nothing
	}

}
