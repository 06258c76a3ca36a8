/*
 * Checks a set of process mediation objects before they are created together, and throws
 * CreateValidationException at the first rule that is broken. validate makes two passes over the
 * same set. The first pass checks each element on its own and fills a map from ID to object. The
 * second pass uses that map to confirm that every cross reference resolves inside the set. Only a
 * PAO's parent process may instead be found by the inherited getProcess lookup. The Hibernate
 * session given to the constructor is passed on to Validator.
 */
package com.dorvodor.reactor.services.processObject;

import com.dorvodor.reactor.ReactorObjectId;
import com.dorvodor.reactor.processMediation.Process;
import com.dorvodor.reactor.processMediation.ProcessAssociatedObject;
import com.dorvodor.reactor.processMediation.ProcessMediationObject;
import com.dorvodor.reactor.processMediation.hibernate.HibProcess;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateValidator extends Validator {

    private static Log log = LogFactory.getLog(CreateValidator.class);

    public CreateValidator(Session s) {
        super(s);
    }

    /**
     * An empty set passes both passes without any checks. The map is keyed by the String ID, so
     * pass 2 can resolve each ReactorObjectId reference by its getId() value. Pass 2 must wait
     * until pass 1 has finished, because a reference may point to an object that the iterator
     * reaches later.
     */
    void validate(Set pmos) throws CreateValidationException {
        HashMap map = new HashMap();
        if (log.isDebugEnabled()) {
            log.debug("validator beginning pass 1");
        }
        //
        //  Pass 1: Every object is a PMO.
        //          No repeat IDs.
        //          Other invariants throughout.
        //          Put all the PMOs into a map keyed by ID for step 2.
        Iterator iter = pmos.iterator();
        while (iter.hasNext()) {
            Object o = iter.next();
            if (log.isDebugEnabled()) {
                log.debug("pass 1 validate on " + o);
            }
            if (!(o instanceof ProcessMediationObject)) {
                throw new CreateValidationException(
                    "Trying to create on object fails because it is not a PMO: " + o);
            }
            ProcessMediationObject pmo = (ProcessMediationObject) o;
            // Every stored value is a non-null PMO, so a non-null result means this ID was already
            // seen, which makes it a duplicate.
            if (map.get(pmo.getId()) != null) {
                throw new CreateValidationException(
                    "Trying to create on object fails because it has duplicate ID: " + pmo.getId());
            }
            if (pmo instanceof Process) {
                if (log.isDebugEnabled()) {
                    log.debug("ensuring process " + pmo.getLabel() + " is unstarted and status-free");
                }
                Process p = (Process) pmo;
                //  1 is the unstarted state
                if (p.getState() != 1) {
                    throw new CreateValidationException(
                        "Trying to create on process object fails because it is not UNSTARTED -- state = " + p.getState());
                }
                // A null status set is treated the same as an empty one.
                Set current = p.getCurrentStatuses();
                if (current != null && current.size() > 0) {
                    throw new CreateValidationException (
                        "Trying to create on process object fails because it has current statuses.  ID is " +
                        p.getId());
                }
            }
            // The object is stored only after all its checks pass, so a rejected object never
            // enters the map.
            map.put(pmo.getId(), pmo);
        }

        //  Pass 2: Every ID-ambiguous member field is, for whatever flavor the
        //          object might be, found in the map.

        iter = pmos.iterator();
        while (iter.hasNext()) {
            ProcessMediationObject pmo = (ProcessMediationObject) iter.next();
            if (pmo instanceof Process) {
                Process p = (Process) pmo;
                //  Every referenced associated object will be seen in the
                //  map, and must link back to this process
                Set s = p.getAssociatedObjects();
                if (s != null) {
                    Iterator jter = s.iterator();
                    while (jter.hasNext()) {
                        ReactorObjectId roid = (ReactorObjectId) jter.next();
                        // A process's associated objects must be in this same set; the database is
                        // not consulted for them.
                        if (map.get(roid.getId()) == null) {
                            throw new CreateValidationException(
                                "Trying to create on process object fails because it has associated object not in create set.  ID is " +
                                roid.getId());
                        }
                        if (!(map.get(roid.getId()) instanceof ProcessAssociatedObject)) {
                            throw new CreateValidationException(
                                "Trying to create on process object fails because its associated object is not a PAO.  ID is " +
                                roid.getId());
                        }
                        ProcessAssociatedObject child = (ProcessAssociatedObject)
                            map.get(roid.getId());
                        boolean okay = false;
                        // The PAO's own process reference must name this process. For example,
                        // process P listing PAO A passes only if A.getProcess().getId() equals P's
                        // ID; a null back reference also fails.
                        if (child.getProcess() == null || !child.getProcess().getId().equals(p.getId())) {
                            throw new CreateValidationException(
                                "Trying to create on process object fails because process has PAO "
                                + " but link is not bidirectional.  ID of PAO is " +
                                child.getId());
                        }
                    }
                }
                //  Every referenced subprocess will be seen in the map
                s = p.getSubprocesses();
                if (s != null) {
                    Iterator jter = s.iterator();
                    while (jter.hasNext()) {
                        ReactorObjectId roid = (ReactorObjectId) jter.next();
                        // Only presence in the set is checked here; the subprocess's type and its
                        // parent link are not examined.
                        if (map.get(roid.getId()) == null) {
                            throw new CreateValidationException(
                            "Trying to create on process object fails because it has subprocess not in create set.  ID is " +
                            roid.getId());
                        }
                    }
                }
            } else {
                //  Process has to be in the create set or in the database.
                ProcessAssociatedObject pao = (ProcessAssociatedObject) pmo;
                // A PAO with no process reference is accepted without further checks.
                if (pao.getProcess() != null) {
                    String parentId = pao.getProcess().getId();
                    if (map.get(parentId) == null) {
                        try {
                        // This is reached only when the parent is outside the create set, so a
                        // null result means the parent is in neither the set nor the database.
                        // Hibernate failures are wrapped, so callers see a single exception type.
                        HibProcess p = getProcess(parentId);
                        if (p == null) {
                            throw new CreateValidationException(
                                "Trying to create on PAO fails because PAO has associated " +
                                "process but that ID is not found in create set or database.  " +
                                "ID = " + parentId);
                        }
                        } catch (HibernateException e) {
                            throw new CreateValidationException(
                                "Hibernate error on attempt to lookup process " + parentId, e);
                        }
                    } else {
                        // When the parent is in the set the link must run both ways: the parent's
                        // associated objects must contain a ReactorObjectId built from this PAO's
                        // ID.
                        Process p = (Process) map.get(parentId);
                        if (!p.getAssociatedObjects().contains(new ReactorObjectId(pao.getId()))) {
                            throw new CreateValidationException(
                                "Trying to create on PAO fails because PAO has associated process but link " +
                                "is not bidirectional.  ID of Process is " + p.getId());
                        }
                    }
                }
            }
        }
    }
}
