/*
 * Supplies the registers read from a master during a full configuration collection, chosen by the
 * radio model found in the context. SD radios get the longest list and TransNet radios their own
 * list. Any other model, or a model lookup that throws, falls back to DLINK_REGISTERS. No check
 * registers are requested, and the SD-specific step is delegated to the shared
 * processSDxPRegisters.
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

public class ConfigCommand extends AbstractCollectionCommand {

	private static final Logger logger = LoggerFactory.getLogger(ConfigCommand.class);
	
	public ConfigCommand(ConnectionManager connectionManager) {
		super(connectionManager);
	}
	
	/**
	 * Contains every register of the matching LimitedConfigCommand list plus eight more.
	 */
	private static final int[] SD_REGISTERS = new int[] {
        52, 101, 102, 103, 107, 512, 304, 305, 306, 307, 308, 320, 120, 50,
        288, 289, 290, 291, 51, 2336, 2340, 2360, 2481, 336, 352, 2032, 2304,
        2538, 1987, 2033, 2152, 2280, 2034
	};
	
	private static final int[] DLINK_REGISTERS = new int[] {
		52, 101, 102, 103, 107, 512, 304, 305, 306, 307, 308,
		120, 50, 288, 289, 290, 291, 51,  336, 352
	};
	
	public static final int[] DLINK_TRANSNET_REGISTERS = new int[] {
		1270,52,101,102,103,512,307,120,50,288,51,1262,1264,1273,1256,1272,336,352
	};

	
	/**
	 * Returns the same empty array for every model; getRegisters in this class does not read
	 * masterResponses.
	 */
	@Override
	int[] getCheckMasterRegisters(DLinkMasterContext context) {
		//do nothing
		return ArrayUtils.EMPTY_INT_ARRAY;
	}

	@Override
	int[] getRegisters(DLinkMasterContext context, Collection<DLinkResponseMsg> masterResponses) {
		// Exceptions from the model lookup are swallowed, so an unidentified radio still gets
		// DLINK_REGISTERS instead of failing the collection.
		try{
			DLinkRadioType model = DLinkRadioType.getRadioTypeFromContext(context);
			if( model == DLinkRadioType.SD){
				return SD_REGISTERS;
			}
			if (model == DLinkRadioType.TRANSNET) {
				return DLINK_TRANSNET_REGISTERS;
			}
		}catch(Exception e){
			//unable to know the radio's model
			logger.debug("Unknown radio model.", e);
		}
		return DLINK_REGISTERS;
	}

	@Override
	void handleSDxPRegisters(IDLinkConnection connection, DLinkMasterContext context) throws IOException {
		processSDxPRegisters(connection, context);
	}

}
