/*
 * Gives a set of process mediation objects fresh IDs and rewrites the references among them so the
 * graph stays consistent under the new IDs. generateNewIds assigns the new IDs, records an
 * old-to-new map of ReactorObjectId pairs, and passes that map to remapIds. remapIds walks each
 * object and replaces any referenced ID found in the map. This covers a PAO's process, a process's
 * parent, root, operand, status, current-status, policy and subprocess IDs, the IDs inside its
 * precondition and change-condition trees, and its timers' event scope. References not in the map
 * are left untouched, so links to objects outside the set survive.
 */
package com.dorvodor.reactor.services.processObject;

import com.dorvodor.reactor.ReactorEvent;
import com.dorvodor.reactor.ReactorObjectId;
import com.dorvodor.reactor.processMediation.Operand;
import com.dorvodor.reactor.processMediation.Policy;
import com.dorvodor.reactor.processMediation.Process;
import com.dorvodor.reactor.processMediation.ProcessAssociatedObject;
import com.dorvodor.reactor.processMediation.ProcessChange;
import com.dorvodor.reactor.processMediation.ProcessChangeCondition;
import com.dorvodor.reactor.processMediation.ProcessCondition;
import com.dorvodor.reactor.processMediation.ProcessConditionConjunction;
import com.dorvodor.reactor.processMediation.ProcessConditionDisjunction;
import com.dorvodor.reactor.processMediation.ProcessConditionInversion;
import com.dorvodor.reactor.processMediation.ProcessHasStatusCondition;
import com.dorvodor.reactor.processMediation.ProcessMediationObject;
import com.dorvodor.reactor.processMediation.ProcessPrecondition;
import com.dorvodor.reactor.processMediation.ProcessStateEqualsCondition;
import com.dorvodor.reactor.processMediation.ProcessStatusAddition;
import com.dorvodor.reactor.processMediation.ProcessStatusRemoval;
import com.dorvodor.reactor.processMediation.Status;
import com.dorvodor.reactor.processMediation.TimerSpec;
import com.dorvodor.util.Assert;
import com.dorvodor.util.UniqueId;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IdTransformer {

    private static Log log = LogFactory.getLog(IdTransformer.class);

    /**
     * Every element must be a PMO with a non-null ID. Objects get their new IDs as they are
     * visited. If an exception is thrown partway, earlier objects already carry new IDs and no
     * references have been remapped yet. The returned map lets callers translate IDs they hold
     * outside the set.
     */
    public static Map generateNewIds(Set objects) throws IdTransformException {
        if (log.isDebugEnabled()) {
            log.debug("generating new IDs for set of " + objects.size() + " objects.");
        }

        Map idMap = new HashMap();
        Iterator i = objects.iterator();
        while (i.hasNext()) {
            Object o = i.next();
            if (!(o instanceof ProcessMediationObject)) {
                throw new IdTransformException ("The set included objects that were not ProcessMediationObjects.");
            }
            ProcessMediationObject pmo = (ProcessMediationObject) o;
            String oldId = pmo.getId();
            if (oldId == null) {
                throw new IdTransformException ("The set included at least one ProcessMediationObject without an id.");
            }
            // If two objects share an old ID, the second put replaces the first mapping, so
            // references to that old ID point to the later object's new ID.
            String newId = UniqueId.getId();
            pmo.setId(newId);
            idMap.put(new ReactorObjectId(oldId), new ReactorObjectId(newId));
        }

        if (log.isDebugEnabled()) {
            Iterator entryIter = idMap.entrySet().iterator();
            while (entryIter.hasNext()) {
                Map.Entry e = (Map.Entry) entryIter.next();
                log.debug(e.getKey() + " --> " + e.getValue());
            }
        }

        // This must run only once every object has its new ID and the map is complete, because an
        // object may refer to one that is visited later.
        remapIds(objects, idMap);

        return idMap;
    }

    /**
     * Lookups match on ReactorObjectId keys, and values are cast to ReactorObjectId, so the map
     * must be shaped as generateNewIds builds it. An object's own ID is not changed here; only its
     * references are.
     */
    public static void remapIds(Set objects, Map idMap) throws IdTransformException {
        ReactorObjectId id;
        Set temp;
        Iterator i, j;
        i = objects.iterator();
        while (i.hasNext()) {
            ProcessMediationObject pmo = (ProcessMediationObject) i.next();
            if (log.isDebugEnabled()) {
                log.debug("got " + pmo + " i.hasNext() = " + i.hasNext());
            }
            // A PAO carries a single process reference, and continue skips the process handling
            // below.
            if (pmo instanceof ProcessAssociatedObject) {
                ProcessAssociatedObject pao = (ProcessAssociatedObject) pmo;
                id = pao.getProcess();
                if (idMap.containsKey(id)) {
                    pao.setProcess ((ReactorObjectId) idMap.get(id));
                }
                continue;
            } else if (pmo instanceof Process) {
                Process p = (Process) pmo;
                id = p.getParent();
                if (idMap.containsKey(id)) {
                    p.setParent((ReactorObjectId) (idMap.get(id)));
                }
                id = p.getRootProcess();
                if (idMap.containsKey(id)) {
                    p.setRootProcess((ReactorObjectId) (idMap.get(id)));
                }

                // Each ID set is handled in two phases. Mapped IDs are removed through the
                // iterator, their replacements are gathered in temp, and the replacements are
                // added only after the loop, so nothing is added while the iterator is walking the
                // set. For example, operands {A, X} with A mapped to A2 end as {X, A2}. Any
                // element that is not a ReactorObjectId aborts with IdTransformException.
                temp = new HashSet();
                j = p.getOperands().iterator();
                while (j.hasNext()) {
                    Object obj = j.next();
                    if (!(obj instanceof ReactorObjectId)) {
                        throw new IdTransformException ("The set of Operands contained an object that wasn't a ReactorObjectId");
                    }
                    id = (ReactorObjectId) obj;
                    //  Resetting field.  Need to copy to new set, and iterator.remove().
                    if (idMap.containsKey(id)) {
                        j.remove();
                        temp.add(idMap.get(id));
                    }
                }
                j = temp.iterator();
                while (j.hasNext()) {
                    p.addOperand((ReactorObjectId) j.next());
                }

                temp = new HashSet();
                j = p.getStatuses().iterator();
                while (j.hasNext()) {
                    Object obj = j.next();
                    if (!(obj instanceof ReactorObjectId)) {
                        throw new IdTransformException ("The set of Statuses contained an object that wasn't a ReactorObjectId");
                    }
                    id = (ReactorObjectId) obj;
                    if (idMap.containsKey(id)) {
                        j.remove();
                        temp.add(idMap.get(id));
                    }
                }
                j = temp.iterator();
                while (j.hasNext()) {
                    p.addStatus((ReactorObjectId) j.next());
                }

                temp = new HashSet();
                j = p.getCurrentStatuses().iterator();
                while (j.hasNext()) {
                    Object obj = j.next();
                    if (!(obj instanceof ReactorObjectId)) {
                        throw new IdTransformException ("The set of current Statuses contained an object that wasn't a ReactorObjectId");
                    }
                    id = (ReactorObjectId) obj;
                    if (idMap.containsKey(id)) {
                        j.remove();
                        temp.add(idMap.get(id));
                    }
                }
                j = temp.iterator();
                while (j.hasNext()) {
                    p.addCurrentStatus((ReactorObjectId) j.next());
                }

                temp = new HashSet();
                j = p.getPolicies().iterator();
                while (j.hasNext()) {
                    Object obj = j.next();
                    if (!(obj instanceof ReactorObjectId)) {
                        throw new IdTransformException ("The set of Policies contained an object that wasn't a ReactorObjectId");
                    }
                    id = (ReactorObjectId) obj;
                    if (idMap.containsKey(id)) {
                        j.remove();
                        temp.add(idMap.get(id));
                    }
                }
                j = temp.iterator();
                while (j.hasNext()) {
                    p.addPolicy((ReactorObjectId) j.next());
                }

                if (log.isDebugEnabled()) {
                    log.debug ("Before fixing subprocesses, " + p.getId() + " has " + p.getSubprocesses());
                }

                temp = new HashSet();
                j = p.getSubprocesses().iterator();
                while (j.hasNext()) {
                    Object obj = j.next();
                    if (!(obj instanceof ReactorObjectId)) {
                        throw new IdTransformException ("The set of Subprocesses contained an object that wasn't a ReactorObjectId");
                    }
                    id = (ReactorObjectId) obj;
                    //because we are resetting this field we need to 
                    //construct a temporary set of new values
                    if (idMap.containsKey(id)) {
                        j.remove();
                        temp.add(idMap.get(id));
                    }
                }
                j = temp.iterator();
                while (j.hasNext()) {
                    p.addSubprocess((ReactorObjectId) j.next());
                }

                if (log.isDebugEnabled()) {
                    log.debug("After fixing subprocesses, " + p.getId() + " has " + p.getSubprocesses());
                }

                // Condition trees are rewritten in place; only their leaves carry IDs.
                j = p.getPreconditions().iterator();
                while (j.hasNext()) {
                    fixCondition (((ProcessPrecondition)j.next()).getCondition(), idMap);
                }
                j = p.getChangeConditions().iterator();
                while (j.hasNext()) {
                    ProcessChangeCondition pcc = (ProcessChangeCondition) j.next();
                    fixCondition(pcc.getCondition(), idMap);
                    // fixChange may return a new object instead of editing the old one, so its
                    // result is stored back on the change condition.
                    ProcessChange change = fixChange(pcc.getResultingChange(), idMap);
                    pcc.setResultingChange(change);
                }
                j = p.getTimers().iterator();
                while (j.hasNext()) {
                    TimerSpec timer = (TimerSpec) j.next();
                    ReactorEvent e = timer.getEvent();
                    // A new ReactorEvent is built that keeps the name, source and attributes but
                    // takes the mapped scope. Timers with no event or an unmapped scope are left
                    // as they are.
                    if (e != null && idMap.containsKey(e.getScopeNodeId())) {
                        timer.setEvent(new ReactorEvent(e.getEventName(), e.getEventSource(),
                            e.getEventAttributes(), (ReactorObjectId) idMap.get(e.getScopeNodeId())));
                    }
                }
            }
            if (log.isDebugEnabled()) {
                log.debug ("got " + pmo + " i.hasNext() = " + i.hasNext());

            }
        }



    }

    /**
     * Status additions and removals are rebuilt around the mapped status ID rather than edited.
     * For example, adding status S with S mapped to S2 returns a new ProcessStatusAddition(S2).
     * Any other change, or one whose ID is not in the map, is returned unchanged.
     */
    private static ProcessChange fixChange(ProcessChange c, Map idMap) {
        if (c instanceof ProcessStatusAddition) {
            ProcessStatusAddition add = (ProcessStatusAddition) c;
            ReactorObjectId oldId = add.getNewStatusId();
            if (idMap.containsKey(oldId)) {
                ReactorObjectId newId = (ReactorObjectId) idMap.get(oldId);
                return new ProcessStatusAddition(newId);
            }
        }
        if (c instanceof ProcessStatusRemoval) {
            ProcessStatusRemoval rem = (ProcessStatusRemoval) c;
            ReactorObjectId oldId = rem.getOldStatusId();
            if (idMap.containsKey(oldId)) {
                ReactorObjectId newId = (ReactorObjectId) idMap.get(oldId);
                return new ProcessStatusRemoval(newId);
            }
        }
        return c;
    }

    /**
     * Recurses through inversions, disjunctions and conjunctions down to state-equals and
     * has-status leaves. The process and status IDs of those leaves are set to their mapped values
     * in place. Any other condition type is reported through Assert.fail.
     */
    private static void fixCondition(ProcessCondition c, Map idMap) {
        if (c instanceof ProcessConditionInversion) {
            fixCondition(((ProcessConditionInversion) c).getProcessCondition(), idMap);
        } else if (c instanceof ProcessConditionDisjunction) {
            ProcessConditionDisjunction tempPCD = (ProcessConditionDisjunction) c;
            Iterator i = tempPCD.getConditions().iterator();
            while (i.hasNext()) {
                fixCondition((ProcessCondition) i.next(), idMap);
            }
        } else if (c instanceof ProcessConditionConjunction) {
            ProcessConditionConjunction tempPCC = (ProcessConditionConjunction) c;
            Iterator i = tempPCC.getConditions().iterator();
            while (i.hasNext()) {
                fixCondition((ProcessCondition)i.next(), idMap);
            }
        } else if (c instanceof ProcessStateEqualsCondition) {
            ProcessStateEqualsCondition psec = (ProcessStateEqualsCondition) c;
            ReactorObjectId id = psec.getProcessId();
            if (idMap.containsKey(id)) {
                psec.setProcessId((ReactorObjectId) idMap.get(id));
            }
        } else if (c instanceof ProcessHasStatusCondition) {
            ProcessHasStatusCondition phsc = (ProcessHasStatusCondition) c;
            ReactorObjectId id = phsc.getProcessId();
            if (idMap.containsKey(id)) {
                phsc.setProcessId((ReactorObjectId) idMap.get(id));
            }
            id = phsc.getStatusId();
            if (idMap.containsKey(id)) {
                phsc.setStatusId((ReactorObjectId) idMap.get(id));
            }
        } else {
            Assert.fail("PCS.fixCondition(): Found an unrecognized implementation of PerocessCondition: " + c.getClass().getName());
        }
    }

    /** Input objects keyed by ID. **/

    private static class InputObjects {
        /**
         * Values are PMOs keyed by their String ID, and add replaces any earlier object with the
         * same ID.
         */
        HashMap objects;

        InputObjects() {
            objects = new HashMap();
        }

        public String toString() {
            return objects.values().toString();
        }

        public int size() {
            return objects.size();
        }

        public Collection objects() {
            return objects.values();
        }

        public Iterator iterator() {
            return objects.values().iterator();
        }

        public void add(ProcessMediationObject obj) {
            objects.put(obj.getId(), obj);
        }

        public boolean hasObject(String id) {
            return objects.containsKey(id);
        }

        /**
         * The has checks compare the exact runtime class, so an instance of a subclass of Process,
         * Operand, Status or Policy does not match. The get methods cast without checking: an
         * unknown ID yields null, and a different type throws ClassCastException.
         */
        public boolean hasProcess(String id) {
            return objects.containsKey(id) &&
                objects.get(id).getClass().equals(Process.class);
        }

        public Process getProcess(String id) {
            return (Process) objects.get(id);
        }

        public boolean hasOperand(String id) {
            return objects.containsKey(id) &&
                objects.get(id).getClass().equals(Operand.class);
        }

        public Operand getOperand(String id) {
            return (Operand) objects.get(id);
        }

        public boolean hasStatus(String id) {
            return objects.containsKey(id) &&
                objects.get(id).getClass().equals(Status.class);
        }

        public Status getStatus(String id) {
            return (Status) objects.get(id);
        }

        public boolean hasPolicy(String id) {
            return objects.containsKey(id) &&
                objects.get(id).getClass().equals(Policy.class);
        }

        public Policy getPolicy(String id) {
            return (Policy) objects.get(id);
        }

    }
}
