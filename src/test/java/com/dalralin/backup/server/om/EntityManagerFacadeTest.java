/*
 * Runs EntityManagerFacade against an embedded Derby database under target/test-derby. The
 * database is started once for the class by DerbyWrapper and then HibernateWrapper, and stopped in
 * the reverse order. The tests persist and look up an agent, merge a policy execution context with
 * its data, alerts and merged recovery points, run an IN query, and check that shutdown releases
 * the database lock. All tests share one database, so rows written by one test remain visible to
 * the others.
 */
package com.dalralin.backup.server.om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalralin.DerbyWrapper;
import com.dalralin.HibernateWrapper;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.MergedRecoveryPoint;
import com.dalralin.backup.server.om.entity.PolicyTaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskAlert;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryParameter;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class EntityManagerFacadeTest {
    private static final File DATA = new File("target/test-derby");

    @BeforeClass
    public static void start() throws Exception {
        // Removing the old data folder gives every run a fresh database.
        delete(DATA);
        DerbyWrapper.getInstance().setDataPath(DATA.getPath());
        boot();
    }

    @AfterClass
    public static void shutdown() throws Exception {
        // Hibernate is stopped before Derby, the reverse of the boot order.
        HibernateWrapper.getInstance().shutdown();
        DerbyWrapper.getInstance().shutdown();
    }

    @Test
    public void persistedAgentIsDefaultAndFoundByName() throws Exception {
        Agent agent = new Agent("alpha", "localhost");
        EntityManagerFacade.persist(agent);

        // The test expects the agent it just persisted to be the default one, and this is the only
        // test here that stores agents.
        assertEquals(agent.getId(), EntityManagerFacade.getDefaultAgent().getId());
        // An EQUAL match on name "alpha" must give back exactly this agent.
        Agent byName = EntityManagerFacade.getSingleResultForQueryParameter(Agent.class,
                new QueryParameter("name", "name", "alpha", QueryComparisonOperator.EQUAL));
        assertEquals(agent.getId(), byName.getId());
    }

    @Test
    public void mergeKeepsContextDataAndAlerts() throws Exception {
        PolicyTaskExecutionContext ctx = new PolicyTaskExecutionContext(Object.class);
        ctx.addContextData("first", 1);
        ctx.addAlert(new TaskAlert(TaskAlert.Severity.WARNING, "a", "first alert"));
        // The first persist stores one data item and one alert; the same object then gains a
        // second item, a second alert and merged recovery point 7, and merge must keep both old
        // and new values.
        EntityManagerFacade.persist(ctx);

        ctx.addContextData("second", "two");
        ctx.addAlert(new TaskAlert(TaskAlert.Severity.ERROR, "b", "second alert"));
        ctx.getMergedRecoveryPoints().add(new MergedRecoveryPoint(7L));
        EntityManagerFacade.merge(ctx);

        // Querying the base type by id returns the subclass instance, which is why the cast holds.
        PolicyTaskExecutionContext stored = (PolicyTaskExecutionContext) EntityManagerFacade
                .getSingleResultForQueryParameter(TaskExecutionContext.class,
                        new QueryParameter("id", "id", ctx.getId(), QueryComparisonOperator.EQUAL));
        assertEquals(1, stored.getContextData("first"));
        assertEquals("two", stored.getContextData("second"));
        assertEquals(2, stored.getAlerts().size());
        assertNotNull(stored.containsAlertWithKey("a"));
        assertEquals("second alert", stored.containsAlertWithKey("b").getMessage());
        assertEquals(Long.valueOf(7), stored.getMergedRecoveryPoints().get(0).getRecoveryPointId());
    }

    @Test
    public void inQueryReturnsOnlyMatchingRows() throws Exception {
        // Three contexts with distinct task classes are stored; the IN query over Thread and
        // Number must match two of them and not Runnable.
        EntityManagerFacade.mergeAll(Arrays.asList(new TaskExecutionContext(Thread.class),
                new TaskExecutionContext(Number.class), new TaskExecutionContext(Runnable.class)));

        List<TaskExecutionContext> found = EntityManagerFacade.findByQueryParameter(TaskExecutionContext.class,
                new QueryParameter("taskClass", "taskClass", Arrays.asList(Thread.class, Number.class),
                        QueryComparisonOperator.IN));
        Set<Class<?>> classes = new HashSet<Class<?>>();
        for (TaskExecutionContext ctx : found) {
            classes.add(ctx.getTaskClass());
        }
        assertEquals(2, found.size());
        // Checking the set of classes as well as the size rules out two rows for the same class.
        assertEquals(new HashSet<Class<?>>(Arrays.asList(Thread.class, Number.class)), classes);
    }

    @Test
    public void shutdownReleasesDatabase() throws Exception {
        // The test expects Derby to keep db.lck in the serverdb folder while the database is open.
        File lock = new File(DATA, "serverdb/db.lck");
        assertTrue(lock.exists());
        // Calls the class-level shutdown directly; boot then reopens the database, so tests that
        // run after this one still find it open.
        shutdown();
        assertFalse(HibernateWrapper.getInstance().isStarted());
        assertFalse(lock.exists());
        boot();
        assertTrue(lock.exists());
    }

    private static void boot() throws Exception {
        DerbyWrapper.getInstance().start();
        HibernateWrapper.getInstance().start();
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Children are removed first because File.delete cannot remove a non-empty folder; a
        // failed delete is ignored.
        file.delete();
    }
}
