/*
 * Copies a template HibProcess and its whole subprocess tree into a new process instance that is
 * not a definition. buildProcess creates the top clone, then buildComponents walks the template
 * recursively, copying ACLs, statuses, operands, policies, timer specs and attributes. Along the
 * way it records each template-to-clone pair in processCache and statusCache. Only after the whole
 * tree is copied do associateCurrentStatuses and associateConditionalChanges rewire current
 * statuses and conditional changes through those maps. References to objects inside the copied
 * tree end up pointing at the clones, while references outside it keep the original objects.
 */
package com.dorvodor.reactor.services.processCommand;

import com.dorvodor.reactor.ReactorObjectId;
import com.dorvodor.reactor.processMediation.hibernate.HibConditionalChange;
import com.dorvodor.reactor.processMediation.hibernate.HibOperand;
import com.dorvodor.reactor.processMediation.hibernate.HibOperandACE;
import com.dorvodor.reactor.processMediation.hibernate.HibPolicy;
import com.dorvodor.reactor.processMediation.hibernate.HibPolicyACE;
import com.dorvodor.reactor.processMediation.hibernate.HibProcess;
import com.dorvodor.reactor.processMediation.hibernate.HibProcessACE;
import com.dorvodor.reactor.processMediation.hibernate.HibReactorEvent;
import com.dorvodor.reactor.processMediation.hibernate.HibStatus;
import com.dorvodor.reactor.processMediation.hibernate.HibStatusACE;
import com.dorvodor.reactor.processMediation.hibernate.HibTimerSpec;
import com.dorvodor.util.UniqueId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessBuilder {

	/**
	 * Static, so one logger is shared by every builder, and setLog replaces it for all of them.
	 */
	protected static Log log = LogFactory.getLog(ProcessBuilder.class);
	/**
	 * The source being copied; createProcess, getUniqueProcessId and logStart all read it, so it
	 * must be set before buildProcess.
	 */
	protected HibProcess processTemplate = null;
	/**
	 * The top-level clone; getUniqueComponentId and createSubprocess read it, so it has to be set
	 * before any component or subprocess is built.
	 */
	protected HibProcess process = null;
	/**
	 * Maps each template process in the tree (top and nested) to its clone; buildProcess never
	 * clears it, so a reused builder keeps earlier entries unless a new map is given through
	 * setProcessCache.
	 */
	protected Map processCache = new HashMap();
	/**
	 * Maps each template status to its clone, filled by buildStatuses and read when current
	 * statuses and conditional changes are rewired.
	 */
	protected Map statusCache = new HashMap();

	public static Log getLog() {
		return log;
	}

	public static void setLog(Log log) {
		ProcessBuilder.log = log;
	}

	
	
    public ProcessBuilder(HibProcess processTemplate) {
        setProcessTemplate(processTemplate);
    }
    
    public HibProcess getProcess() {
        return this.process;
    }

    public Map getProcessCache() {
        return this.processCache;
    }
    
    public HibProcess getProcessTemplate() {
        return this.processTemplate;
    }

    public Map getStatusCache() {
        return this.statusCache;
    }

    public void setProcess(HibProcess process) {
        this.process = process;
    }

    public void setProcessCache(Map map) {
        this.processCache = map;
    }

    public void setProcessTemplate(HibProcess process) {
        this.processTemplate = process;
    }

    public void setStatusCache(Map map) {
        this.statusCache = map;
    }

    /**
     * Order matters: the clone is stored before buildComponents because component ids are derived
     * from its id, and both association passes run last because they need both caches filled for
     * the whole tree. A null cloneLabel keeps whatever label duplicate() carried over.
     */
    public HibProcess buildProcess(String cloneLabel) 
            throws CloneNotSupportedException {
        logStart();
        HibProcess process = this.createProcess();
        setProcess(process);
        if (cloneLabel != null) {
        	getProcess().setLabel(cloneLabel);
        }
        this.buildComponents(getProcessTemplate(), getProcess());
        this.associateCurrentStatuses();
        this.associateConditionalChanges();
        logStop();
        return getProcess();
    }


	/**
	 * For every cloned process, the current-status set left by duplicate() is swapped for a new
	 * set whose entries are looked up in statusCache, which is keyed by template statuses.
	 */
	protected void associateCurrentStatuses() {
		Iterator processIterator = getProcessCache().keySet().iterator();
		while (processIterator.hasNext()) {
			HibProcess newProcess = (HibProcess)this.getProcessCache().get(processIterator.next());
			Set origCurrent = newProcess.getCurrentStatuses();
			// The old set is held in origCurrent before the replacement, so the loop reads the old
			// set while filling the new one instead of changing the set it iterates.
			newProcess.setCurrentStatuses(new HashSet());
			Iterator currentIterator = origCurrent.iterator();
			while (currentIterator.hasNext()) {
				HibStatus orig = (HibStatus)currentIterator.next();
				newProcess.addCurrentStatus((HibStatus)getStatusCache().get(orig));
			}
		}
	}


	/**
	 * Same swap as for current statuses, but each conditional change is deep-copied through
	 * cloneRoot, which maps its process and status targets through the caches.
	 */
	protected void associateConditionalChanges() 
			throws CloneNotSupportedException {
		Iterator processIterator = getProcessCache().keySet().iterator();
		while (processIterator.hasNext()) {
			HibProcess newProcess = (HibProcess) getProcessCache().get(processIterator.next());
			Set origCCs = newProcess.getConditionalChanges();
			newProcess.setConditionalChanges(new HashSet());
			Iterator ccIterator = origCCs.iterator();
			while (ccIterator.hasNext()) {
				HibConditionalChange origCC = (HibConditionalChange) ccIterator.next();
				HibConditionalChange cloneCC = this.cloneRoot(origCC);
				newProcess.addConditionalChange(cloneCC);
			}
		}
	}


	/**
	 * buildSubprocesses calls back into this method for each child, so one call on the top
	 * template copies the entire tree depth-first.
	 */
	protected void buildComponents(HibProcess someTemplate, 
			HibProcess someProcess) throws CloneNotSupportedException {
		this.buildACL(someTemplate, someProcess);
		this.buildSubprocesses(someTemplate, someProcess);
		this.buildStatuses(someTemplate, someProcess);
		this.buildOperands(someTemplate, someProcess);
		this.buildPolicies(someTemplate, someProcess);
		this.buildTimerSpecs(someTemplate, someProcess);
		this.buildMetadata(someTemplate, someProcess);
		this.buildAttributes(someTemplate, someProcess);
	}


	/**
	 * Each ACE is cloned individually so the clone and the template never share ACE objects.
	 */
	protected void buildACL(HibProcess someTemplate, 
			HibProcess someProcess) throws CloneNotSupportedException {
		Set orig = someTemplate.getACL();
		someProcess.setACL(new HashSet());
		Iterator aceIterator = orig.iterator();
		while (aceIterator.hasNext()) {
			someProcess.addACE((HibProcessACE)((HibProcessACE)aceIterator.
					next()).clone());
		}
	}


	protected void buildSubprocesses(HibProcess someTemplate, 
			HibProcess someProcess) throws CloneNotSupportedException {
		// Registering before recursing puts every process of the tree in the cache, each parent
		// before its children.
		this.getProcessCache().put(someTemplate, someProcess);
		Set orig = someTemplate.getSubprocesses();
		someProcess.setSubprocesses(new HashSet());
		Iterator subprocessIterator = orig.iterator();
		while (subprocessIterator.hasNext()) {
			HibProcess subprocessTemplate = (HibProcess)subprocessIterator.next();
			// createSubprocess sets id, flags and root; buildComponents fills its contents before
			// it is attached to the parent clone.
			HibProcess subprocess = this.createSubprocess(subprocessTemplate);
			this.buildComponents(subprocessTemplate, subprocess);
			someProcess.addSubprocess(subprocess);
		}
	}



	protected void buildStatuses(HibProcess someTemplate, 
			HibProcess someProcess) throws CloneNotSupportedException {
		Set orig = someTemplate.getStatuses();
		someProcess.setStatuses(new HashSet());
		Iterator statusIterator = orig.iterator();
		while (statusIterator.hasNext()) {
			HibStatus statusTemplate = (HibStatus)statusIterator.next();
			HibStatus status = this.clone(statusTemplate);
			// Recorded so that later rewiring can turn a template status into its clone.
			this.getStatusCache().put(statusTemplate, status);
			someProcess.addStatus(status);
		}
	}


	protected void buildOperands(HibProcess someTemplate, 
			HibProcess someProcess) throws CloneNotSupportedException {
		Set orig = someTemplate.getOperands();
		someProcess.setOperands(new HashSet());
		Iterator operandIterator = orig.iterator();
		while (operandIterator.hasNext()) {
			someProcess.addOperand(this.clone((HibOperand)operandIterator.
					next()));
		}
	}


	protected void buildPolicies(HibProcess someTemplate, HibProcess someProcess) 
			throws CloneNotSupportedException {
		Set orig = someTemplate.getPolicies();
		someProcess.setPolicies(new HashSet());
		Iterator policyIterator = orig.iterator();
		while (policyIterator.hasNext()) {
			someProcess.addPolicy(this.clone((HibPolicy)policyIterator.
					next()));
		}
	}


	protected void buildTimerSpecs(HibProcess someTemplate, HibProcess someProcess) 
			throws CloneNotSupportedException {
		Set orig = someTemplate.getTimerSpecs();
		someProcess.setTimerSpecs(new HashSet());
		Iterator timerSpecIterator = orig.iterator();
		while (timerSpecIterator.hasNext()) {
			someProcess.addTimerSpec(this.clone((HibTimerSpec)timerSpecIterator.
					next()));
		}
	}


	protected void buildMetadata(HibProcess someTemplate, 
			HibProcess someProcess) throws CloneNotSupportedException {
		// Metadata is not copied; every clone starts with an empty map whatever the template
		// holds.
		someProcess.setMetadata(new HashMap());
	}


	/**
	 * Keys and values are copied into a fresh map; a key or value that is not a String throws
	 * ClassCastException at the cast.
	 */
	protected void buildAttributes(HibProcess someTemplate, 
			HibProcess someProcess) throws CloneNotSupportedException {
		Map origMap = someTemplate.getAttributes();
		someProcess.setAttributes(new HashMap());
		Iterator keyIterator = origMap.keySet().iterator();
		while (keyIterator.hasNext()) {
			String key = (String)keyIterator.next();
			String value = (String)origMap.get(key);
			someProcess.addAttribute(key, value);
		}
	}


	/**
	 * Gives the status a new component id, cloned ACEs and copied attributes; processesSetOn and
	 * metadata start empty, so the clone is not yet set on any process.
	 */
	protected HibStatus clone(HibStatus s) throws CloneNotSupportedException {
		HibStatus n = (HibStatus)s.duplicate();
		n.setReactorObjectId(getUniqueComponentId()); 
		Set orig = s.getACL();
		n.setACL(new HashSet());
		Iterator aceIterator = orig.iterator();
		while (aceIterator.hasNext()) {
			n.addACE((HibStatusACE)((HibStatusACE)aceIterator.next()).clone());
		}
		n.setProcessesSetOn(new HashSet());
		n.setMetadata(new HashMap());
		Map origMap = s.getAttributes();
		n.setAttributes(new HashMap());
		Iterator keyIterator = origMap.keySet().iterator();
		while (keyIterator.hasNext()) {
			String key = (String)keyIterator.next();
			String value = (String)origMap.get(key);
			n.addAttribute(key, value);
		}
		return n;
	}


	/**
	 * Same pattern as the status clone: new component id, cloned ACEs, empty metadata and a copied
	 * attribute map.
	 */
	protected HibOperand clone(HibOperand o) throws CloneNotSupportedException {
		HibOperand n = (HibOperand)o.duplicate();
		n.setReactorObjectId(getUniqueComponentId()); 
		Set orig = o.getACL();
		n.setACL(new HashSet());
		Iterator aceIterator = orig.iterator();
		while (aceIterator.hasNext()) {
			n.addACE((HibOperandACE)((HibOperandACE)aceIterator.next()).clone());
		}
		n.setMetadata(new HashMap());
		Map origMap = o.getAttributes();
		n.setAttributes(new HashMap());
		Iterator keyIterator = origMap.keySet().iterator();
		while (keyIterator.hasNext()) {
			String key = (String)keyIterator.next();
			String value = (String)origMap.get(key);
			n.addAttribute(key, value);
		}
		return n;
	}


	/**
	 * Like the operand clone, but a policy carries three separate maps (attributes, string
	 * attributes and label-path attributes), each copied into a fresh map.
	 */
	protected HibPolicy clone(HibPolicy p) throws CloneNotSupportedException {
		HibPolicy n = (HibPolicy)p.duplicate();
		n.setReactorObjectId(getUniqueComponentId()); 
		Set orig = p.getACL();
		n.setACL(new HashSet());
		Iterator aceIterator = orig.iterator();
		while (aceIterator.hasNext()) {
			n.addACE((HibPolicyACE)((HibPolicyACE)aceIterator.next()).clone());
		}
		n.setMetadata(new HashMap());
		Map origMap = p.getAttributes();
		n.setAttributes(new HashMap());
		Iterator keyIterator = origMap.keySet().iterator();
		while (keyIterator.hasNext()) {
			String key = (String)keyIterator.next();
			String value = (String)origMap.get(key);
			n.addAttribute(key, value);
		}
		origMap = p.getStringAttributes();
		n.setStringAttributes(new HashMap());
		Iterator stringKeyIterator = origMap.keySet().iterator();
		while (stringKeyIterator.hasNext()) {
			String key = (String)stringKeyIterator.next();
			String value = (String)origMap.get(key);
			n.addStringAttribute(key, value);
		}
	   origMap = p.getLabelPathAttributes();
      n.setLabelPathAttributes(new HashMap());
      Iterator labelPathKeyIterator = origMap.keySet().iterator();
      while (labelPathKeyIterator.hasNext()) {
         String key = (String)labelPathKeyIterator.next();
         String value = (String)origMap.get(key);
         n.addLabelPathAttribute(key, value);
      }
		return n;
	}


	/**
	 * Unlike statuses, operands and policies, a timer spec keeps the id from duplicate(); only its
	 * event, when present, is deep-copied.
	 */
	protected HibTimerSpec clone(HibTimerSpec t) 
			throws CloneNotSupportedException {
		HibTimerSpec n = (HibTimerSpec)t.duplicate();
		if (t.getEvent() != null) {
			n.setEvent(this.clone(t.getEvent()));
		}
		return n;
	}


	/**
	 * Copies the string and label-path attribute maps into fresh maps; the event's id is left as
	 * duplicate() set it.
	 */
	protected HibReactorEvent clone(HibReactorEvent r) 
			throws CloneNotSupportedException {
		HibReactorEvent n = (HibReactorEvent)r.duplicate();
		Map origMap = r.getStringAttributes();
		n.setStringAttributes(new HashMap());
		Iterator keyIterator = origMap.keySet().iterator();
		while (keyIterator.hasNext()) {
			String key = (String)keyIterator.next();
			String value = (String)origMap.get(key);
			n.addStringAttribute(key, value);
		}
      origMap = r.getLabelPathAttributes();
      n.setLabelPathAttributes(new HashMap());
      Iterator labelPathKeyIterator = origMap.keySet().iterator();
      while (labelPathKeyIterator.hasNext()) {
         String key = (String)labelPathKeyIterator.next();
         String value = (String)origMap.get(key);
         n.addLabelPathAttribute(key, value);
      }   
		return n;
	}


	/**
	 * Only the root of a condition tree receives a change target. A change status is mapped
	 * through statusCache and falls back to the original status when it lies outside the copied
	 * tree; with no change status, the change state value is copied instead.
	 */
	protected HibConditionalChange cloneRoot(HibConditionalChange conditionalChange) 
			throws CloneNotSupportedException {
		HibConditionalChange newConditionalChange = this.cloneBranch(conditionalChange);
		if (conditionalChange.getChangeStatus() != null) {
			HibStatus newChangeStatus = (HibStatus) this.getStatusCache().
					get(conditionalChange.getChangeStatus());
			if (newChangeStatus != null) {
				newConditionalChange.setChangeStatus(newChangeStatus);
			} else {
				newConditionalChange.setChangeStatus(conditionalChange.
						getChangeStatus());
			}
		} else {
			newConditionalChange.setChangeState(conditionalChange.
					getChangeState());
		}
		return newConditionalChange;
	}


	/**
	 * A condition with a target process is treated as a leaf; one without is treated as a
	 * composite whose subconditions are cloned recursively.
	 */
	protected HibConditionalChange cloneBranch(HibConditionalChange conditionalChange) {
		HibConditionalChange newConditionalChange = null;
		if (conditionalChange.getConditionTargetProcess() != null) {
			newConditionalChange = this.clonePrimitive(conditionalChange);
		} else {
			newConditionalChange = this.cloneComposite(conditionalChange);
		}
		return newConditionalChange;
	}


	/**
	 * The target process and target status are each mapped through their cache, keeping the
	 * original object when it was not part of the copied tree; with no target status, the target
	 * state value is copied.
	 */
	protected HibConditionalChange clonePrimitive(HibConditionalChange conditionalChange) {
		HibConditionalChange newConditionalChange = this.copy(conditionalChange);
		HibProcess newTargetProcess = (HibProcess) this.getProcessCache().
				get(conditionalChange.getConditionTargetProcess());
		if (newTargetProcess != null) {
			newConditionalChange.setConditionTargetProcess(newTargetProcess);
		} else {
			newConditionalChange.setConditionTargetProcess(conditionalChange.
					getConditionTargetProcess());
		}
		if (conditionalChange.getConditionTargetStatus() != null) {
			HibStatus newTargetStatus = (HibStatus) this.getStatusCache().
					get(conditionalChange.getConditionTargetStatus());
			if (newTargetStatus != null) {
				newConditionalChange.setConditionTargetStatus(newTargetStatus);
			} else {
				newConditionalChange.setConditionTargetStatus(conditionalChange.
						getConditionTargetStatus());
			}
		} else {
			newConditionalChange.setConditionTargetState(conditionalChange.
					getConditionTargetState());
		}
		return newConditionalChange;
	}


	/**
	 * Each subcondition goes through cloneBranch, so nested leaves get mapped targets too, but
	 * change status and state stay cleared below the root because copy wipes them and only
	 * cloneRoot restores them.
	 */
	protected HibConditionalChange cloneComposite(HibConditionalChange conditionalChange) {
		HibConditionalChange newConditionalChange = this.copy(conditionalChange);
		Iterator subconditionalChangeIterator = conditionalChange.
				getSubconditions().iterator();
		while (subconditionalChangeIterator.hasNext()) {
			HibConditionalChange subconditionalChange = (HibConditionalChange)
					subconditionalChangeIterator.next();
			HibConditionalChange newSubconditionalChange = this.cloneBranch(subconditionalChange);
			newConditionalChange.addSubcondition(newSubconditionalChange);
		}
		return newConditionalChange;
	}

	/**
	 * Clears every link to processes, statuses, parent and subconditions and zeroes both states,
	 * so nothing of the original's wiring survives; callers put back only what they map.
	 */
	protected HibConditionalChange copy(HibConditionalChange conditionalChange) {
		HibConditionalChange copy = (HibConditionalChange) conditionalChange.
				duplicate();
		copy.setProcess(null);
		copy.setParent(null);
		copy.setSubconditions(new HashSet());
		copy.setConditionTargetProcess(null);
		copy.setConditionTargetState(0);
		copy.setConditionTargetStatus(null);
		copy.setChangeStatus(null);
		copy.setChangeState(0);
		return copy;
	}


	/**
	 * If the template is a definition, the clone names it as its definition; otherwise the clone
	 * shares the template's definition and is added to the template's parent as a sibling. A root
	 * template yields a clone that is its own root; any other clone keeps the template's root.
	 */
	protected HibProcess createProcess() {
		HibProcess newProcess = (HibProcess)getProcessTemplate().duplicate();
		newProcess.setReactorObjectId(getUniqueProcessId());
		newProcess.setIsDefinition(false);
		newProcess.setIsRoot(getProcessTemplate().isRoot());
		if (getProcessTemplate().isDefinition()) {
			newProcess.setProcessDefinition(getProcessTemplate());
		} else {
			newProcess.setProcessDefinition(getProcessTemplate().getProcessDefinition());
			HibProcess parent = getProcessTemplate().getParent();
			if (parent != null) {
				parent.addSubprocess(newProcess);
			}
		}
		if (!getProcessTemplate().isRoot()) {
			newProcess.setRootProcess(getProcessTemplate().getRootProcess());
		} else {
			newProcess.setRootProcess(newProcess);
		}
		return newProcess;
	}


	/**
	 * Unlike createProcess, this never adds the clone to a parent, since buildSubprocesses does
	 * that. It always marks the clone as non-root and sets its root to the top clone's root, so
	 * every nested clone shares one root.
	 */
	protected HibProcess createSubprocess(HibProcess subprocessTemplate) {
		HibProcess newSubprocess = (HibProcess)subprocessTemplate.duplicate();
		newSubprocess.setReactorObjectId(getUniqueComponentId());
		newSubprocess.setIsDefinition(false);
		newSubprocess.setIsRoot(false);
		if (subprocessTemplate.isDefinition()) {
			newSubprocess.setProcessDefinition(subprocessTemplate);
		} else {
			newSubprocess.setProcessDefinition(subprocessTemplate.
					getProcessDefinition());
		} newSubprocess.setRootProcess(getProcess().getRootProcess());
		return newSubprocess;
	}


	/**
	 * Qualifies a fresh unique id with the top clone's id, so even deeply nested components are
	 * qualified by the top clone rather than by their own parent.
	 */
	protected String getUniqueComponentId() {
		return ReactorObjectId.
		getQualifiedProcessId(getProcess().getReactorObjectId(), 
				UniqueId.getId());
	}


	/**
	 * A template with a parent gets an id qualified by that parent's id, matching createProcess,
	 * which attaches the clone to the same parent; a parentless template gets a bare unique id.
	 */
	protected String getUniqueProcessId() {
	   if (getProcessTemplate().getParent() != null) {
   		HibProcess parentProcess = getProcessTemplate().getParent();
   		return ReactorObjectId.
   		getQualifiedProcessId(parentProcess.getReactorObjectId(), 
				UniqueId.getId());
	   } else {
	      return UniqueId.getId();
	   }
	}

	
	/**
	 * The counts are read from the template, not the clone, and are only built when debug logging
	 * is enabled.
	 */
	public void logStart() {
		if (log.isDebugEnabled()) {
			log.debug("cloning process " + getProcessTemplate().getLabel());
			log.debug("has " + getProcessTemplate().getSubprocesses().size() + 
					" subproces, " + getProcessTemplate().getStatuses().size() + 
					" statuses, " + getProcessTemplate().getOperands().size() +
					" operands, " + getProcessTemplate().getPolicies().size() + 
					" policies, " + getProcessTemplate().getCurrentStatuses().
					size() + " current statuses, " + getProcessTemplate().
					getConditionalChanges().size() + " condtional changes.");
		}
	}
	

	public void logStop() {
	}
	
	
}
