/*
 * Non-null set of commands for one two-phase commit, which the coordinator passes to each data
 * source's prepare.
 */
package com.e2e.pulsenet.service.dlink.management;

import com.google.common.base.Preconditions;

import java.util.Set;

public class UpdateSession<T extends DLinkAgentCommand<?,?>> {

    private Set<T> operations;

    public UpdateSession(Set<T> operations) {
        Preconditions.checkArgument(operations != null, "Set of operations for update session must not be null");
        // The set is stored and returned as given, so any change by the caller or a data source
        // shows in the session.
        this.operations = operations;
    }
    
    public Set<T> getOperations() {
        return operations;
    }
}
