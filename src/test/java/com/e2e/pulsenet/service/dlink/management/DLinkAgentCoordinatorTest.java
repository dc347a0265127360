/*
 * Checks the two-phase commit that the coordinator factory builds over a session and a set of data
 * sources. Every source is prepared in iteration order, and all of them are committed only when
 * every prepare succeeds. A failing prepare stops further prepares, aborts every source, including
 * ones never prepared, and rethrows the same exception. Sources record their steps into one shared
 * list so that the order across sources can be asserted.
 */
package com.e2e.pulsenet.service.dlink.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.e2e.pulsenet.service.dlink.management.exceptions.OperationException;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.junit.Test;

public class DLinkAgentCoordinatorTest {

    private static class Command extends DLinkAgentCommand<String, String> {
        Command() {
            // Source, destination and type are fixed because the test only counts the session's
            // operations.
            super("source", "dest", CommandType.UPDATE);
        }
    }

    /** Records each step as "name.step"; its prepare throws the given failure. */
    private static class RecordingSource implements TwoPhaseCommitDataSource<Command> {
        private final String name;
        private final List<String> steps;
        private final OperationException failure;

        RecordingSource(String name, List<String> steps, OperationException failure) {
            this.name = name;
            this.steps = steps;
            this.failure = failure;
        }

        public void prepare(UpdateSession<Command> session) throws OperationException {
            // The suffix is the number of operations the session hands to prepare, so "a.prepare1"
            // shows that the single command reached each source.
            steps.add(name + ".prepare" + session.getOperations().size());
            if (failure != null) {
                throw failure;
            }
        }

        public void commit() {
            steps.add(name + ".commit");
        }

        public void abort() {
            steps.add(name + ".abort");
        }
    }

    @Test
    public void preparesThenCommitsAllOrAbortsAllAndRethrows() throws Exception {
        UpdateSession<Command> session = new UpdateSession<>(ImmutableSet.of(new Command()));
        List<String> steps = Lists.newArrayList();
        // A linked set keeps insertion order, which the expected step lists rely on; a and b stay
        // in it for the second run.
        Set<TwoPhaseCommitDataSource<Command>> sources = Sets.newLinkedHashSet();
        sources.add(new RecordingSource("a", steps, null));
        sources.add(new RecordingSource("b", steps, null));
        DLinkAgentCoordinatorFactory.getInstance().create(session, sources).perform();
        assertEquals(Lists.newArrayList("a.prepare1", "b.prepare1", "a.commit", "b.commit"), steps);

        steps.clear();
        OperationException failure = new OperationException("vetoed");
        sources.add(new RecordingSource("c", steps, failure));
        sources.add(new RecordingSource("d", steps, null));
        try {
            DLinkAgentCoordinatorFactory.getInstance().create(session, sources).perform();
            fail("prepare failure not rethrown");
        } catch (OperationException e) {
            assertSame(failure, e);
        }
        // d is never prepared because c threw first, yet it is still aborted along with a, b and
        // c, and no commit appears.
        assertEquals(Lists.newArrayList("a.prepare1", "b.prepare1", "c.prepare1", "a.abort", "b.abort", "c.abort", "d.abort"), steps);
    }
}
