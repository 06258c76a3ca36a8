/*
 * Tests process instantiation against a live Hibernate session. One static session is opened
 * before all tests, from the JNDI name in ProcessObjectService.properties, and closed after them;
 * every load goes through it. The first test builds a definition with
 * ProcessObjectServiceTest.createDefinition and instantiates it through ProcessCommandService. It
 * then checks that the copied parts point into the instance tree and that no part key matches one
 * of the definition's. The second test instantiates a three-level chain from its root and from its
 * middle, and clones a loaded root directly with ProcessBuilder, checking the root pointers of the
 * copies.
 */
package com.dorvodor.reactor.services.processCommand;

import static com.dorvodor.reactor.ReactorTestSupport.send;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.Session;

import com.dorvodor.reactor.FindHibernate;
import com.dorvodor.reactor.LabelPath;
import com.dorvodor.reactor.ReactorObjectId;
import com.dorvodor.reactor.ReactorProperties;
import com.dorvodor.reactor.ReactorTestSupport;
import com.dorvodor.reactor.processMediation.Process;
import com.dorvodor.reactor.processMediation.ProcessMediationObject;
import com.dorvodor.reactor.processMediation.TimerSpec;
import com.dorvodor.reactor.processMediation.hibernate.*;
import com.dorvodor.reactor.services.ServiceResponseObj;
import com.dorvodor.reactor.services.processObject.ProcessObjectServiceTest;

/** process_command_instantiate builds an instance of a stored definition with ProcessBuilder and saves it. */
class ProcessBuilderTest {

    private static Session session;

    @BeforeAll
    static void open() throws Exception {
        ReactorTestSupport.dataSource();
        // The session factory is looked up by the name stored under
        // hibernate.session-factory.jndi-name, so the tests read the same tables the services
        // write.
        session = FindHibernate.getSessionFactory(ReactorProperties.getProperties("ProcessObjectService.properties")
                .getProperty("hibernate.session-factory.jndi-name")).openSession();
    }

    @AfterAll
    static void close() throws Exception {
        session.close();
    }

    private static HibProcess load(String id) throws Exception {
        // The id is bound as a Hibernate string parameter; when no row matches, get(0) on the
        // empty list throws, so an unknown id fails the test at this call.
        return (HibProcess) session.find("from HibProcess as p where p.reactorObjectId = ?", id, Hibernate.STRING).get(0);
    }

    private static Object only(Set objects) {
        // Asserts exactly one element before reading it, so an empty or larger set fails here
        // instead of silently returning an arbitrary member.
        assertEquals(1, objects.size());
        return objects.iterator().next();
    }

    /** Adds the keys (kind and realId) of a tree's processes, parts, ACEs, timers, events and conditional changes. */
    private static Set realIds(HibProcess p, Set ids) {
        // Each key is a kind prefix plus a realId, so equal realIds from different tables stay
        // distinct: a process and a timer both with realId 5 give P5 and T5.
        ids.add("P" + p.getRealId());
        // The statuses go into a new HashSet, so the addAll calls below do not add to the
        // process's own status set.
        Set parts = new HashSet(p.getStatuses());
        parts.addAll(p.getOperands());
        parts.addAll(p.getPolicies());
        parts.addAll(p.getACL());
        for (Iterator i = parts.iterator(); i.hasNext(); ) {
            Object o = i.next();
            // ACEs take their realId from HibACE and every other part from HibMediationObject; the
            // class-name prefix keeps a status and an operand with the same realId apart.
            ids.add(o.getClass().getName() + (o instanceof HibACE ? ((HibACE) o).getRealId() : ((HibMediationObject) o).getRealId()));
        }
        for (Iterator i = p.getTimerSpecs().iterator(); i.hasNext(); ) {
            HibTimerSpec t = (HibTimerSpec) i.next();
            ids.add("T" + t.getRealId());
            // The event is dereferenced without a null check, so a timer without an event would
            // throw here; the tree this is used on has a timer with an event.
            ids.add("E" + t.getEvent().getRealId());
        }
        changeIds(p.getConditionalChanges(), ids);
        // Recursing into the subprocesses collects the whole tree into the one set passed in,
        // which is also what is returned.
        for (Iterator i = p.getSubprocesses().iterator(); i.hasNext(); ) realIds((HibProcess) i.next(), ids);
        return ids;
    }

    private static void changeIds(Set changes, Set ids) {
        // Depth-first through the subconditions, so the inversion, its conjunction and the
        // conjunction's leaves each add a key.
        for (Iterator i = changes.iterator(); i.hasNext(); ) {
            HibConditionalChange c = (HibConditionalChange) i.next();
            ids.add("C" + c.getRealId());
            changeIds(c.getSubconditions(), ids);
        }
    }

    private static Object labelled(Set objects, String label) {
        // Linear search returning the first object with a matching label, or null if none matches.
        for (Iterator i = objects.iterator(); i.hasNext(); ) {
            HibMediationObject o = (HibMediationObject) i.next();
            if (label.equals(o.getLabel())) return o;
        }
        return null;
    }

    /** The conjunction inside the inverted precondition of p. */
    private static HibConditionalChange conjunction(HibProcess p) {
        // The outer only asserts that p has a single conditional change (the inversion), and the
        // inner one asserts that it wraps a single subcondition.
        return (HibConditionalChange) only(((HibConditionalChange) only(p.getConditionalChanges())).getSubconditions());
    }

    @Test
    void instantiateBuildsAndStoresAnIndependentTree() throws Exception {
        // The nanoTime suffix keeps labels unique across runs against the same database, so
        // label-path lookups find only this run's definition.
        String label = "Order" + System.nanoTime();
        Map o = ProcessObjectServiceTest.createDefinition(label);
        // an unlabelled instance keeps the definition's label, yet the path below still names only the definition
        assertEquals(200, send("ProcessCommandService", "process_command_instantiate", "tester", "labelPath", new LabelPath(label)).getCodeNumber());
        ServiceResponseObj r = send("ProcessCommandService", "process_command_instantiate", "tester",
                "labelPath", new LabelPath(label), "label", label + " #1");
        assertEquals(200, r.getCodeNumber(), r.toString());
        HibProcess def = load(((ProcessMediationObject) o.get(label)).getId());
        // The instance is loaded by the id that the second instantiate request returned.
        HibProcess inst = load((String) r.getReturnValue("id", String.class));

        assertFalse(inst.isDefinition());
        assertEquals(label + " #1", inst.getLabel());
        assertSame(def, inst.getProcessDefinition());
        assertSame(inst, inst.getRootProcess());
        // Both trees must have exactly one subprocess; the instance's subprocess id must extend
        // the instance's id with a colon.
        HibProcess sub = (HibProcess) only(inst.getSubprocesses()), defSub = (HibProcess) only(def.getSubprocesses());
        assertTrue(sub.getReactorObjectId().startsWith(inst.getReactorObjectId() + ":"));
        assertSame(defSub, sub.getProcessDefinition());
        assertSame(inst, sub.getRootProcess());
        assertSame(inst, sub.getParent());
        HibStatus open = (HibStatus) labelled(inst.getStatuses(), "Open"), done = (HibStatus) labelled(inst.getStatuses(), "Done");
        HibStatus approved = (HibStatus) only(sub.getStatuses());
        assertEquals("Approved", approved.getLabel());
        assertSame(sub, approved.getProcess());
        assertEquals("10", ((HibOperand) labelled(inst.getOperands(), "Amount")).getIndexValue());
        assertEquals("OnAmount", ((HibPolicy) only(inst.getPolicies())).getLabel());
        assertEquals(2, inst.getACL().size());
        assertEquals("Reminder", ((HibTimerSpec) inst.getTimerSpecs().iterator().next()).getEvent().getName());
        assertEquals("order", inst.getAttributes().get("kind"));

        // The change condition is rebound to the instance's own objects: it adds the instance's
        // Done and watches the copied subprocess and its Approved.
        HibConditionalChange change = (HibConditionalChange) only(inst.getConditionalChanges());
        assertSame(done, change.getChangeStatus());
        assertSame(sub, change.getConditionTargetProcess());
        assertSame(approved, change.getConditionTargetStatus());
        // In the definition, the precondition leaves name the root definition; in the copy, each
        // leaf must name the instance root. Only the has-status leaf also carries a target status.
        for (Iterator j = conjunction(sub).getSubconditions().iterator(); j.hasNext(); ) {
            HibConditionalChange sc = (HibConditionalChange) j.next();
            assertSame(inst, sc.getConditionTargetProcess());
            if (sc.getConditionType() == HibConditionalChange.CONDITION_HAS_STATUS) assertSame(open, sc.getConditionTargetStatus());
        }

        // The count of 17 comes from 2 processes, 7 root parts (2 statuses, 2 operands, 1 policy,
        // 2 ACEs), a timer and its event, the root change condition, Approved, and 4 precondition
        // nodes (inversion, conjunction, two leaves).
        Set defIds = realIds(def, new HashSet()), instIds = realIds(inst, new HashSet());
        assertEquals(defIds.size(), instIds.size());
        assertEquals(17, defIds.size());
        // Equal sizes plus an empty intersection mean that every part was copied to a new row,
        // with none shared with the definition.
        instIds.retainAll(defIds);
        assertTrue(instIds.isEmpty());
        // The definition's own precondition still names the definition, so instantiating did not
        // rewrite it.
        for (Iterator j = conjunction(defSub).getSubconditions().iterator(); j.hasNext(); )
            assertSame(def, ((HibConditionalChange) j.next()).getConditionTargetProcess());
    }

    @Test
    void clonesOfRootAndNestedProcessesKeepTheTreesRoot() throws Exception {
        String label = "Nest" + System.nanoTime();
        // A chain n0 to n1 to n2 with temporary ids; the created objects come back with assigned
        // ids, which are recovered below by label.
        Process[] tree = {new Process(), new Process(), new Process()};
        for (int i = 0; i < 3; i++) {
            tree[i].setId("n" + i); tree[i].setLabel(label + i); tree[i].setIsDefinition(true);
            if (i > 0) {
                // The link is set in both directions: the child names its parent and the parent
                // lists the child.
                tree[i].setParent(new ReactorObjectId("n" + (i - 1)));
                tree[i - 1].addSubprocess(new ReactorObjectId("n" + i));
            }
        }
        tree[0].getTimers().add(new TimerSpec()); // a timer without an event
        ServiceResponseObj r = send("ProcessCommandService", "process_command_create", "tester", "objects", new HashSet(Arrays.asList(tree)));
        Map ids = new HashMap();
        for (Iterator i = ((Set) r.getReturnValue("createdObjects", Set.class)).iterator(); i.hasNext(); ) {
            ProcessMediationObject o = (ProcessMediationObject) i.next();
            ids.put(o.getLabel(), o.getId());
        }
        // Instantiating from the chain's root; the copied timer must keep its null event.
        r = send("ProcessCommandService", "process_command_instantiate", "tester", "id", ids.get(label + "0"));
        assertEquals(200, r.getCodeNumber(), r.toString());
        HibProcess root = load((String) r.getReturnValue("id", String.class));
        assertNull(((HibTimerSpec) only(root.getTimerSpecs())).getEvent());
        // Clones the loaded instance in memory with a null argument; the copy and its first
        // subprocess must both report the copy as their root.
        HibProcess copy = new ProcessBuilder(root).buildProcess(null);
        assertSame(copy, copy.getRootProcess());
        assertSame(copy, ((HibProcess) only(copy.getSubprocesses())).getRootProcess());

        // Instantiating from the middle process: its subprocess must report the same root as the
        // new instance does.
        r = send("ProcessCommandService", "process_command_instantiate", "tester", "id", ids.get(label + "1"));
        assertEquals(200, r.getCodeNumber(), r.toString());
        HibProcess mid = load((String) r.getReturnValue("id", String.class));
        assertSame(mid.getRootProcess(), ((HibProcess) only(mid.getSubprocesses())).getRootProcess());
    }
}
