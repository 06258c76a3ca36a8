/*
 * Shared fixtures and tests for ProcessObjectService. The static helpers createDefinition, tree,
 * ids and query are also used by the ProcessCommandService tests. process, status and operand link
 * each new object into its owner under temporary ids, which the create request replaces with
 * assigned ids. Before all tests, start builds one definition and inserts principal rows so that,
 * with expandUser, the user admin matches the admins ACE. It also creates an unlabelled instance
 * i1 moved to state 2 and a labelled instance i2. The tests then set values, query, resolve label
 * paths and check error codes against this shared data.
 */
package com.dorvodor.reactor.services.processObject;

import static com.dorvodor.reactor.ReactorTestSupport.send;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.Statement;
import java.util.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dorvodor.reactor.*;
import com.dorvodor.reactor.processMediation.*;
import com.dorvodor.reactor.processMediation.Process;
import com.dorvodor.reactor.requests.WorklistQueryResponse;
import com.dorvodor.reactor.services.ServiceResponseObj;

/** The ProcessObjectService requests on a definition tree and two instances of it. */
public class ProcessObjectServiceTest {
    /**
     * Service names passed as the first argument of send.
     */
    public static final String POS = "ProcessObjectService", PCS = "ProcessCommandService";

    /**
     * Creates through process_command_create the definition {label}: ACL alice/owner and admins/approver,
     * attribute kind=order, statuses Open and Done, operands Amount (10) and Process Title, a synchronous
     * JavaScript policy on any ProcessObjectService event that sets the system property {label}.{event name},
     * a timer scoped to the process, the change condition "Approve has Approved: add Done" and subprocess
     * Approve with status Approved and the precondition "not ({label} has Open and {label}'s state is 1)".
     * @return the created objects by label
     */
    public static Map<String, ProcessMediationObject> createDefinition(String label) throws Exception {
        // The ids "p", "s", "o" and the rest are only references inside the single create request;
        // the returned objects carry assigned ids. Approve is made after p so that process can
        // list it among p's subprocesses.
        Process p = process("p", label, null), s = process("s", "Approve", p);
        // The status and operand helpers also add each id to its owning process, so they must run
        // before the request is sent.
        Set<Object> objects = new HashSet<>(Arrays.asList(p, s, status("o", "Open", p), status("d", "Done", p),
                status("a", "Approved", s), operand("v", "Amount", "10", p), operand("t", "Process Title", "Title of " + label, p)));
        Policy policy = new Policy();
        policy.setId("pol"); policy.setLabel("OnAmount"); policy.setProcess(new ReactorObjectId("p"));
        // async=false makes the policy run synchronously, and the tests read the system property
        // right after the triggering request returns.
        policy.setEventSource(POS); policy.setSourceCodeType(3); policy.setLanguage("javascript"); policy.putAttribute("async", "false");
        // The property key depends on the event name, so each event type sets its own key, for
        // example {label}.OperandUpdated or {label}.AclUpdated.
        policy.setSourceCode("java.lang.System.setProperty('" + label + ".' + bsf.lookupBean('event').getEventName(), 'fired')");
        // The policy is linked both ways: it names process "p" and the process lists "pol".
        p.addPolicy(new ReactorObjectId("pol"));
        objects.add(policy);
        p.getACL().add(new ACE(3, "alice", "owner"));
        p.getACL().add(new ACE(5, "admins", "approver"));
        p.putAttribute("kind", "order");
        TimerSpec timer = new TimerSpec();
        timer.setScheduleExpression("+1h");
        timer.setEvent(new ReactorEvent("Reminder", "test", new HashMap(), new ReactorObjectId("p")));
        p.getTimers().add(timer);
        ProcessChangeCondition change = new ProcessChangeCondition();
        // The condition names Approve and Approved by their temporary ids; after creation these
        // must resolve to the assigned ids.
        change.setCondition(new ProcessHasStatusCondition("s", "a"));
        change.setResultingChange(new ProcessStatusAddition(new ReactorObjectId("d")));
        p.addChangeCondition(change);
        ProcessPrecondition pre = new ProcessPrecondition();
        pre.setPrecondition(new ProcessConditionInversion(new ProcessConditionConjunction(new HashSet(Arrays.asList(
                new ProcessHasStatusCondition("p", "o"), new ProcessStateEqualsCondition("p", 1))))));
        s.addPrecondition(pre);
        // All objects go in one request so that the temporary ids can refer to each other; a
        // non-200 answer fails with the response text.
        ServiceResponseObj r = send(PCS, "process_command_create", "tester", "objects", objects);
        assertEquals(200, r.getCodeNumber(), r.toString());
        Map<String, ProcessMediationObject> byLabel = new HashMap<>();
        // Keyed by label; the labels in this tree are distinct, so no entry is overwritten.
        for (Object o : (Set) r.getReturnValue("createdObjects", Set.class))
            byLabel.put(((ProcessMediationObject) o).getLabel(), (ProcessMediationObject) o);
        return byLabel;
    }

    private static Process process(String id, String label, Process parent) {
        Process p = new Process();
        p.setId(id); p.setLabel(label); p.setIsDefinition(true);
        // A root has no parent; a child records its parent and is added to the parent's
        // subprocesses, in both directions.
        if (parent != null) {
            p.setParent(new ReactorObjectId(parent.getId()));
            parent.addSubprocess(new ReactorObjectId(id));
        }
        return p;
    }

    private static Status status(String id, String label, Process p) {
        Status s = new Status();
        s.setId(id); s.setLabel(label); s.setProcess(new ReactorObjectId(p.getId()));
        // The status is also registered on its process, so sending the process together with the
        // status keeps both sides consistent.
        p.addStatus(new ReactorObjectId(id));
        return s;
    }

    private static Operand operand(String id, String label, String value, Process p) throws Exception {
        Operand o = new Operand();
        o.setId(id); o.setLabel(label); o.setIndexValue(value); o.setProcess(new ReactorObjectId(p.getId()));
        p.addOperand(new ReactorObjectId(id));
        return o;
    }

    /** @return the objects of the process tree of id, by label */
    public static Map<String, ProcessMediationObject> tree(String id) {
        Map<String, ProcessMediationObject> byLabel = new HashMap<>();
        // With depth -1, the query reaches the subprocess's statuses too, as the tests look up
        // Approved through this map. getSuperprocess false keeps parents of the given id out.
        for (Object o : (List) send(POS, "process_object_query", "tester", "type", "process_tree", "id", id, "depth", -1,
                "getSuperprocess", false, "getOperands", true, "getStatuses", true, "getPolicies", true).getReturnValue("resultSet", List.class))
            byLabel.put(((ProcessMediationObject) o).getLabel(), (ProcessMediationObject) o);
        return byLabel;
    }

    static List ids(ServiceResponseObj r, String key) {
        assertEquals(200, r.getCodeNumber(), r.toString());
        List ids = new ArrayList();
        // Normalises results to id strings: mediation objects give getId() and anything else, such
        // as a ReactorObjectId, gives toString(). The 200 check runs first.
        for (Object o : (Collection) r.getReturnValue(key, Collection.class))
            ids.add(o instanceof ProcessMediationObject ? ((ProcessMediationObject) o).getId() : o.toString());
        return ids;
    }

    static Object[] query(String type, Object... params) {
        // Prepends the "type" pair to the caller's key/value pairs, giving the argument array that
        // send expects.
        List<Object> all = new ArrayList<>(Arrays.asList("type", type));
        all.addAll(Arrays.asList(params));
        return all.toArray();
    }

    /**
     * Filled once by start and shared by every test; setAnOperandAStatusAndAnAcl modifies i2 in
     * place.
     */
    static String label, defId, i1, i2;
    static Map<String, ProcessMediationObject> def;

    /** The definition; instance i1 (unlabelled, so titled by its Process Title operand) started; i2 labelled, unstarted. */
    @BeforeAll
    static void start() throws Exception {
        ReactorTestSupport.dataSource();
        label = "Order-" + System.nanoTime();
        def = createDefinition(label);
        defId = def.get(label).getId();
        // The principal lookup rows are written directly with SQL; the expandUser queries depend
        // on them.
        try (Connection c = ReactorTestSupport.dataSource().getConnection(); Statement s = c.createStatement()) {
            s.execute("insert into HibPrincipalLookup (principalID, internalID) values ('admins', 'G'), ('admin', 'U')");
            s.execute("insert into HibCachedPrincipal (principalID, alternatePrincipalID) values ('U', 'G')");
        }
        // i1 has no label and so keeps the definition's; i2 gets its own label, which decides the
        // label-path results below.
        i1 = (String) send(PCS, "process_command_instantiate", "tester", "id", defId).getReturnValue("id", String.class);
        i2 = (String) send(PCS, "process_command_instantiate", "tester", "id", defId, "label", label + "-2").getReturnValue("id", String.class);
        // i1 is read, moved to state 2 and written back; the stateEquals and started queries tell
        // it apart from i2 by this.
        Process p = (Process) send(POS, "process_object_get", "tester", "type", Process.class, "id", i1).getReturnValue("object", Process.class);
        p.setState(2);
        assertEquals(200, send(POS, "process_object_set", "tester", "objects", new HashSet(Arrays.asList(p))).getCodeNumber());
    }

    @Test
    void setAnOperandAStatusAndAnAcl() throws Exception {
        Map<String, ProcessMediationObject> t = tree(i2);
        Operand amount = (Operand) t.get("Amount");
        // Setting the instance operand to 20 fires the copied policy and leaves the definition's
        // Amount at 10, so the instance holds its own operand row.
        amount.setIndexValue("20");
        ServiceResponseObj r = send(POS, "process_object_set", "tester", "objects", new HashSet(Arrays.asList(amount)));
        assertEquals(200, r.getCodeNumber(), r.toString());
        assertEquals("fired", System.getProperty(label + ".OperandUpdated"));
        assertEquals("20", ((Operand) tree(i2).get("Amount")).getIndexValue());
        assertEquals("10", ((Operand) tree(defId).get("Amount")).getIndexValue());

        // The temporary id "x" is replaced on save; the assigned id is read from the
        // modifiedObjects set.
        Status extra = new Status();
        extra.setId("x"); extra.setLabel("Extra"); extra.setProcess(new ReactorObjectId(i2));
        Process p = (Process) send(POS, "process_object_get", "tester", "type", Process.class, "id", i2).getReturnValue("object", Process.class);
        p.addStatus(new ReactorObjectId("x"));
        p.addCurrentStatus(new ReactorObjectId("x"));
        p.getTimers().add(new TimerSpec()); // a timer without an event
        r = send(POS, "process_object_set", "tester", "objects", new HashSet(Arrays.asList(p, extra)));
        assertEquals(200, r.getCodeNumber(), r.toString());
        String extraId = null;
        for (Object o : (Set) r.getReturnValue("modifiedObjects", Set.class))
            if (o instanceof Status) extraId = ((Status) o).getId();
        p = (Process) send(POS, "process_object_get", "tester", "type", Process.class, "id", i2).getReturnValue("object", Process.class);
        assertEquals(Collections.singleton(new ReactorObjectId(extraId)), p.getCurrentStatuses());
        assertTrue(p.getStatuses().contains(new ReactorObjectId(extraId)));
        // Two timers: the one copied from the definition plus the eventless one just added.
        assertEquals(2, p.getTimers().size());
        // An unknown current status makes the set fail, and the re-read shows that the stored
        // current statuses are unchanged.
        p.addCurrentStatus(new ReactorObjectId("no-such-status"));
        assertEquals("Exception during set", send(POS, "process_object_set", "tester", "objects", new HashSet(Arrays.asList(p))).getDebugInfo());
        p = (Process) send(POS, "process_object_get", "tester", "type", Process.class, "id", i2).getReturnValue("object", Process.class);
        assertEquals(Collections.singleton(new ReactorObjectId(extraId)), p.getCurrentStatuses());

        ACL acl = new ACL();
        acl.add(new ACE(3, "bob", "reviewer"));
        String approve = t.get("Approve").getId();
        // Setting the ACL on the instance's Approve replaces it; the stored ACL is compared with
        // the sent one by toString.
        assertEquals(200, send(POS, "process_object_set_acl", "tester", "type", Process.class, "id", new ReactorObjectId(approve), "acl", acl).getCodeNumber());
        assertEquals("fired", System.getProperty(label + ".AclUpdated"));
        assertEquals(acl.toString(), tree(i2).get("Approve").getACL().toString());
    }

    @Test
    void queriesFindProcessesByLabelAceStateAndOrder() throws Exception {
        // Only the definition and i1 carry the definition's label; the relabelled i2 is not
        // matched.
        assertEquals(new HashSet(Arrays.asList(defId, i1)), new HashSet(ids(send(POS, "process_object_query", "tester",
                query("general_query", "processLabelPath", new LabelPath(label))), "resultSet")));
        List byAce = ids(send(POS, "process_object_query", "tester", query("general_query", "ace", new ACE(3, "alice", "owner"))), "resultSet");
        assertTrue(byAce.containsAll(Arrays.asList(defId, i1, i2)), byAce.toString());
        ACE admin = new ACE(3, "admin", "approver");
        // Without expandUser, admin's ACE does not match i1; with it, the rows inserted in start
        // let admin match.
        assertFalse(ids(send(POS, "process_object_query", "tester", query("general_query", "ace", admin)), "resultSet").contains(i1));
        assertTrue(ids(send(POS, "process_object_query", "tester", query("general_query", "ace", admin, "expandUser", true)), "resultSet").contains(i1));
        List running = ids(send(POS, "process_object_query", "tester", query("general_query", "stateEquals", 2)), "resultSet");
        assertTrue(running.contains(i1) && !running.contains(i2));
        List<String> both = new ArrayList<>(Arrays.asList(i1, i2));
        // Ascending order (sortDirection 1) must equal the sorted ids, and descending (2) the
        // reverse. hasDefinitionLabel returns only the two instances, not the definition.
        Collections.sort(both);
        assertEquals(both, ids(send(POS, "process_object_query", "tester", query("general_query", "hasDefinitionLabel", label,
                "sortOrder", "OrderByProcessId", "sortDirection", 1)), "resultSet"));
        Collections.reverse(both);
        assertEquals(both, ids(send(POS, "process_object_query", "tester", query("general_query", "hasDefinitionLabel", label,
                "sortOrder", "OrderByProcessId", "sortDirection", 2)), "resultSet"));
        // firstItem 1 skips one item and maxItems 1 keeps one, so from descending [b, a] the
        // result is [a].
        assertEquals(both.subList(1, 2), ids(send(POS, "process_object_query", "tester", query("general_query", "hasDefinitionLabel", label,
                "sortOrder", "OrderByProcessId", "sortDirection", 2, "maxItems", 1, "firstItem", 1)), "resultSet"));

        // The worklist holds the started i1 and not the unstarted i2; the side maps give i1's
        // title from its Process Title operand, and its definition's id and label.
        ServiceResponseObj r = send(POS, "process_object_query", "tester", query("worklist_query", "aces",
                new ACE[] {admin, new ACE(5, "admins", "approver")}, "ordering", "OrderByProcessId", "maxItems", 1000));
        List work = ids(r, WorklistQueryResponse.PROCESS_LIST);
        assertTrue(work.contains(i1) && !work.contains(i2));
        assertEquals("Title of " + label, ((Map) r.getReturnValue(WorklistQueryResponse.TITLES_MAP, Map.class)).get(i1));
        assertEquals(defId, ((Map) r.getReturnValue(WorklistQueryResponse.DEF_IDS_MAP, Map.class)).get(i1));
        assertEquals(label, ((Map) r.getReturnValue(WorklistQueryResponse.DEF_LABELS_MAP, Map.class)).get(i1));

        List started = ids(send(POS, "process_object_query", "tester", query("processes", "mustBeStarted", true,
                "aceProfile", admin, "expandUser", true, "returnRefs", true)), "resultSet");
        assertTrue(started.contains(i1) && !started.contains(i2));
        List alices = ids(send(POS, "process_object_query", "tester", query("processes", "aceProfile", new ACE(3, "alice", "owner"),
                "expandUser", true)), "resultSet");
        assertTrue(alices.containsAll(Arrays.asList(defId, i1, i2)));

        Map<String, ProcessMediationObject> t = tree(i1);
        // Depth 1 with only operands returns i1, its Approve subprocess and its two operands, but
        // not Approved or the policy.
        assertEquals(new HashSet(Arrays.asList(i1, t.get("Approve").getId(), t.get("Amount").getId(), t.get("Process Title").getId())),
                new HashSet(ids(send(POS, "process_object_query", "tester", query("process_tree", "id", i1, "depth", 1,
                "getSuperprocess", false, "getOperands", true, "getStatuses", false, "getPolicies", false)), "resultSet")));
        // Policies in scope of the instance's Approve include the instance's own OnAmount copy and
        // not the definition's.
        List policies = ids(send(POS, "process_object_query", "tester", query("policies_in_scope", "scopeNodeId",
                new ReactorObjectId(t.get("Approve").getId()))), "resultSet");
        assertTrue(policies.contains(t.get("OnAmount").getId()) && !policies.contains(def.get("OnAmount").getId()));
        assertTrue(ids(send(POS, "process_object_query", "tester", query("all_objects")), "resultSet")
                .containsAll(Arrays.asList(defId, t.get("Approved").getId(), t.get("Amount").getId(), t.get("OnAmount").getId())));
    }

    @Test
    void operandValuesAndLabelPathsLeadToIds() throws Exception {
        Map<String, ProcessMediationObject> d = tree(defId), t1 = tree(i1), t2 = tree(i2);
        String title = "Title of " + label;
        // The copies keep the Process Title value, so the search finds that operand in the
        // definition and in both instances, and their owning processes.
        assertEquals(new HashSet(Arrays.asList(d.get("Process Title").getId(), t1.get("Process Title").getId(), t2.get("Process Title").getId())),
                send(POS, "process_object_get_operand_ids_by_label_and_value", "tester", "label", "Process Title", "value", title).getReturnValue("resultSet", Set.class));
        assertEquals(new HashSet(Arrays.asList(defId, i1, i2)), send(POS, "process_object_get_process_ids_for_operands_by_label_and_value",
                "tester", "label", "Process Title", "value", title).getReturnValue("resultSet", Set.class));
        // label/Approve reaches the definition's and i1's Approve, but not that of the relabelled
        // i2.
        assertEquals(new HashSet(Arrays.asList(new ReactorObjectId(d.get("Approve").getId()), new ReactorObjectId(t1.get("Approve").getId()))),
                send(POS, "process_object_label_path_to_id_set", "tester", "labelPath", new LabelPath(label + "/Approve")).getReturnValue("resultSet", Set.class));
        // Round trip from id to label path and back to an id set: each path must resolve to
        // exactly its id, with definitionsOnly true only for the definition's Approve.
        for (Object[] c : new Object[][] {{d.get("Approve").getId(), true}, {t2.get("Approved").getId(), false}, {t1.get("Amount").getId(), false}}) {
            LabelPath path = (LabelPath) send(POS, "process_object_id_to_label_path", "tester", "id", c[0]).getReturnValue("labelPath", LabelPath.class);
            assertEquals(Collections.singleton(new ReactorObjectId((String) c[0])), send(POS, "process_object_label_path_to_id_set", "tester",
                    "labelPath", new LabelPath(path.toString()), "definitionsOnly", c[1]).getReturnValue("resultSet", Set.class), path.toString());
        }
    }

    @Test
    void errorsAnswerTheirCodes() {
        // Codes seen: 404 for a missing id, empty objects or a missing depth; 410 when a "sender"
        // is given; 420 for an unknown id; 400 for an unknown request name; 404 for a query
        // without a type.
        assertEquals(404, send(POS, "process_object_get", "tester", "type", Process.class).getCodeNumber());
        assertEquals(404, send(POS, "process_object_create", "tester", "objects", new HashSet()).getCodeNumber());
        assertEquals(404, send(POS, "process_object_query", "tester", query("process_tree", "id", i1, "getSuperprocess", false,
                "getOperands", true, "getStatuses", false, "getPolicies", false)).getCodeNumber());
        assertEquals(410, send(POS, "process_object_create", "tester", "sender", "x", "objects", new HashSet()).getCodeNumber());
        assertEquals(410, send(POS, "process_object_purge", "tester", "sender", "x", "id", defId).getCodeNumber());
        assertEquals(420, send(POS, "process_object_get", "tester", "type", Object.class, "id", "no-such-id").getCodeNumber());
        assertEquals(420, send(POS, "process_object_id_to_label_path", "tester", "id", "no-such-id").getCodeNumber());
        assertEquals(420, send(PCS, "process_command_delete", "tester", "id", "no-such-id").getCodeNumber());
        assertEquals(400, send(POS, "process_object_no_such_request", "tester").getCodeNumber());
        assertEquals(404, send(POS, "process_object_query", "tester").getCodeNumber());
        // An operand reusing the id of the existing process i1 makes the set fail with this debug
        // text.
        Operand misplaced = new Operand();
        misplaced.setId(i1); misplaced.setLabel("Misplaced"); misplaced.setProcess(new ReactorObjectId(i1));
        assertEquals("Exception during setOrCreate", send(POS, "process_object_set", "tester", "objects",
                new HashSet(Arrays.asList(misplaced))).getDebugInfo());
    }
}
