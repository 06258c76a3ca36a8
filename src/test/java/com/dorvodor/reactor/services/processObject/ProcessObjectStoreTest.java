/*
 * Checks that process definitions stored through ProcessObjectService get fresh ids with every
 * cross-reference rewritten to them. It also checks that a new object pointing at a stored process
 * is accepted while one pointing at an unknown id is refused, and that label paths resolve to
 * stored ids. Each test builds its own definition through createDefinition under a root label
 * ending in System.nanoTime(), so lookups never match data from other tests or runs. bind must run
 * before any request reaches the service.
 */
package com.dorvodor.reactor.services.processObject;

import static com.dorvodor.reactor.ReactorTestSupport.send;
import static com.dorvodor.reactor.services.processObject.ProcessObjectServiceTest.createDefinition;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dorvodor.reactor.LabelPath;
import com.dorvodor.reactor.ReactorObjectId;
import com.dorvodor.reactor.ReactorTestSupport;
import com.dorvodor.reactor.processMediation.*;
import com.dorvodor.reactor.processMediation.Process;
import com.dorvodor.reactor.services.ServiceResponseObj;

/** Definitions stored through process_command_create (IdTransformer, CreateValidator) and found by label path (PersistenceMapper). */
class ProcessObjectStoreTest {

    @BeforeAll
    static void bind() throws Exception {
        // Runs once before all tests, since every send in this class reads or writes stored
        // objects.
        ReactorTestSupport.dataSource();
    }

    /** Sends process_object_create as ProcessCommandService does; returns the code and created objects. */
    static ServiceResponseObj create(Set objects) {
        return send("ProcessObjectService", "process_object_create", "tester", "sender", "ProcessCommandService", "objects", objects);
    }

    private static Set ids(String path) throws Exception {
        ServiceResponseObj r = send("ProcessObjectService", "process_object_label_path_to_id_set", "tester", "labelPath", new LabelPath(path));
        assertEquals(200, r.getCodeNumber(), r.toString());
        // A failed lookup fails the calling test here, with the whole response as the message, so
        // callers only ever see a 200 result set.
        return (Set) r.getReturnValue("resultSet", Set.class);
    }

    private static ReactorObjectId roid(Map byLabel, String label) {
        // byLabel is the label-to-object map from createDefinition, and the stored id string is
        // wrapped so it compares equal to the ids the service returns.
        return new ReactorObjectId(((ProcessMediationObject) byLabel.get(label)).getId());
    }

    private static Set roids(Map byLabel, String label) {
        return Collections.singleton(roid(byLabel, label));
    }

    @Test
    void createGivesNewIdsAndRemapsEveryReference() throws Exception {
        String label = "Order" + System.nanoTime();
        Map o = createDefinition(label);
        assertEquals(8, o.size());
        // None of the eight objects may keep any of these ids, so create must have replaced every
        // one.
        Set old = new HashSet(Arrays.asList("p", "s", "o", "d", "a", "v", "t", "pol"));
        for (Iterator i = o.values().iterator(); i.hasNext(); )
            assertFalse(old.contains(((ProcessMediationObject) i.next()).getId()));
        Process r = (Process) o.get(label), s = (Process) o.get("Approve");
        ReactorObjectId rId = roid(o, label), sId = roid(o, "Approve");
        assertEquals(rId, s.getParent());
        assertEquals(rId, s.getRootProcess());
        assertEquals(Collections.singleton(sId), r.getSubprocesses());
        assertEquals(new HashSet(Arrays.asList(roid(o, "Open"), roid(o, "Done"))), r.getStatuses());
        assertEquals(new HashSet(Arrays.asList(roid(o, "Amount"), roid(o, "Process Title"))), r.getOperands());
        assertEquals(Collections.singleton(roid(o, "OnAmount")), r.getPolicies());
        assertEquals(sId, ((Status) o.get("Approved")).getProcess());
        assertEquals("10", ((Operand) o.get("Amount")).getIndexValue());
        // The first timer's event scope must name the new root id too, not only direct fields such
        // as parent and statuses.
        assertEquals(rId, ((TimerSpec) r.getTimers().get(0)).getEvent().getScopeNodeId());

        // Nested ids are checked as well: the status the change adds, and the process and status
        // in its condition, must all be new ids.
        ProcessChangeCondition change = (ProcessChangeCondition) r.getChangeConditions().iterator().next();
        assertEquals(roid(o, "Done"), ((ProcessStatusAddition) change.getResultingChange()).getNewStatusId());
        assertEquals(sId, ((ProcessHasStatusCondition) change.getCondition()).getProcessId());
        assertEquals(roid(o, "Approved"), ((ProcessHasStatusCondition) change.getCondition()).getStatusId());
        ProcessPrecondition pre = (ProcessPrecondition) s.getPreconditions().iterator().next();
        // The precondition is an inversion wrapping a conjunction, and each part must reference
        // the new root id, whichever of the two condition types it is.
        for (Iterator i = ((ProcessConditionConjunction) ((ProcessConditionInversion) pre.getCondition()).getProcessCondition())
                .getConditions().iterator(); i.hasNext(); ) {
            Object c = i.next();
            if (c instanceof ProcessHasStatusCondition) {
                assertEquals(rId, ((ProcessHasStatusCondition) c).getProcessId());
                assertEquals(roid(o, "Open"), ((ProcessHasStatusCondition) c).getStatusId());
            } else {
                assertEquals(rId, ((ProcessStateEqualsCondition) c).getProcessId());
            }
        }
    }

    @Test
    void createValidatorAcceptsAStoredProcessAndRefusesAnUnknownOne() throws Exception {
        String label = "Order" + System.nanoTime();
        Process r = (Process) createDefinition(label).get(label);
        Status extra = new Status();
        extra.setId("x");
        extra.setLabel("Extra");
        // Pointing at the stored root is what lets the validator accept the new status, which the
        // lookup below then finds under the root label.
        extra.setProcess(new ReactorObjectId(r.getId()));
        assertEquals(200, create(new HashSet(Collections.singleton(extra))).getCodeNumber());
        assertEquals(Collections.singleton(new ReactorObjectId(extra.getId())), ids("(status)" + label + "/Extra"));

        // With the same status aimed at an id that was never stored, create returns 500 with a
        // debug message starting "Unable to validate".
        extra.setProcess(new ReactorObjectId("nowhere" + System.nanoTime()));
        ServiceResponseObj refused = create(new HashSet(Collections.singleton(extra)));
        assertEquals(500, refused.getCodeNumber());
        assertTrue(refused.getDebugInfo().startsWith("Unable to validate"), refused.toString());
    }

    @Test
    void labelPathsResolveStoredObjects() throws Exception {
        String label = "Order" + System.nanoTime();
        Map o = createDefinition(label);
        ReactorObjectId r = roid(o, label), s = roid(o, "Approve");
        assertEquals(roids(o, label), ids(label));
        assertEquals(roids(o, "Approved"), ids("(status)" + label + "/Approve/Approved"));
        assertEquals(roids(o, "Amount"), ids(label + "/Amount"));
        // A braced id starts the path at that object; from the operand Amount, ./Open reaches the
        // root's status Open.
        assertEquals(roids(o, "Open"), ids("(status){" + roid(o, "Amount") + "}./Open"));
        assertEquals(roids(o, "Amount"), ids("(operand){" + s + "}../Amount"));
        assertEquals(roids(o, label), ids("(process){" + s + "}.."));
        // A path that climbs above the root, like an unknown name on the next line, returns an
        // empty set rather than an error.
        assertEquals(Collections.EMPTY_SET, ids("{" + r + "}../" + label));
        assertEquals(Collections.EMPTY_SET, ids(label + "/Unknown"));
        // Placing .. after a named step gives a 500 error, not an empty set.
        assertEquals(500, send("ProcessObjectService", "process_object_label_path_to_id_set", "tester",
                "labelPath", new LabelPath("{" + r + "}Approve/../Amount")).getCodeNumber());
    }
}
