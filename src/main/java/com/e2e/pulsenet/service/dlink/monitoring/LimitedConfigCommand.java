/*
 * Supplies the shorter register lists used when a configuration collection is limited, chosen by
 * radio model. Each list is a subset of the matching ConfigCommand list: the SD list omits eight
 * registers, the default list six and the TransNet list two. As in ConfigCommand, no check
 * registers are requested and the SD-specific step goes to processSDxPRegisters.
 */
package com.e2e.pulsenet.service.dlink.monitoring;

import com.e2e.pulsenet.service.dlink.common.IDLinkConnection;
import com.e2e.pulsenet.service.dlink.message.DLinkRadioType;
import com.e2e.pulsenet.service.dlink.message.DLinkResponseMsg;
import com.e2e.pulsenet.service.dlink.pipeline.DLinkMasterContext;
import com.e2e.pulsenet.service.dlink.service.ConnectionManager;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LimitedConfigCommand extends AbstractCollectionCommand {

	private static final Logger logger = LoggerFactory.getLogger(LimitedConfigCommand.class);

	public LimitedConfigCommand(ConnectionManager connectionManager) {
		super(connectionManager);
	}

	private static final int[] SD_REGISTERS = new int[] {
        52, 101, 102, 103, 120, 107, 50, 288, 289,
        290, 291, 51, 2336, 2340, 2481, 336, 352, 2032, 2304,
        2538, 1987, 2033, 2152, 2280, 2034
	};
	private static final int[] DLINK_REGISTERS = new int[] {
		52, 101, 102, 103, 107, 120, 50,
		288, 289, 290, 291, 51, 336, 352
	};
	
	public static final int[] DLINK_TRANSNET_REGISTERS = new int[] {
		1270,1262,52,101,102,103,120,50,288,51,1264,1273,1256,1272,336,352
	};

	@Override
	int[] getCheckMasterRegisters(DLinkMasterContext context) {
		// do nothing
		return ArrayUtils.EMPTY_INT_ARRAY;
	}

	@Override
	int[] getRegisters(DLinkMasterContext context, Collection<DLinkResponseMsg> masterResponses) {
		
		// This default is kept when the model is neither SD nor TransNet, or when the lookup
		// throws before either assignment.
		int[] result = DLINK_REGISTERS;
		
		try {
			DLinkRadioType model = DLinkRadioType.getRadioTypeFromContext(context);
			if (model == DLinkRadioType.SD) {
				result = SD_REGISTERS;
			} 
			
			// Both checks run, but a model equals at most one constant, so at most one
			// reassignment happens.
			if (model == DLinkRadioType.TRANSNET) {
				result = DLINK_TRANSNET_REGISTERS;
			} 
		} catch (Exception e) {
			// unable to know the radio's model
			logger.debug("Unknown radio model.", e);
		}

		return result;
	}

	@Override
	void handleSDxPRegisters(IDLinkConnection connection, DLinkMasterContext context) throws IOException {
		processSDxPRegisters(connection, context);
	}

}
