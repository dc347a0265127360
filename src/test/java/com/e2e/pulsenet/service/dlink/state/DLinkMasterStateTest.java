/*
 * These tests walk one DLinkMasterState through begin and end calls and check what each begin
 * returns: SUCCESS starts the operation, IGNORE drops it, and
 * EXECUTE_AFTER_CURRENT_COLLECTION_COMPLETE defers it. The scheduled and onDemand helpers differ
 * only in the method called and the depth passed (EXTENDED for scheduled, LIMITED for on-demand),
 * so results also show which begin path was taken. endOperation returns the state to INACTIVE and
 * lets exactly the next begin succeed.
 */
package com.e2e.pulsenet.service.dlink.state;

import static com.e2e.pulsenet.service.dlink.state.DLinkMasterState.OnDemandOperationExecutedResult.EXECUTE_AFTER_CURRENT_COLLECTION_COMPLETE;
import static com.e2e.pulsenet.service.dlink.state.DLinkMasterState.OnDemandOperationExecutedResult.IGNORE;
import static com.e2e.pulsenet.service.dlink.state.DLinkMasterState.OnDemandOperationExecutedResult.SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.e2e.pulsenet.service.dlink.service.ConnectionId;

import org.junit.Test;

/**
 * One operation at a time on a master: what the collection scheduler gets when it begins a scheduled or an on-demand
 * collection while another operation runs, and what ending one frees.
 */
public class DLinkMasterStateTest {
	/**
	 * JUnit builds a new test instance per method, so each test starts from a fresh, inactive
	 * state for the same connection.
	 */
	private final DLinkMasterState state = new DLinkMasterState(ConnectionId.getConnectionId("127.0.0.1", 15001));

	@Test
	public void scheduledCollectionOfTheRunningKindIsDroppedAndOtherCollectionsWait() {
		assertEquals(SUCCESS, scheduled(Operation.PERFORMANCE_COLLECTION));
		// A second scheduled request of the running collection type is dropped, not queued.
		assertEquals(IGNORE, scheduled(Operation.PERFORMANCE_COLLECTION));
		// A collection of another kind, scheduled or on demand, is deferred rather than dropped.
		assertEquals(EXECUTE_AFTER_CURRENT_COLLECTION_COMPLETE, scheduled(Operation.CONFIG_COLLECTION));
		assertEquals(EXECUTE_AFTER_CURRENT_COLLECTION_COMPLETE, onDemand(Operation.ON_DEMAND_PERFORMANCE_COLLECTION));
		state.endOperation();
		assertEquals(SUCCESS, scheduled(Operation.CONFIG_COLLECTION));
		assertEquals(IGNORE, scheduled(Operation.CONFIG_COLLECTION));
		assertEquals(EXECUTE_AFTER_CURRENT_COLLECTION_COMPLETE, scheduled(Operation.PERFORMANCE_COLLECTION));
	}

	@Test
	public void collectionWaitsForAnOperationThatIsNotACollection() throws Exception {
		// The forcible begin starts a discovery, an operation that is not a collection, with no
		// check on its result.
		state.beginOperationForcibly("1293823", Operation.DISCOVERY, Intrusiveness.ACTIVE, OperationDepth.EXTENDED, 1);
		assertEquals(EXECUTE_AFTER_CURRENT_COLLECTION_COMPLETE, onDemand(Operation.INITIAL_CONFIG_COLLECTION));
		assertEquals(EXECUTE_AFTER_CURRENT_COLLECTION_COMPLETE, scheduled(Operation.PERFORMANCE_COLLECTION));
		state.endOperation();
		assertEquals(SUCCESS, onDemand(Operation.INITIAL_CONFIG_COLLECTION));
		// The successful begin records the operation and the depth passed to it, here LIMITED from
		// the onDemand helper.
		assertEquals(Operation.INITIAL_CONFIG_COLLECTION, state.getOperation());
		assertEquals(OperationDepth.LIMITED, state.getOperationDepth());
	}

	@Test
	public void endingFreesTheMasterForOneOperationOnly() {
		assertEquals(SUCCESS, onDemand(Operation.ON_DEMAND_CONFIGURATION_COLLECTION));
		state.endOperation();
		// After ending, the state reports INACTIVE until another begin succeeds.
		assertEquals(Operation.INACTIVE, state.getOperation());
		assertEquals(SUCCESS, onDemand(Operation.ON_DEMAND_PERFORMANCE_COLLECTION));
		state.endOperation();
		assertEquals(SUCCESS, scheduled(Operation.PERFORMANCE_COLLECTION));
		// the running collection holds the only permit: a second begin, of any kind, does not start
		assertFalse(state.beginOperation("1293823", Operation.DISCOVERY, Intrusiveness.ACTIVE, OperationDepth.EXTENDED, 1));
	}

	/**
	 * Every call passes the same identifier and the same last argument, so only the operation kind
	 * varies between calls.
	 */
	private DLinkMasterState.OnDemandOperationExecutedResult scheduled(Operation operation) {
		return state.beginScheduledOperation("1293823", operation, Intrusiveness.ACTIVE, OperationDepth.EXTENDED, 4);
	}

	private DLinkMasterState.OnDemandOperationExecutedResult onDemand(Operation operation) {
		return state.beginOnDemandOperation("1293823", operation, Intrusiveness.ACTIVE, OperationDepth.LIMITED, 4);
	}
}
