/*
 * Stores one process with two operands and a set of policies through ProcessCommandService, once
 * for the whole class, then triggers them in several ways. The triggers are direct events,
 * execution by id, an operand value change, an ACL change and a firing timer. Policies report back
 * either by writing the shared "result" operand through their navigator or by setting system
 * properties whose keys start with TAG. The server assigns new ids, so ids maps each label to its
 * stored id, read back from createdObjects. Every test reads the result straight after its own
 * trigger because all tests share that one operand.
 */
package com.dorvodor.reactor.services.policyExecution;

import static com.dorvodor.reactor.ReactorTestSupport.send;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dorvodor.reactor.PolicyAction;
import com.dorvodor.reactor.PolicyScript;
import com.dorvodor.reactor.ReactorEvent;
import com.dorvodor.reactor.ReactorObjectId;
import com.dorvodor.reactor.ReactorTestSupport;
import com.dorvodor.reactor.client.NavigatorProxy;
import com.dorvodor.reactor.processMediation.ACE;
import com.dorvodor.reactor.processMediation.ACL;
import com.dorvodor.reactor.processMediation.Operand;
import com.dorvodor.reactor.processMediation.Policy;
import com.dorvodor.reactor.processMediation.Process;
import com.dorvodor.reactor.processMediation.ProcessMediationObject;
import com.dorvodor.reactor.processMediation.TimerSpec;
import com.dorvodor.reactor.scheduling.SchedulingServlet;
import com.dorvodor.reactor.services.ServiceResponseObj;

/** Policies stored through the ProcessCommandService run from their triggers. */
class PolicyExecutionTest {
    /**
     * The nanoTime suffix keeps event names, the process label and the property keys apart from
     * those of earlier runs in the same data source.
     */
    static final String TAG = "pe" + System.nanoTime();
    /** Script text: the attributes of the triggering event. */
    static final String EVENT = "bsf.lookupBean('event').getEventAttributes()";
    /** Script text: whether the policy runs inside the caller's PolicyExecutionAgent. */
    static final String IN_AGENT = " + '/' + (java.util.Arrays.toString(new java.lang.Throwable().getStackTrace())"
            + ".indexOf('PolicyExecutionAgent') >= 0)";
    /**
     * policy() and operand() register their ids on this process as they build objects, so store()
     * can fill it in after adding it to the set.
     */
    static final Process process = new Process();
    /** Label to id of the stored objects. */
    static final Map ids = new HashMap();

    /** A Java policy: writes its label and the event's Note into the operand "result" through its NavigatorProxy. */
    public static class Action implements PolicyAction {
        ReactorEvent event;
        Policy policy;
        NavigatorProxy navigator;
        public void setTriggeringEvent(ReactorEvent e) { event = e; }
        public void setPolicy(Policy p) { policy = p; }
        public void setNavigator(NavigatorProxy n) { navigator = n; }
        public void run() {
            try {
                // Reads the target operand's id from the event's Target attribute, so this class
                // works only with events built by event().
                Operand result = (Operand) navigator.get(Operand.class, (String) event.getEventAttributes().get("Target"));
                result.setLargeValue(policy.getLabel() + "/" + event.getEventAttributes().get("Note"));
                navigator.set(result);
            } catch (Exception e) {
                // Checked failures are rethrown unchecked because run() cannot declare them.
                throw new RuntimeException(e);
            }
        }
    }

    /** An old-style Java policy: writes its label and the event's Note into the operand "result" through its Navigator. */
    public static class OldAction extends PolicyScript {
        public void run() {
            try {
                // Uses the event, policy and navigator fields inherited from PolicyScript, in
                // place of the setters that Action takes.
                Operand result = (Operand) navigator.get(Operand.class, (String) event.getEventAttributes().get("Target"));
                result.setLargeValue(policy.getLabel() + "/" + event.getEventAttributes().get("Note"));
                navigator.set(result);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The label doubles as a provisional id. inProcess links the policy to process "p" and lists
     * it there. Type 3 gets javascript as its language; the other types get none and carry a class
     * name (type 1) or a script URL (type 2) as their source.
     */
    static Policy policy(String label, boolean inProcess, String eventName, int type, String code) {
        Policy p = new Policy();
        p.setId(label);
        p.setLabel(label);
        if (inProcess) {
            p.setProcess(new ReactorObjectId("p"));
            process.addPolicy(new ReactorObjectId(label));
        }
        p.setEventName(eventName);
        p.setSourceCodeType(type);
        p.setLanguage(type == 3 ? "javascript" : null);
        p.setSourceCode(code);
        return p;
    }

    static String setProperty(String key, String value) {
        // For example, setProperty("acl", X) gives the script statement
        // java.lang.System.setProperty('<TAG>.acl', X); in which X is evaluated as script.
        return "java.lang.System.setProperty('" + TAG + "." + key + "', " + value + ");";
    }

    static Operand operand(String label) {
        Operand o = new Operand();
        o.setId(label);
        o.setLabel(label);
        o.setProcess(new ReactorObjectId("p"));
        // Every operand starts at "0" inside process "p".
        o.setLargeValue("0");
        process.addOperand(new ReactorObjectId(label));
        return o;
    }

    @BeforeAll
    static void store() throws Exception {
        ReactorTestSupport.dataSource();
        // The scheduling servlet is started here for the timer test, which needs it running.
        new SchedulingServlet().init(null);
        // The id "p" matches the ReactorObjectId("p") that policy() and operand() attach to their
        // objects.
        process.setId("p");
        process.setLabel(TAG);
        Set objects = new HashSet();
        objects.add(process);
        objects.add(operand("amount"));
        objects.add(operand("result"));
        // The inline script looks up the beans proxy, thisPolicy and event, and writes
        // "label/Note" into the Target operand, as Action does.
        objects.add(policy("inline", true, TAG, 3, "var proxy = bsf.lookupBean('proxy');"
                + "var result = proxy.get(Packages.com.dorvodor.reactor.processMediation.Operand, " + EVENT + ".get('Target'));"
                + "result.setLargeValue(bsf.lookupBean('thisPolicy').getLabel() + '/' + " + EVENT + ".get('Note'));"
                + "proxy.set(result);"));
        objects.add(policy("java", true, TAG + "java", 1, Action.class.getName()));
        objects.add(policy("old", true, TAG + "old", 1, OldAction.class.getName()));
        objects.add(policy("throws", true, TAG + "throws", 3, "throw 'policy broke';"));
        // Both fire on OperandUpdated. The event-attribute filter restricts them to the operand
        // labelled amount, and only the sync policy carries async=false.
        Policy async = policy("async", true, "OperandUpdated", 3, setProperty("async", EVENT + ".get('OperandLargeValue')" + IN_AGENT));
        Policy sync = policy("sync", true, "OperandUpdated", 3, setProperty("sync", EVENT + ".get('OperandLargeValue')" + IN_AGENT));
        sync.putAttribute("async", "false");
        async.getEventAttributes().put("OperandLabel", "amount");
        sync.getEventAttributes().put("OperandLabel", "amount");
        objects.add(async);
        objects.add(sync);
        // Records the NewACL attribute of an AclUpdated event in this process.
        objects.add(policy("onAcl", true, "AclUpdated", 3, setProperty("acl", EVENT + ".get('NewACL')")));
        // A root-level policy with no process, whose type 2 source is the URL of a script
        // resource; it fires on events named TAG + "root".
        objects.add(policy(TAG + "root", false, TAG + "root", 2,
                PolicyExecutionTest.class.getResource("/policies/fromUrl.js").toString()));
        ServiceResponseObj created = send("ProcessCommandService", "process_command_create", "tester", "objects", objects);
        assertEquals(200, created.getCodeNumber(), created.toString());
        // The process is stored under the label TAG, so event() later looks up its id as
        // ids.get(TAG).
        for (Iterator i = ((Set) created.getReturnValue("createdObjects", Set.class)).iterator(); i.hasNext();) {
            ProcessMediationObject o = (ProcessMediationObject) i.next();
            ids.put(o.getLabel(), o.getId());
        }
    }

    /** An event in the test's process (or at root level) whose Target is the operand "result". */
    static ReactorEvent event(String name, String note, boolean inProcess) {
        Map attributes = new HashMap();
        attributes.put("Note", note);
        attributes.put("Target", ids.get("result"));
        // Events outside a process carry a null process id, so only root-level policies match
        // them.
        return new ReactorEvent(name, "test", attributes, inProcess ? new ReactorObjectId((String) ids.get(TAG)) : null);
    }

    static String result() {
        // Reads the operand back from the service on each call, so it sees what the last policy
        // wrote.
        return ((Operand) send("ProcessObjectService", "process_object_get", "tester", "type", Operand.class,
                "id", ids.get("result")).getReturnValue("object", Operand.class)).getLargeValue();
    }

    static ServiceResponseObj execute(Object... params) {
        // The parameters go through as alternating names and values after the service and message
        // names.
        return send("PolicyExecutionService", "policy_execution_execute", "tester", params);
    }

    /** Whether this process holds a file descriptor open on a file of that name. */
    static boolean isOpen(String fileName) {
        // Relies on the /proc/self/fd directory, where each entry is a link to an open file.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).endsWith(fileName)) return true;
            } catch (IOException closedMeanwhile) {
            }
        }
        return false;
    }

    @Test
    void scriptPoliciesRunOnAnEvent() {
        ServiceResponseObj r = send("PolicyExecutionService", "policy_execution_event", "tester", "event", event(TAG, "inline", true));
        assertEquals(200, r.getCodeNumber(), r.toString());
        // The inline policy writes its label and the Note, here both "inline".
        assertEquals("inline/inline", result());
        r = send("PolicyExecutionService", "policy_execution_event", "tester", "event", event(TAG + "root", "url", false));
        assertEquals(200, r.getCodeNumber(), r.toString());
        // The URL-loaded script reports through the policyTest.url property, and the check after
        // it requires that no descriptor stays open on the script file.
        assertEquals(TAG + "root/result", System.getProperty("policyTest.url"));
        assertFalse(isOpen("fromUrl.js"), "the script's URL is left open");
    }

    @Test
    void policiesRunByIdAndAScriptThatThrowsFails() {
        // Execution by stored id, with an event whose name matches no trigger, still runs the
        // policy.
        ServiceResponseObj r = execute("policy", new ReactorObjectId((String) ids.get("java")), "event", event("any", "by id", true));
        assertEquals(200, r.getCodeNumber(), r.toString());
        assertEquals("java/by id", result());
        r = execute("policy", new ReactorObjectId((String) ids.get("old")), "event", event("any", "old style", true));
        assertEquals(200, r.getCodeNumber(), r.toString());
        assertEquals("old/old style", result());
        // No event is passed. The script's thrown text must come back as a 500, with the text in
        // the debug info.
        r = execute("policy", new ReactorObjectId((String) ids.get("throws")));
        assertEquals(500, r.getCodeNumber());
        assertTrue(r.getDebugInfo().contains("policy broke"), r.toString());
        // An unknown policy id gives 420, and a request with no parameters at all gives 404.
        assertEquals(420, execute("policy", new ReactorObjectId("nosuch")).getCodeNumber());
        assertEquals(404, execute().getCodeNumber());
    }

    @Test
    void settingAnOperandRunsSyncPoliciesInsideTheCaller() {
        Operand amount = (Operand) send("ProcessObjectService", "process_object_get", "tester",
                "type", Operand.class, "id", ids.get("amount")).getReturnValue("object", Operand.class);
        amount.setLargeValue("42");
        ServiceResponseObj r = send("ProcessObjectService", "process_object_set", "tester", "objects", Collections.singleton(amount));
        assertEquals(200, r.getCodeNumber(), r.toString());
        // Both properties are read right after the set returns. Only the sync policy reports that
        // it ran inside PolicyExecutionAgent.
        assertEquals("42/false", System.getProperty(TAG + ".async"));
        assertEquals("42/true", System.getProperty(TAG + ".sync"));
    }

    @Test
    void settingAnOperandsAclTriggersThePoliciesOfItsProcess() {
        ACL acl = new ACL();
        // An ACL with a single entry is set on the amount operand. The onAcl policy of its process
        // must record the ACL, and the two are compared by their toString text.
        acl.add(new ACE(1, "admin", "owner"));
        ServiceResponseObj r = send("ProcessObjectService", "process_object_set_acl", "tester",
                "type", Operand.class, "id", new ReactorObjectId((String) ids.get("amount")), "acl", acl);
        assertEquals(200, r.getCodeNumber(), r.toString());
        assertEquals(acl.toString(), System.getProperty(TAG + ".acl"));
    }

    @Test
    void aFiringTimerTriggersPolicies() throws Exception {
        TimerSpec spec = new TimerSpec();
        // The timer event targets this test's process under the inline policy's event name. The
        // loop then waits up to 100 × 100 ms for "inline/timer".
        spec.setScheduleExpression("+1s");
        spec.setEvent(event(TAG, "timer", true));
        assertEquals(200, send("TimerService", "timer_start", "tester").getCodeNumber());
        assertEquals(200, send("TimerService", "timer_add_timer", "tester", "timerSpec", spec).getCodeNumber());
        for (int i = 0; i < 100 && !"inline/timer".equals(result()); i++) Thread.sleep(100);
        assertEquals("inline/timer", result());
    }
}
