/*
 * Resolves a label path into a set of reactor object id strings by querying process mediation
 * objects through one Hibernate session. getIdSet picks a start point: the path's default root,
 * moved by leading "." and ".." labels, or root-level processes matched by the first label.
 * traverseLabelPath then steps through the remaining labels. Each step finds children by label
 * under every id found so far and merges the results. Every label except the last must name a
 * process, and the last is matched against the filter type taken from the path, the class or the
 * definitions flag.
 */
package com.dorvodor.reactor.services.processObject;

import com.dorvodor.i18n.Localizer;
import com.dorvodor.reactor.IdentifierMappingException;
import com.dorvodor.reactor.LabelPath;
import com.dorvodor.reactor.LabelPathIterator;
import com.dorvodor.reactor.ReactorObjectId;
import com.dorvodor.reactor.processMediation.Operand;
import com.dorvodor.reactor.processMediation.Policy;
import com.dorvodor.reactor.processMediation.Status;
import com.dorvodor.reactor.processMediation.hibernate.HibMediationObject;
import com.dorvodor.reactor.processMediation.hibernate.HibOperand;
import com.dorvodor.reactor.processMediation.hibernate.HibPolicy;
import com.dorvodor.reactor.processMediation.hibernate.HibProcess;
import com.dorvodor.reactor.processMediation.hibernate.HibStatus;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.hibernate.Criteria;
import net.sf.hibernate.Hibernate;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;
import net.sf.hibernate.expression.Expression;
import net.sf.hibernate.type.Type;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * methods to map label paths to reactor object identifiers via hibernate
 *
 */
public class PersistenceMapper {
    /**
     * Definition/instance selectors read only by getProcessesByLabelAndProcess, and only on the
     * root-level criteria query; they are compared with ==, so their three values must stay
     * distinct.
     */
    private static int DEFINITIONS_ONLY = 0;
    private static int INSTANCES_ONLY = 1;
    private static int DEFINITIONS_AND_INSTANCES = 2;

    /**
     * Object type codes used by the switches below, which also receive LabelPath.getType() values
     * unchanged. getIdSet relies on their order: any code above PROCESS_TYPE names a non-process
     * element or a mixed selection.
     */
    private static final int DEFINITION_TYPE = 1;
    private static final int INSTANCE_TYPE = 2;
    private static final int PROCESS_TYPE = 3;
    private static final int OPERAND_TYPE = 4;
    private static final int STATUS_TYPE = 5;
    private static final int POLICY_TYPE = 6;
    private static final int OBJECT_TYPE = 7;
    private static final int ANY_TYPE = 21;

    private static Log log = LogFactory.getLog(PersistenceMapper.class);

    /**
     * Every lookup and query in this mapper runs through this session; the mapper never opens,
     * closes or commits it.
     */
    private Session session = null;

    public PersistenceMapper(Session session) {
        this.session = session;
        if (log.isDebugEnabled()) {
            log.debug("New PersistenceMapper created and bound to hibernate session.");
        }
    }

    /**
     * Returns id strings, not ReactorObjectId objects. An empty set means nothing matched, or the
     * default root resolved to no start node.
     */
    public Set getIdSet(LabelPath path, Class filterClass, boolean definitionsOnly)
            throws IdentifierMappingException, HibernateException {
        if (log.isDebugEnabled()) {
            log.debug("starting getIdSet(" + path + ", " + filterClass+ ", " + definitionsOnly+ ")");
        }
        LabelPathIterator labels = new LabelPathIterator(path);
        Set idStrings = new HashSet();
        String startNode;
        // Fixed once for the whole path and applied only to the last label; intermediate labels
        // always use PROCESS_TYPE.
        int filterType = getFilterType(path, filterClass, definitionsOnly);
        ReactorObjectId rootId = path.getDefaultRoot();
        // With a default root, leading "." and ".." labels are consumed by getStartNode, and the
        // rest of the path is resolved relative to the single start id.
        if (rootId != null) {
            startNode = getStartNode(rootId.getId(), labels);
            if (startNode == null) {
                // no startNode implies total label path "." or ".."; so cannot select operands/policies
                // empty id set returned
            } else {
                idStrings.add(startNode);
            }
        } else {
            // get label for objects at root level that match
            String label = labels.next();
            // a label followed by others names a root process, whatever the path's type
            idStrings = getObjectsByLabel(label, null,
                    (labels.hasNext() && filterType > PROCESS_TYPE) ? PROCESS_TYPE : filterType, true);
            // A one-label path is answered by the root-level lookup above, which already used the
            // full filter type, so no traversal is needed. With more labels, DEFINITION_TYPE and
            // INSTANCE_TYPE are kept for the first label so that root matching still honours the
            // definition/instance choice.
            if (!labels.hasNext()) {
                if (log.isDebugEnabled()) {
                    log.debug("getIdSet: only one label in path with no root");
                }
                return idStrings;
            }
        }
        // If getStartNode consumed every label, the iterator is empty and the start id comes back
        // unchanged. For example, "./.." from an operand id yields the parent of the operand's
        // process.
        idStrings = traverseLabelPath(idStrings, labels, filterType);
        if (log.isDebugEnabled()) {
            log.debug("got " + idStrings.size()+ " id's from traversal.");
        }
        return idStrings;
    }

    /**
     * translate a root id plus an iterator of relative identifiers from the root node with the
     * special cases "." and ".." into an id string for the n-1th element from
     * right to left
     * @param rootId reactor id for the starting processes
     * @param labels labels for identifiers relative to the startNode, where the last matches the type of
     * objects desired
     * @return psString for the base node of the iterator
     * @throws HibernateException
     */
    private String getStartNode(String rootId, LabelPathIterator labels) throws HibernateException {
        if (log.isDebugEnabled()) {
            log.debug("starting getStartNode(" + rootId + ", " + labels + ")");
        }
        // Only an iterator that is already empty yields null; getIdSet then returns an empty set.
        if (!labels.hasNext()) {
            // no startNode implies total label path "." or ".."; so cannot select operands/policies
            // empty id set returned
            if (log.isDebugEnabled()) {
                log.debug("getStartNode() returning null");
            }
            return null;
        } else {
            String startNode = rootId;
            // "." is honoured only as the first label; it maps an element id to its containing
            // process, or leaves a process id as it is.
            if (".".equals(labels.peek())) {
                labels.next();
                startNode = getCurrentNode(startNode);
            }
            // Each leading ".." climbs one level. For an operand X in process P whose parent is Q,
            // "./.." gives P and then Q, while a bare ".." from X already gives P.
            while (labels.hasNext() && "..".equals(labels.peek())) {    // TODO: should check that ". is first token if present?
                labels.next();
                startNode = getParentNode(startNode);
            }
            if (log.isDebugEnabled()) {
                log.debug("getStartNode() returning " + startNode);
            }
            return startNode;
        }
    }

    /**
     * return the persistence service id string for the container process for the reactor object with the given id
     * @param id
     * @return containing processes prsistence service object identifier for object with identifier "id"
     * @throws HibernateException
     */
    private String getCurrentNode(String id) throws HibernateException {
        if (log.isDebugEnabled()) {
            log.debug("starting getCurrentNode(" + id + ")");
        }
        // Probes process, policy, operand and status tables in that order, so a process id maps to
        // itself and any element id maps to its owning process. This costs up to four queries.
        if (getProcess(id) != null) {
            if (log.isDebugEnabled()) {
                log.debug("getCurrentNode() found process, returning " + id);
            }
            return id; // id already refers to a process
        } else {
            HibPolicy po = getPolicy(id);
            if (po != null) {
                HibProcess idObj = po.getProcess();
                if (log.isDebugEnabled()) {
                    log.debug("getCurrentNode() found policy, returning " + idObj);
                }
                // An element with no owning process yields null, and that null becomes the start
                // node.
                return idObj==null?null:idObj.getReactorObjectId();
            } else {
                HibOperand op = getOperand(id);
                if (op != null) {
                    HibProcess idObj = op.getProcess();
                    if (log.isDebugEnabled()) {
                        log.debug("getCurrentNode() found operand, returning " + idObj);
                    }
                    return idObj==null?null:idObj.getReactorObjectId();
                } else {
                    HibStatus st = getStatus(id);
                    if (st != null) {
                        HibProcess idObj = st.getProcess();
                        if (log.isDebugEnabled()) {
                            log.debug("getCurrentNode() found status, returning " + idObj);
                        }
                        return idObj==null?null:idObj.getReactorObjectId();
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("getCurrentNode() found nothing, returning null");
                        }
                        return null;
                    }
                }
            }
        }
    }

    /**
     * return the psString id of the containing process for the element with id
     * @param id
     * @return the psString id of the containing process for the element with id
     * @throws HibernateException
     */
    private String getParentNode(String id) throws HibernateException {
        if (log.isDebugEnabled()) {
            log.debug("starting getParentNode(" + id + ")");
        }
        // Unlike getCurrentNode, a process here moves to its own parent, while statuses, operands
        // and policies move to their containing process.
        HibMediationObject obj = getExistingObject(id);
        if (obj == null) {
            if (log.isDebugEnabled()) {
                log.debug("getParentNode() found nothing, returning null");
            }
            return null;
        }
        else {
            HibProcess idObj = null;
            if (obj instanceof HibProcess) {
                idObj = ((HibProcess) obj).getParent();
            } else if (obj instanceof HibStatus) {
                idObj = ((HibStatus) obj).getProcess();
            } else if (obj instanceof HibOperand) {
                idObj = ((HibOperand) obj).getProcess();
            } else if (obj instanceof HibPolicy) {
                idObj = ((HibPolicy) obj).getProcess();
            }
            if (log.isDebugEnabled()) {
                log.debug("getParentNode() found parent, returning" + idObj);
            }
            // A root process, or an element with no process, yields null.
            return idObj==null?null:idObj.getReactorObjectId();
        }
    }

    /**
     * for each process id in idStrings, get the objects with the given label corresponding to the type
     * indicated
     * @param idStrings set of strings that identify catalog or instance ids matched by the last traversal
     * @param labels iterator of labels where in the last iteration matches the desired type
     * @return set of ps objects that match the labels and type
     * @throws IdentifierMappingException if "." or ".." appears in the middle of the path
     * @throws HibernateException
     */
    private Set traverseLabelPath(Set idStrings, LabelPathIterator labels, int filterType)
            throws IdentifierMappingException, HibernateException {
        if (log.isDebugEnabled()) {
            log.debug("starting traverseLabelPath(" + idStrings + ", " + labels + ", " + filterType + ")");
        }
        // all but last element only processes are possible objects
        while (labels.remaining() > 1) {
            // Once an intermediate label matches nothing, the remaining labels are skipped and an
            // empty set is returned straight away.
            if (idStrings != null && idStrings.size() > 0) {
                String label = labels.next();
                // Relative labels are legal only at the start of a path, where getStartNode
                // consumes them, so one found here is an error.
                if (label.equals(".")) {
                    throw new IdentifierMappingException("Bad label path: contained . in middle of path");
                } else if (label.equals("..")) {
                    throw new IdentifierMappingException("Bad label path: contained .. in middle of path");
                } else {
                    // Intermediate steps match processes regardless of definition or instance
                    // status, because PROCESS_TYPE falls to the DEFINITIONS_AND_INSTANCES branch
                    // in getProcesses.
                    idStrings = getObjectsByLabel(label, idStrings, PROCESS_TYPE);
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("idStrings is empty, returning empty set");
                }
                return new HashSet();
            }
        }

        // Only the final label is matched against filterType. For example, labels A/B/C with
        // OPERAND_TYPE resolve A as a process, B as its subprocesses and C as operands of each B.
        if (labels.hasNext()) {
            idStrings = getObjectsByLabel(labels.next(), idStrings, filterType);
        }
        if (log.isDebugEnabled()) {
            log.debug("traverseLabelPath() returning " + idStrings);
        }
        return idStrings;
    }

    /**
     * for each process id in idStrings, get objects with the given label corresponding to the type
     * indicated
     * @param label label of the desired objects
     * @param idSet set of strings that identify catalog or instance id's
     * @param type the type of the desired objects
     * @return set of psStrings that which match identity and parent of an elements of idStrings
     * @throws HibernateException
     */
    private Set getObjectsByLabel(String label, Set idSet, int type)
            throws HibernateException {
        if (log.isDebugEnabled()) {
            log.debug("starting getObjectsByLabel(" + label + ", " + idSet + ", " + type + ")");
        }
        // Matches from every parent are merged into one HashSet, so an id reached through two
        // parents appears once.
        Set newIdSet = new HashSet();
        Set newIdStrings;
        String id;

        for (Iterator i=idSet.iterator(); i.hasNext(); ) {
            id = (String)i.next();
            newIdStrings = getObjectsByLabel(label, id, type);
            newIdSet.addAll(newIdStrings);
        }
        if (log.isDebugEnabled()) {
            log.debug("getObjectsByLabel() returning " + newIdSet);
        }
        return newIdSet;
    }

    /**
     * Normal child lookup: baseProc is kept as the parent to search under.
     */
    private Set getObjectsByLabel(String label, String baseProc, int type)
            throws HibernateException {
        return getObjectsByLabel(label, baseProc, type, false);
    }

    // optionally ignore baseProc and search at root level
    private Set getObjectsByLabel(String label, String baseProc, int type, boolean noParent)
            throws HibernateException {

        // Root-level lookup: the parent is cleared so that processes are found by the isRoot
        // criteria query and policies by the null-process query.
        if (noParent)
            baseProc = null;

        if (log.isDebugEnabled()) {
            log.debug("starting getObjectsByLabel(" + label + ", " + baseProc + ", " + type + ")");
        }

        Set idStrings = null;

        // DEFINITION_TYPE, INSTANCE_TYPE and PROCESS_TYPE all go to getProcesses, which selects
        // definitions, instances or both from the type passed on. A type matching no case leaves
        // the result null rather than an empty set.
        switch (type) {
            case DEFINITION_TYPE:
                idStrings = getProcesses(label, baseProc, type);
                break;
            case INSTANCE_TYPE:
                idStrings = getProcesses(label, baseProc, type);
                break;
            case PROCESS_TYPE:
                idStrings = getProcesses(label, baseProc, type);
                break;
            case OPERAND_TYPE:
                idStrings = getOperands(label, baseProc);
                break;
            case STATUS_TYPE:
                idStrings = getStatuses(label, baseProc);
                break;
            case POLICY_TYPE:
                idStrings = getPolicies(label, baseProc);
                break;
            // Mixed selection: the union of processes of both kinds, operands, statuses and
            // policies with this label under baseProc.
            case OBJECT_TYPE:
            case ANY_TYPE:
                idStrings = new HashSet();
                idStrings.addAll(getProcesses(label, baseProc, PROCESS_TYPE));
                idStrings.addAll(getOperands(label, baseProc));
                idStrings.addAll(getStatuses(label, baseProc));
                idStrings.addAll(getPolicies(label, baseProc));
        }
        if (log.isDebugEnabled()) {
            log.debug("getObjectsByLabel() returning " + idStrings);
        }
        return idStrings;
    }

    private Set getProcesses(String label, String parentId, int type)
            throws HibernateException {
        if (log.isDebugEnabled()) {
            log.debug("starting getProcesses(" + label + ", " + parentId + ", " + type + ")");
        }
        Set idSet = null;
        // Translates the object type code into the selector used by the root query; PROCESS_TYPE
        // and any other code select both definitions and instances.
        switch (type) {
            case DEFINITION_TYPE:
                idSet = getIdsByLabelAndProcess(label, parentId, DEFINITIONS_ONLY);
                if (log.isDebugEnabled()) {
                    log.debug("got following processes for label:" + label + " " + idSet);
                }
                break;
            case INSTANCE_TYPE:
                idSet = getIdsByLabelAndProcess(label, parentId, INSTANCES_ONLY);
                break;
            default:
                idSet = getIdsByLabelAndProcess(label, parentId, DEFINITIONS_AND_INSTANCES);
        }
        // Reduces each ReactorObjectId back to its id string, because all traversal sets hold
        // plain strings.
        Set idStrings = new HashSet();
        for(Iterator i = idSet.iterator(); i.hasNext(); )
            idStrings.add(((ReactorObjectId)i.next()).getId());
        if (log.isDebugEnabled()) {
            log.debug("getProcesses() returning " + idStrings);
        }
        return idStrings;
    }

    /**
     * Wraps the reactor id of each matched Hibernate process in a ReactorObjectId.
     */
    private Set getIdsByLabelAndProcess(String label, String parentId, int filter) throws HibernateException {
        return extractToReactorObjectIdsFromHibernateObjects(
                getProcessesByLabelAndProcess(label, parentId, filter));
    }

    // rather dumb search for external API and ready for optimization if necessary
    private Set getProcessesByLabelAndProcess(String label, String parentId, int filter)
            throws HibernateException {
        Set processes = new HashSet();
        // Root search: a criteria query for non-deleted root processes with this exact label,
        // optionally restricted by isDefinition.
        if (parentId == null) {
            if (log.isDebugEnabled()) {
                log.debug("searching for root process");
            }
            Criteria crit;
            crit = session.createCriteria(HibProcess.class);
            crit.add(Expression.eq("isRoot", new Boolean(true)));
            crit.add(Expression.eq("label", label));
            crit.add(Expression.eq("isDeleted", new Boolean(false)));
            if (filter == DEFINITIONS_ONLY) {
                if (log.isDebugEnabled()) {
                    log.debug("requiring definition");
                }
                crit.add(Expression.eq("isDefinition", new Boolean(true)));
            } else if (filter == INSTANCES_ONLY) {
                if (log.isDebugEnabled()) {
                    log.debug("requiring instance");
                }
                crit.add(Expression.eq("isDefinition", new Boolean(false)));
            } else {
                // no selector for definition/instance
            }
            processes = new HashSet(crit.list());
            if (log.isDebugEnabled()) {
                log.debug("crit found " + processes.size() + " processes");
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Searching for processes by label and id: " + parentId + " " + label);
            }
            // Child search: loads the parent process, copies its subprocesses into a new set, and
            // then removes those whose label differs. The filter argument and the deleted flag are
            // not checked on this branch, and an unknown parent gives an empty set.
            HibProcess parent = getProcess(parentId);

            if (parent != null) {
                processes.addAll(parent.getSubprocesses());
                Iterator iter = processes.iterator();
                while (iter.hasNext()) {
                    if (!((HibProcess)iter.next()).getLabel().equals(label))
                        iter.remove();
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("finished removing unwanted procesess by label and id " + parentId + " " + label);
            }
        }
        return processes;
    }

    private Set getOperands(String label, String parentId) throws HibernateException {
        if (log.isDebugEnabled()) {
            log.debug("starting getOperands(" + label + ", " + parentId + ")");
        }
        // The left join without a select clause makes Hibernate return each row as an Object[] of
        // operand and process, which is why the loop below unpacks arrays.
        List operandList = session.find("from HibOperand as operand left join operand.process as process " +
                "where process.reactorObjectId = ? and operand.label = ?",
                new Object[]{parentId, label},
                new Type[]{Hibernate.STRING, Hibernate.STRING});
        Set idStrings = new HashSet();
        Iterator iter = operandList.iterator();
        while (iter.hasNext()) {
            Object[] types = (Object[])iter.next();
            // A row that is not a two-element pair is logged with a localized message and skipped,
            // so the rest still count.
            if (types.length != 2) {
                String msg = Localizer.localizeWithParams("LsBpmErrors", "error.invalidNumberOfTypes.fmt", new Integer(types.length));
                log.error(msg, new Exception("Incorrect objects returned."));
                continue;
            }
            // Index 0 is the operand entity; index 1 is the joined process and is ignored.
            HibOperand operand = (HibOperand)types[0];
            idStrings.add(operand.getReactorObjectId());
        }
        if (idStrings.size() == 0 && log.isDebugEnabled()) {
            log.debug("Didn't find any operands for label " + label + " parent " + parentId);
        }
        if (log.isDebugEnabled()) {
            log.debug("getOperands() returning " + idStrings);
        }
        return idStrings;
    }

    private Set getStatuses(String label, String parentId) throws HibernateException {
        if (log.isDebugEnabled()) {
            log.debug("starting getStatuses(" + label + ", " + parentId + ")");
        }
        // Same pattern as getOperands: joined rows of status and process, where only the status's
        // reactor id is kept.
        List statusList = session.find("from HibStatus as status left join status.process as process " +
                "where process.reactorObjectId = ? and status.label = ?",
                new Object[] {parentId, label},
                new Type[] {Hibernate.STRING, Hibernate.STRING});
        Set idStrings = new HashSet();
        Iterator iter = statusList.iterator();
        while (iter.hasNext()) {
            Object[] types = (Object[])iter.next();
            if (types.length != 2) {
                String msg = Localizer.localizeWithParams("LsBpmErrors", "error.invalidNumberOfTypes.fmt", new Integer(types.length));
                log.error(msg, new Exception("Incorrect objects returned."));
                continue;
            }
            HibStatus status = (HibStatus)types[0];
            idStrings.add(status.getReactorObjectId());
        }
        if (idStrings.size() == 0 && log.isDebugEnabled()) {
            log.debug("Didn't find any statuses for label " + label + " parent " + parentId);
        }
        if (log.isDebugEnabled()) {
            log.debug("getStatuses() returning " + idStrings);
        }
        return idStrings;
    }

    private Set getPolicies(String label, String parentId) throws HibernateException {
        if (log.isDebugEnabled()) {
            log.debug("starting getPolicies(" + label + ", " + parentId + ")");
        }
        List policyList = null;
        // A null parent means policies attached to no process, found by a query without a join.
        if (parentId == null) {
            policyList =  session.find("from HibPolicy as policy " +
                    "where policy.process is null and policy.label = ?",
                    label, Hibernate.STRING);

        } else {
            policyList =  session.find("from HibPolicy as policy left join policy.process as process " +
                    "where process.reactorObjectId = ? and policy.label = ?",
                    new Object[] {parentId, label},
                    new Type[] {Hibernate.STRING, Hibernate.STRING});
        }

        Set idStrings = new HashSet();
        Iterator iter;
        // The two queries return different row shapes: the joined query gives Object[] pairs,
        // while the root query gives HibPolicy entities directly, so each needs its own loop.
        if (parentId != null) {
            iter = policyList.iterator();
            while (iter.hasNext()) {
                Object[] types = (Object[])iter.next();
                if (types.length != 2) {
                    String msg = Localizer.localizeWithParams("LsBpmErrors", "error.invalidNumberOfTypes.fmt", new Integer(types.length));
                    log.error(msg, new Exception("Incorrect objects returned."));
                    continue;
                }
                HibPolicy policy = (HibPolicy)types[0];
                idStrings.add(policy.getReactorObjectId());
            }
        } else {
            iter = policyList.iterator();
            while (iter.hasNext()) {
                HibPolicy policy = (HibPolicy)iter.next();
                idStrings.add(policy.getReactorObjectId());
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("getPolicies() returning " + idStrings);
        }
        return idStrings;
    }


    /**
     * Turns id strings into ReactorObjectId objects; a null input gives an empty set and
     * duplicates collapse in the HashSet.
     */
    private Set createIdObjects(Set idStrings) {
        if (log.isDebugEnabled()) {
            log.debug("creating id objects");
        }
        if (idStrings == null) {
            return new HashSet();
        }
        
        Set idObjects = new HashSet();
        if (log.isDebugEnabled()) {
            log.debug("idStrings has " + idStrings.size() + "elements");
            if (idStrings.size()>0)
                log.debug("element 0 is " + idStrings.iterator().next());
        }
        
        for (Iterator i=idStrings.iterator(); i.hasNext(); ) {
            if (log.isDebugEnabled()) {
                log.debug("Making new roid...");
            }
            String s = (String)i.next();
            if (log.isDebugEnabled())
                log.debug("for string " + s);
            ReactorObjectId roid = new ReactorObjectId(s);
            if (log.isDebugEnabled())
                log.debug("made roid " + roid);
            idObjects.add(roid);
            if (log.isDebugEnabled())
                log.debug("added to set");
        }
        
        if (log.isDebugEnabled())
            log.debug("returning");
        return idObjects;
    }

    private int getClassType(Class classObject) {
        // TODO: ***HERE could test class hierarchy later if we switch to extended class of process...
        // Still, we would need more than this
        if (log.isDebugEnabled())
            log.debug("get class type is for " + classObject);
        // Matches only by exact class equality, for either the Hibernate class or its mediation
        // interface, so a subclass or any other class falls through to ANY_TYPE.
        if (classObject.equals(HibProcess.class))
            return PROCESS_TYPE;
        else if (classObject.equals(HibOperand.class))
            return OPERAND_TYPE;
        else if (classObject.equals(HibStatus.class))
            return STATUS_TYPE;
        else if (classObject.equals(HibPolicy.class))
            return POLICY_TYPE;
        else if (classObject.equals(com.dorvodor.reactor.processMediation.Process.class))
            return PROCESS_TYPE;
        else if (classObject.equals(Operand.class))
            return OPERAND_TYPE;
        else if (classObject.equals(Status.class))
            return STATUS_TYPE;
        else if (classObject.equals(Policy.class))
            return POLICY_TYPE;
        else
            return ANY_TYPE;
    }

    private HibProcess getProcess(String id) throws HibernateException {
        if (log.isDebugEnabled()) {
            log.debug("Searching for process with id " + id);
        }
        List processes =  session.find("from HibProcess as process where process.reactorObjectId = ?",
                id, Hibernate.STRING);
        if (log.isDebugEnabled()) {
            log.debug("Found " + processes.size() + ".");
        }
        // Reactor ids are expected to be unique. If several rows match, an error is logged and the
        // first row is still returned.
        if (processes.size() == 0)
            return null;
        else if (processes.size() > 1)
            log.error(Localizer.localizeWithParams("LsBpmErrors", "error.muiltipleObjectsForId.fmt", "process", id));
        return (HibProcess) processes.get(0);
    }

    /**
     * Same lookup rule as getProcess: null when absent, and the first row with a logged error when
     * duplicated.
     */
    private HibStatus getStatus(String id) throws HibernateException {
        List statuses =  session.find("from HibStatus as status where status.reactorObjectId = ?",
                id, Hibernate.STRING);
        if (statuses.size() == 0)
            return null;
        else if (statuses.size() > 1)
            log.error(Localizer.localizeWithParams("LsBpmErrors", "error.muiltipleObjectsForId.fmt", "status", id));
        return (HibStatus) statuses.get(0);
    }

    private HibOperand getOperand(String id) throws HibernateException {
        List operands =  session.find("from HibOperand as operand where operand.reactorObjectId = ?",
                id, Hibernate.STRING);
        if (operands.size() == 0)
            return null;
        else if (operands.size() > 1)
            log.error(Localizer.localizeWithParams("LsBpmErrors", "error.muiltipleObjectsForId.fmt", "operand", id));
        return (HibOperand) operands.get(0);
    }

    private HibPolicy getPolicy(String id) throws HibernateException {
        List policies =  session.find("from HibPolicy as policy where policy.reactorObjectId = ?",
                id, Hibernate.STRING);
        if (policies.size() == 0)
            return null;
        else if (policies.size() > 1)
            log.error(Localizer.localizeWithParams("LsBpmErrors", "error.muiltipleObjectsForId.fmt", "policy", id));
        return (HibPolicy) policies.get(0);
    }

    /**
     * Probes process, status, operand and policy in that order and returns the first hit, so up to
     * four queries run for an unknown id.
     */
    private HibMediationObject getExistingObject(String roid) throws HibernateException {
        HibProcess p = getProcess(roid);
        if (p != null)
            return p;
        HibStatus s = getStatus(roid);
        if (s != null)
            return s;
        HibOperand o = getOperand(roid);
        if (o != null)
            return o;
        HibPolicy pol = getPolicy(roid);
        if (pol != null)
            return pol;
        return null;
    }

    /**
     * Expects every element to be a HibMediationObject; the cast fails for anything else.
     */
    private Set extractToReactorObjectIdsFromHibernateObjects(Set hibObjects) {
        Set idStrings = new HashSet();
        Iterator i = hibObjects.iterator();
        while (i.hasNext()) {
            HibMediationObject o = (HibMediationObject)i.next();
            idStrings.add(new ReactorObjectId(o.getReactorObjectId()));
        }
        return idStrings;
    }
    
    /**
     * discover the type of filter expected from the given path, filter class and definition flag
     */
    protected int getFilterType(LabelPath path, Class filterClass, boolean definitionsOnly) {
        // Precedence: the definitions flag wins, then the path's own type; filterClass is
        // consulted only when path is null, with null or Object meaning ANY_TYPE.
        if (definitionsOnly) {
            return DEFINITION_TYPE;
        } else if (path != null) {
            return path.getType();
        } else if (filterClass == null || filterClass.equals(java.lang.Object.class)) {
            return ANY_TYPE;
        }
        return getClassType(filterClass);
    }    
}
