package com.dorvodor.reactor.services.processObject;

import static com.dorvodor.reactor.ReactorTestSupport.send;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dorvodor.reactor.LabelPath;
import com.dorvodor.reactor.ReactorEvent;
import com.dorvodor.reactor.ReactorObjectId;
import com.dorvodor.reactor.ReactorTestSupport;
import com.dorvodor.reactor.processMediation.*;
import com.dorvodor.reactor.processMediation.Process;
import com.dorvodor.reactor.requests.CreateResponse;
import com.dorvodor.reactor.services.ServiceResponseObj;

/** Definitions stored through process_object_create (IdTransformer, CreateValidator) and found by label path (PersistenceMapper). */
public class ProcessObjectStoreTest {

    @BeforeAll
    static void bind() throws Exception {
        ReactorTestSupport.dataSource();
    }

    /** A definition: root {label} (ACE, attribute, timer, status Open, operand Total, policy Notify, a precondition and a change condition) with subprocess Approve (status Approved, operand Amount). */
    public static Set definition(String label) throws Exception {
        Process r = process("r", label, null), s = process("s", "Approve", r);
        r.getACL().add(new ACE(3, "admin", "owner"));
        r.putAttribute("kind", "order");
        TimerSpec timer = new TimerSpec();
        timer.setScheduleExpression("+1h");
        timer.setEvent(new ReactorEvent("Remind", "test", new HashMap(), null));
        r.getTimers().add(timer);
        Set and = new HashSet(Arrays.asList(new ProcessHasStatusCondition("s", "st"),
                new ProcessConditionInversion(new ProcessStateEqualsCondition("s", 2))));
        ProcessChangeCondition change = new ProcessChangeCondition();
        change.setCondition(new ProcessConditionConjunction(and));
        change.setResultingChange(new ProcessStatusAddition(new ReactorObjectId("o1")));
        r.addChangeCondition(change);
        ProcessPrecondition pre = new ProcessPrecondition();
        pre.setPrecondition(new ProcessStateEqualsCondition("s", 1));
        r.addPrecondition(pre);
        Operand total = (Operand) part(new Operand(), "op1", "Total", r), amount = (Operand) part(new Operand(), "op2", "Amount", s);
        amount.setIndexValue("42");
        return new HashSet(Arrays.asList(r, s, total, amount, part(new Status(), "o1", "Open", r),
                part(new Status(), "st", "Approved", s), part(new Policy(), "po1", "Notify", r)));
    }

    private static Process process(String id, String label, Process parent) {
        Process p = new Process();
        p.setId(id);
        p.setLabel(label);
        p.setIsDefinition(true);
        p.setRootProcess(new ReactorObjectId(parent == null ? id : "r"));
        if (parent != null) {
            p.setParent(new ReactorObjectId(parent.getId()));
            parent.addSubprocess(new ReactorObjectId(id));
        }
        return p;
    }

    private static ProcessAssociatedObject part(ProcessAssociatedObject pao, String id, String label, Process p) {
        pao.setId(id);
        pao.setLabel(label);
        pao.setProcess(new ReactorObjectId(p.getId()));
        ReactorObjectId roid = new ReactorObjectId(id);
        if (pao instanceof Status) p.addStatus(roid);
        else if (pao instanceof Operand) p.addOperand(roid);
        else p.addPolicy(roid);
        return pao;
    }

    /** Sends process_object_create as ProcessCommandService does; returns the code and created objects. */
    static ServiceResponseObj create(Set objects) {
        return send("ProcessObjectService", "process_object_create", "tester", "sender", "ProcessCommandService", "objects", objects);
    }

    /** Stores a definition; returns the created objects by label. */
    public static Map store(String label) throws Exception {
        ServiceResponseObj r = create(definition(label));
        assertEquals(200, r.getCodeNumber(), r.toString());
        Map byLabel = new HashMap();
        for (Iterator i = ((Set) r.getReturnValue(CreateResponse.CREATED_OBJECTS, Set.class)).iterator(); i.hasNext(); ) {
            ProcessMediationObject pmo = (ProcessMediationObject) i.next();
            byLabel.put(pmo.getLabel(), pmo);
        }
        return byLabel;
    }

    private static Set ids(String path) throws Exception {
        ServiceResponseObj r = send("ProcessObjectService", "process_object_label_path_to_id_set", "tester", "labelPath", new LabelPath(path));
        assertEquals(200, r.getCodeNumber(), r.toString());
        return (Set) r.getReturnValue("resultSet", Set.class);
    }

    private static ReactorObjectId roid(Map byLabel, String label) {
        return new ReactorObjectId(((ProcessMediationObject) byLabel.get(label)).getId());
    }

    private static Set roids(Map byLabel, String label) {
        return Collections.singleton(roid(byLabel, label));
    }

    @Test
    void createGivesNewIdsAndRemapsEveryReference() throws Exception {
        String label = "Order" + System.nanoTime();
        Map o = store(label);
        assertEquals(7, o.size());
        Set old = new HashSet(Arrays.asList("r", "s", "op1", "op2", "o1", "st", "po1"));
        for (Iterator i = o.values().iterator(); i.hasNext(); )
            assertFalse(old.contains(((ProcessMediationObject) i.next()).getId()));
        Process r = (Process) o.get(label), s = (Process) o.get("Approve");
        ReactorObjectId rId = roid(o, label), sId = roid(o, "Approve");
        assertEquals(rId, s.getParent());
        assertEquals(rId, s.getRootProcess());
        assertEquals(Collections.singleton(sId), r.getSubprocesses());
        assertEquals(Collections.singleton(roid(o, "Open")), r.getStatuses());
        assertEquals(Collections.singleton(roid(o, "Total")), r.getOperands());
        assertEquals(sId, ((Status) o.get("Approved")).getProcess());
        assertEquals("42", ((Operand) o.get("Amount")).getIndexValue());
        assertEquals(1, r.getTimers().size());

        ProcessChangeCondition change = (ProcessChangeCondition) r.getChangeConditions().iterator().next();
        assertEquals(roid(o, "Open"), ((ProcessStatusAddition) change.getResultingChange()).getNewStatusId());
        for (Iterator i = ((ProcessConditionConjunction) change.getCondition()).getConditions().iterator(); i.hasNext(); ) {
            Object c = i.next();
            if (c instanceof ProcessHasStatusCondition) {
                assertEquals(sId, ((ProcessHasStatusCondition) c).getProcessId());
                assertEquals(roid(o, "Approved"), ((ProcessHasStatusCondition) c).getStatusId());
            } else {
                assertEquals(sId, ((ProcessStateEqualsCondition) ((ProcessConditionInversion) c).getProcessCondition()).getProcessId());
            }
        }
        ProcessPrecondition pre = (ProcessPrecondition) r.getPreconditions().iterator().next();
        assertEquals(sId, ((ProcessStateEqualsCondition) pre.getCondition()).getProcessId());
    }

    @Test
    void createValidatorAcceptsAStoredProcessAndRefusesAnUnknownOne() throws Exception {
        String label = "Order" + System.nanoTime();
        Process r = (Process) store(label).get(label);
        Status extra = new Status();
        extra.setId("x");
        extra.setLabel("Extra");
        extra.setProcess(new ReactorObjectId(r.getId()));
        assertEquals(200, create(new HashSet(Collections.singleton(extra))).getCodeNumber());
        assertEquals(Collections.singleton(new ReactorObjectId(extra.getId())), ids("(status)" + label + "/Extra"));

        extra.setProcess(new ReactorObjectId("nowhere" + System.nanoTime()));
        ServiceResponseObj refused = create(new HashSet(Collections.singleton(extra)));
        assertEquals(500, refused.getCodeNumber());
        assertTrue(refused.getDebugInfo().startsWith("Unable to validate"), refused.toString());
    }

    @Test
    void labelPathsResolveStoredObjects() throws Exception {
        String label = "Order" + System.nanoTime();
        Map o = store(label);
        ReactorObjectId r = roid(o, label), s = roid(o, "Approve");
        assertEquals(roids(o, label), ids(label));
        assertEquals(roids(o, "Approved"), ids("(status)" + label + "/Approve/Approved"));
        assertEquals(roids(o, "Amount"), ids(label + "/Approve/Amount"));
        assertEquals(roids(o, "Approved"), ids("(status){" + roid(o, "Amount") + "}./Approved"));
        assertEquals(roids(o, "Total"), ids("(operand){" + s + "}../Total"));
        assertEquals(roids(o, label), ids("(process){" + s + "}.."));
        assertEquals(Collections.EMPTY_SET, ids("{" + r + "}../" + label));
        assertEquals(Collections.EMPTY_SET, ids(label + "/Unknown"));
        assertEquals(500, send("ProcessObjectService", "process_object_label_path_to_id_set", "tester",
                "labelPath", new LabelPath("{" + r + "}Approve/../Amount")).getCodeNumber());
    }
}
