/*
 * Drives ProcessCommandService and ProcessObjectService end to end through
 * ReactorTestSupport.send. Each test creates its own uniquely labelled definition with
 * ProcessObjectServiceTest.createDefinition. One test reads the definition back by id and by label
 * path and then instantiates it. The other deletes a subprocess, an instance and a definition, and
 * shows that purge is refused while an instance remains and succeeds once it is gone.
 */
package com.dorvodor.reactor.services.processCommand;

import static com.dorvodor.reactor.ReactorTestSupport.send;
import static com.dorvodor.reactor.services.processObject.ProcessObjectServiceTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dorvodor.reactor.*;
import com.dorvodor.reactor.processMediation.*;
import com.dorvodor.reactor.processMediation.Process;
import com.dorvodor.reactor.services.ServiceResponseObj;

/** Creating, getting, instantiating, deleting and purging process definitions. */
class ProcessCommandServiceTest {

    @BeforeAll
    static void start() throws Exception {
        ReactorTestSupport.dataSource();
    }

    /**
     * Prepends "type", Process.class to the caller's key/value pairs, fails on any code other than
     * 200, and returns the fetched Process.
     */
    private static Process get(Object... params) {
        List<Object> all = new ArrayList<>(Arrays.asList("type", Process.class));
        all.addAll(Arrays.asList(params));
        ServiceResponseObj r = send(POS, "process_object_get", "tester", all.toArray());
        assertEquals(200, r.getCodeNumber(), r.toString());
        return (Process) r.getReturnValue("object", Process.class);
    }

    /**
     * Wraps the assigned id of the object created under label; an absent label throws
     * NullPointerException.
     */
    private static ReactorObjectId roid(Map<String, ProcessMediationObject> objects, String label) {
        return new ReactorObjectId(objects.get(label).getId());
    }

    @Test
    void createGetAndInstantiateADefinitionTree() throws Exception {
        String label = "Create-" + System.nanoTime();
        Map<String, ProcessMediationObject> def = createDefinition(label);
        String id = def.get(label).getId();
        assertTrue(get("id", id).isDefinition());

        // The label path reaches the Approve subprocess, whose only status must be the created
        // Approved.
        Process approve = get("labelPath", new LabelPath("(process)" + label + "/Approve"), "populationSpec", 0x84);
        assertEquals(roid(def, "Approve").getId(), approve.getId());
        assertEquals(Collections.singleton(roid(def, "Approved")), approve.getStatuses());
        ProcessPrecondition pre = (ProcessPrecondition) approve.getPreconditions().iterator().next();
        // The precondition leaves were created naming the temporary id "p" and must now name the
        // definition's assigned id.
        for (Object c : ((ProcessConditionConjunction) ((ProcessConditionInversion) pre.getCondition()).getProcessCondition()).getConditions())
            assertEquals(new ReactorObjectId(id), c instanceof ProcessHasStatusCondition ? ((ProcessHasStatusCondition) c).getProcessId()
                    : ((ProcessStateEqualsCondition) c).getProcessId());
        // With populationSpec 0, the returned process lists no operands, although the definition
        // has two.
        assertTrue(get("id", id, "populationSpec", 0).getOperands().isEmpty());

        ServiceResponseObj r = send(PCS, "process_command_instantiate", "tester", "labelPath", new LabelPath(label), "label", label + "-1");
        assertEquals(200, r.getCodeNumber(), r.toString());
        String instance = (String) r.getReturnValue("id", String.class);
        assertEquals(label + "-1", ((Process) r.getReturnValue("object", Process.class)).getLabel());
        // An instance cannot itself be instantiated: the request answers 404.
        assertEquals(404, send(PCS, "process_command_instantiate", "tester", "id", instance).getCodeNumber());
    }

    @Test
    void deleteInstancesAndDefinitionsThenPurge() throws Exception {
        String label = "Purge-" + System.nanoTime();
        String id = createDefinition(label).get(label).getId();
        String first = (String) send(PCS, "process_command_instantiate", "tester", "id", id).getReturnValue("id", String.class);
        String second = (String) send(PCS, "process_command_instantiate", "tester", "id", id).getReturnValue("id", String.class);
        Map<String, ProcessMediationObject> tree = tree(first);
        // Deleting the Approve subprocess also removes the root's change condition that watched
        // it.
        assertEquals(200, send(PCS, "process_command_delete", "tester", "id", tree.get("Approve").getId()).getCodeNumber());
        Process rest = get("id", first);
        assertTrue(rest.getSubprocesses().isEmpty() && rest.getChangeConditions().isEmpty());
        assertEquals(200, send(PCS, "process_command_delete", "tester", "id", first).getCodeNumber());
        // After the instance is deleted, its Amount operand is gone too and a get answers 420.
        assertEquals(420, send(POS, "process_object_get", "tester", "type", Object.class, "id", tree.get("Amount").getId()).getCodeNumber());

        // Deleting by a status label path answers 500.
        assertEquals(500, send(PCS, "process_command_delete", "tester", "labelPath", new LabelPath("(status){" + id + "}./Open")).getCodeNumber());
        // With deleteDefinitionsOnly, the definition drops out of definitions-only label lookups,
        // yet a get by id still returns it.
        assertEquals(200, send(PCS, "process_command_delete", "tester", "labelPath", new LabelPath(label), "deleteDefinitionsOnly", true).getCodeNumber());
        assertTrue(((Set) send(POS, "process_object_label_path_to_id_set", "tester", "labelPath", new LabelPath(label), "definitionsOnly", true)
                .getReturnValue("resultSet", Set.class)).isEmpty());
        assertEquals(id, get("id", id).getId());
        // Purge is refused with this message while the second instance still exists; once that
        // instance is deleted, purge succeeds and a later get answers 420.
        ServiceResponseObj refused = send(PCS, "process_command_purge", "tester", "id", id);
        assertEquals("Cannot delete a process definition with instances...", refused.getDebugInfo());
        assertEquals(200, send(PCS, "process_command_delete", "tester", "id", second).getCodeNumber());
        assertEquals(200, send(PCS, "process_command_purge", "tester", "id", id).getCodeNumber());
        assertEquals(420, send(POS, "process_object_get", "tester", "type", Process.class, "id", id).getCodeNumber());
    }
}
