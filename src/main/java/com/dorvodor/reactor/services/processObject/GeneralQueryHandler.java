/*
 * Turns the named parameters of a service request into a single HQL query over HibProcess, runs it
 * through a Hibernate session, and returns the matched processes together with related objects.
 * runQuery drives the whole flow. parseParameters copies the request into instance fields, with
 * getIdSetFromParameters resolving the process id or label path. buildHQLQuery reads those fields
 * to assemble join, where and order fragments, filling parallel lists of positional values and
 * their types. conditionalExplodeProcess then expands each result row. The instance fields are the
 * state shared between these steps, so parsing has to finish before the query is built.
 */
package com.dorvodor.reactor.services.processObject;

import com.dorvodor.i18n.Localizer;
import com.dorvodor.reactor.IdentifierMappingException;
import com.dorvodor.reactor.LabelPath;
import com.dorvodor.reactor.processMediation.ACE;
import com.dorvodor.reactor.processMediation.ACL;
import com.dorvodor.reactor.processMediation.hibernate.HibProcess;
import com.dorvodor.reactor.requests.QueryGeneral;
import com.dorvodor.reactor.services.ServiceRequestObj;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;
import net.sf.hibernate.type.BooleanType;
import net.sf.hibernate.type.IntegerType;
import net.sf.hibernate.type.StringType;
import net.sf.hibernate.type.Type;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds and runs an HQL query for processes from the parameters of a service request.
 */
public class GeneralQueryHandler {

    /**
     * The three process-type modes are compared only by value against processType.
     * DEFINITIONS_ONLY and INSTANCES_ONLY add a p.isDefinition test, while
     * DEFINITIONS_AND_INSTANCES adds no test.
     */
    private static int DEFINITIONS_ONLY = 0;
    private static int INSTANCES_ONLY = 1;
    private static int DEFINITIONS_AND_INSTANCES = 2;

	private static Log log = LogFactory.getLog(GeneralQueryHandler.class);

	private Session session = null;
	private ServiceRequestObj request = null;

	/**
	 * Stays at the unrestricted mode unless parseParameters sees exactly one of mustBeDefinition
	 * or mustBeInstance set to true.
	 */
	private int processType = DEFINITIONS_AND_INSTANCES;
	/**
	 * Set to true by getIdSetFromParameters whenever a processId or processLabelPath parameter is
	 * present. When true, the query filters on ids instead of on p.isDeleted.
	 */
	private boolean instanceDiscriminated = false; // are we going through specific instance (process) id's which might be null, or just swimming around definitions/instances?
	/**
	 * Holds the ids to match. It is null when a label path resolved to no ids, and an empty set
	 * when neither the id nor the label path parameter was given.
	 */
	private Set processesToGet = null;
	private ACE aceProfile = null;
	private ACL aclProfile = null;
	private boolean expandUser = false;
	private boolean useStateEquals = false;
	private int stateEquals = 0;
	private String hasStatusId = null;
	private String hasStatusLabel = null;
	private String hasAssociatedStatusId = null;
	private String hasAssociatedStatusLabel = null;
	private String hasAssociatedOperandId = null;
	private String hasAssociatedOperandLabel = null;
	private String hasAssociatedOperandValue = null;
	private String hasAssociatedPolicyId = null;
	private String hasAssociatedPolicyLabel = null;
	private String hasAssociatedSubprocessId = null;
	private String hasAssociatedSubprocessLabel = null;
	private String hasParentId = null;
	private String hasParentLabel = null;
	private String hasDefinitionId = null;
	private String hasDefinitionLabel = null;
	private boolean mustBeRoot = false;
	private boolean getThinProcesses = false;
	private int maxDepth = 0;
	/**
	 * These include flags control what conditionalExplodeProcess adds next to each result. They
	 * are package-private, unlike the other fields.
	 */
	boolean includeOperands = false;
	boolean includeStatuses = false;
	boolean includePolicies = false;
	boolean includeParent = false;
	/**
	 * maxItems and firstItem page the raw query rows before expansion. The returned list can
	 * therefore hold more than maxItems objects once parents, statuses, operands, policies or
	 * subprocesses are added.
	 */
	private int maxItems = 50;
	private int firstItem = 0;
    private String sortOrder = null;
    /**
     * Compared against QueryGeneral.SORT_ASCENDING and SORT_DESCENDING. Any other value adds no
     * direction to the order clause.
     */
    private int sortDir = 0;



	/**
	 * constructor
	 *
	 * NOTE: Uses the naked Session here, not PersistenceManager.
	 */
	public GeneralQueryHandler(Session session, ServiceRequestObj request) {
		this.session = session;
		this.request = request;
		if (log.isDebugEnabled()) {log.debug("New GeneralQueryHandler created and bound to hibernate session.");}
	}
	/**
	 * Parsing must precede building, because buildHQLQuery reads only the fields that
	 * parseParameters sets. parms and parmTypes are filled in the same order as the "?" markers
	 * are appended, so index x binds the x-th marker.
	 */
	public List runQuery() throws GeneralQueryParameterException, QueryException, HibernateException {

		parseParameters(request);
		ArrayList parms = new ArrayList();
		ArrayList parmTypes = new ArrayList();
		Query query = buildHQLQuery(parms, parmTypes);
		query.setMaxResults(maxItems);
		query.setFirstResult(firstItem);

		if (log.isDebugEnabled()) {
			log.debug("Querying with MaxItems = " + maxItems + " and first item = " + firstItem);
		}

		// Binding by position relies on buildHQLQuery adding exactly one value and one type for
		// each "?" it writes.
		for (int x = 0; x < parms.size() ; x++) {
			query.setParameter(x, parms.get(x), (Type)parmTypes.get(x));
		}
		List results = query.list();
		if (log.isDebugEnabled()) {
			log.debug("queried and received back " + results.size() + " results: " + results);
		}
		// Rows that are not HibProcess instances are dropped. The LinkedHashSet removes objects
		// reached from more than one row, such as a shared parent, while keeping the order in
		// which they were first reached.
		Set explodedObjects = new LinkedHashSet();
		Iterator iter = results.iterator();
		while (iter.hasNext()) {
			Object o = iter.next();
			if (o instanceof HibProcess) {
				explodedObjects.addAll(conditionalExplodeProcess((HibProcess)o));
			}
		}
		results = new ArrayList();
		results.addAll(explodedObjects);

		if (log.isDebugEnabled()) {
			log.debug("Returning " + results.size() + " objects.  (" + results + ")");
		}

		return results;
	}
	/**
	 * The where fragment is never empty, because the id-or-deleted clause is always written first.
	 * For example, a processId "X" with mustBeRoot gives "select p from HibProcess p where (
	 * (p.reactorObjectId = ?) ) and (p.isRoot = ?)" with params ["X", true].
	 */
	private Query buildHQLQuery(List params, List parmTypes) throws HibernateException {

		StringBuffer selectFrag = new StringBuffer("select p from HibProcess p ");
		StringBuffer joinFrag = new StringBuffer();
		StringBuffer whereFrag = new StringBuffer(" where ");

		boolean prefixAND = false; // determine if we're starting new section (joins always) or adding to an existing section (conditions always prefix with "and")
		// Starts true, so even the first collection join is written with a leading comma after
		// "HibProcess p". This produces the form "from HibProcess p , p.statuses Statuses".
		boolean prefixComma = true;

		// build all the where fragments

		// the instance discriminator is mandatory - we either ask for processes from a collection of ids (possibly empty)
		// or we just need definitions and/or instances.
		if (instanceDiscriminated) {
			// Builds "( (id = ?) OR (id = ?) ... )", with one bound value per id. Iteration order
			// follows the HashSet, so the order of the markers varies, but values and markers stay
			// paired.
			boolean firstId = true;
			if (processesToGet != null && processesToGet.size() > 0) {
				if (log.isDebugEnabled()) {log.debug("requiring specific ID(s) (" + processesToGet.size() + "):");}
				Iterator i = processesToGet.iterator();
				while (i.hasNext()) {
					if (firstId) {
						whereFrag.append("(");
					} else {
						whereFrag.append(" OR ");
					}
					String id = (String)i.next();
					if (log.isDebugEnabled()) {log.debug("id " + id);}
					whereFrag.append(" (p.reactorObjectId = ?) ");
					params.add(id);
					parmTypes.add(new StringType());
					firstId = false;
				}
				whereFrag.append(" ) ");
			} else {
				// no processes, give nothing back
				log.warn("Querying for non-existant instance..");
				// Binding null makes the comparison unknown in SQL, so no row matches. This is the
				// case when a label path resolved to nothing, or to only null ids.
				whereFrag.append(" (p.reactorObjectId = ?) ");
				params.add(null);
				parmTypes.add(new StringType());
			}
		} else {
			// omit deleted objects, but only if we're not discriminating by instance ID.
			whereFrag.append(" (p.isDeleted = ?)");
			// The deleted filter is skipped when specific ids are requested, so a deleted process
			// can still be fetched by id or label path.
			params.add(new Boolean(false));
			parmTypes.add(new BooleanType());
		}
		// From this point on, every further condition must be joined with " and ".
		prefixAND = true;

		if (processType == DEFINITIONS_ONLY || processType == INSTANCES_ONLY) {
			if (prefixAND) {whereFrag.append(" and ");}
			if (log.isDebugEnabled()) {
				if (processType == DEFINITIONS_ONLY) {
					log.debug("requiring definition");
				} else {
					log.debug("requiring instance");
				}
			}

			whereFrag.append(" (p.isDefinition = ?) ");
			if (processType == DEFINITIONS_ONLY) {
				params.add(new Boolean(true));
			} else {
				params.add(new Boolean(false));
			}
			parmTypes.add(new BooleanType());
			prefixAND = true;
		}
		if (mustBeRoot) {
			if (prefixAND) {whereFrag.append(" and ");}
			if (log.isDebugEnabled()) {log.debug("requiring to be root");}
			whereFrag.append(" (p.isRoot = ?) ");
			params.add(new Boolean(true));
			parmTypes.add(new BooleanType());
			prefixAND = true;
		}
		if (aceProfile != null || aclProfile != null) {

			if (aclProfile == null) {
				// An empty ACL is created here so that a lone ACE can be tested through the same
				// OR loop as a full list.
				aclProfile = new ACL();
			}

			boolean firstACE = true;
			StringBuffer aceHQL = new StringBuffer();

			// add the single ACE, if used, to the acl to be tested.

			if (aceProfile != null) {
				// The single ACE is appended to the ACL, so it is ORed with any entries the
				// request's ACL already holds.
				aclProfile.add(aceProfile);
			}

			if (prefixAND) {whereFrag.append(" and ");}

			Iterator aceIter = aclProfile.iterator();

			while (aceIter.hasNext()) {
				ACE specifiedACE = (ACE)aceIter.next();

				if (!firstACE) {
					aceHQL.append(" or ");
				}
				// Each ACE term appends its own values to params and parmTypes in marker order, so
				// the terms must be added in the same sequence as they are written.
				aceHQL.append(createACEHQL(specifiedACE, expandUser, params, parmTypes));
				firstACE = false;
			}
			if (firstACE) {
				// no ACEs, give nothing back
				aceHQL.append("p.reactorObjectId = ?");
				params.add(null);
				parmTypes.add(new StringType());
			}

			// build the join for the ACL object:
			joinFrag.append(" join p.ACL acl ");

			whereFrag.append("(" + aceHQL + ")");

			prefixAND = true;
			prefixComma = true;
		}
		if (useStateEquals) {
			if (prefixAND) {whereFrag.append(" and ");}
			if (log.isDebugEnabled()) {log.debug("requiring state to be " + stateEquals);}
			whereFrag.append(" (p.state = ?)");
			params.add(new Integer(stateEquals));
			parmTypes.add(new IntegerType());
			prefixAND = true;
		}
		if (hasStatusId != null || hasStatusLabel != null) {
			if (prefixAND) {whereFrag.append(" and ");}
			// Each related collection joined below adds one alias. The current-status filter uses
			// either the id or the label, never both, because parseParameters rejects that
			// combination.
			if (prefixComma) {joinFrag.append(" , ");}
			joinFrag.append(" p.currentStatuses curStatus ");
			if (hasStatusId != null) {
				if (log.isDebugEnabled()) {log.debug("requiring current status with id " + hasStatusId);}
				whereFrag.append(" (curStatus.reactorObjectId = ?) ");
				params.add(hasStatusId);
				parmTypes.add(new StringType());
			} else if (hasStatusLabel != null) {
				if (log.isDebugEnabled()) {log.debug("requiring current status with label " + hasStatusLabel);}
				whereFrag.append(" (curStatus.label = ?) ");
				params.add(hasStatusLabel);
				parmTypes.add(new StringType());
			}
			prefixComma = true;
			prefixAND = true;
		}
		if (hasAssociatedStatusId != null || hasAssociatedStatusLabel != null) {
			if (prefixAND) {whereFrag.append(" and ");}
			if (prefixComma) {joinFrag.append(" , ");}
			joinFrag.append(" p.statuses Statuses ");
			if (hasAssociatedStatusId != null) {
				if (log.isDebugEnabled()) {log.debug("requiring associated status with id " + hasAssociatedStatusId);}
				whereFrag.append(" (Statuses.reactorObjectId = ?) ");
				params.add(hasAssociatedStatusId);
				parmTypes.add(new StringType());
			} else if (hasAssociatedStatusLabel != null) {
				if (log.isDebugEnabled()) {log.debug("requiring associated status with label " + hasAssociatedStatusLabel);}
				whereFrag.append(" (Statuses.label = ?) ");
				params.add(hasAssociatedStatusLabel);
				parmTypes.add(new StringType());
			}
			prefixAND = true;
			prefixComma = true;
		}
		// The operand join is added once, even though up to three operand conditions follow.
		// Either the id or the label can be combined with indexValue, since only the id and label
		// pair is rejected as exclusive.
		if (hasAssociatedOperandId != null || hasAssociatedOperandLabel != null || hasAssociatedOperandValue != null) {
			if (prefixComma) {joinFrag.append(" , ");}
			joinFrag.append(" p.operands Operand ");
			prefixComma = true;
		}
		if (hasAssociatedOperandId != null) {
			if (log.isDebugEnabled()) {log.debug("requiring associated operand with id " + hasAssociatedOperandId);}
			if (prefixAND) {whereFrag.append(" and ");}
			whereFrag.append(" (Operand.reactorObjectId = ?)");
			params.add(hasAssociatedOperandId);
			parmTypes.add(new StringType());
			prefixAND = true;
		}
		if (hasAssociatedOperandValue != null) {
			if (log.isDebugEnabled()) {log.debug("requriring operand Index value: " + hasAssociatedOperandValue);}
			if (prefixAND) {whereFrag.append(" and ");}
			whereFrag.append(" (Operand.indexValue = ?) ");
			params.add(hasAssociatedOperandValue);
			parmTypes.add(new StringType());
			prefixAND = true;
		}
		if (hasAssociatedOperandLabel != null) {
			if (log.isDebugEnabled()) {log.debug("requiring associated operand with label " + hasAssociatedOperandLabel);}
			if (prefixAND) {whereFrag.append(" and ");}
			whereFrag.append(" (Operand.label = ?) ");
			params.add(hasAssociatedOperandLabel);
			parmTypes.add(new StringType());
			prefixAND = true;
		}
		// As with operands, the policy join is written once and the id and label conditions then
		// test that same alias.
		if (hasAssociatedPolicyId != null || hasAssociatedPolicyLabel != null) {

			if (prefixComma) {joinFrag.append(" , ");}
			joinFrag.append(" p.policies Policy ");
			prefixComma = true;

			if (hasAssociatedPolicyId != null) {
				if (log.isDebugEnabled()) {log.debug("requiring associated policy with id " + hasAssociatedPolicyId);}
				if (prefixAND) {whereFrag.append(" and ");}
				whereFrag.append(" (Policy.reactorObjectId = ?) ");
				params.add(hasAssociatedPolicyId);
				parmTypes.add(new StringType());
				prefixAND = true;
			}

			if (hasAssociatedPolicyLabel != null) {
				if (log.isDebugEnabled()) {log.debug("requiring associated policy with label " + hasAssociatedPolicyLabel);}
				if (prefixAND) {whereFrag.append(" and ");}
				whereFrag.append(" (Policy.label = ?) ");
				params.add(hasAssociatedPolicyLabel);
				parmTypes.add(new StringType());
				prefixAND = true;
			}
		}
		// Restricts results to processes that have at least one subprocess with the given id or
		// label.
		if (hasAssociatedSubprocessId != null || hasAssociatedSubprocessLabel != null) {

			if (prefixComma) {joinFrag.append(" , ");}
			joinFrag.append(" p.subprocesses SubProcess ");
			prefixComma = true;

			if (hasAssociatedSubprocessId != null) {
				if (log.isDebugEnabled()) {log.debug("requiring subprocess with id " + hasAssociatedSubprocessId);}
				if (prefixAND) {whereFrag.append(" and ");}
				whereFrag.append(" (SubProcess.reactorObjectId = ?) ");
				params.add(hasAssociatedSubprocessId);
				parmTypes.add(new StringType());
				prefixAND = true;
			}

			if (hasAssociatedSubprocessLabel != null) {
				if (log.isDebugEnabled()) {log.debug("requiring subprocess with label " + hasAssociatedSubprocessLabel);}
				if (prefixAND) {whereFrag.append(" and ");}
				whereFrag.append(" (SubProcess.label = ?) ");
				params.add(hasAssociatedSubprocessLabel);
				parmTypes.add(new StringType());
				prefixAND = true;
			}
		}
		// Restricts results by the parent's id or label through a join on the parent association.
		if (hasParentId != null || hasParentLabel != null) {
			if (prefixComma) {joinFrag.append(" , ");}
			joinFrag.append(" p.parent Parent ");
			prefixComma = true;
			if (hasParentId != null) {
				if (log.isDebugEnabled()) {log.debug("requiring parent to have id " + hasParentId);}
				if (prefixAND) {whereFrag.append(" and ");}
				whereFrag.append(" (Parent.reactorObjectId = ?) ");
				params.add(hasParentId);
				parmTypes.add(new StringType());
				prefixAND = true;
			}
			if (hasParentLabel != null) {
				if (log.isDebugEnabled()) {log.debug("requiring parent to have label " + hasParentLabel);}
				if (prefixAND) {whereFrag.append(" and ");}
				whereFrag.append(" (Parent.label = ?) ");
				params.add(hasParentLabel);
				parmTypes.add(new StringType());
				prefixAND = true;
			}
		}
		// Restricts results by the process definition's id or label.
		if (hasDefinitionId != null || hasDefinitionLabel != null) {
			if (prefixComma) {joinFrag.append(" , ");}
			joinFrag.append(" p.processDefinition Definition ");
			prefixComma = true;
			if (hasDefinitionId != null) {
				if (log.isDebugEnabled()) {log.debug("requiring definition id " + hasDefinitionId);}
				if (prefixAND) {whereFrag.append(" and ");}
				whereFrag.append(" (Definition.reactorObjectId = ?) ");
				params.add(hasDefinitionId);
				parmTypes.add(new StringType());
				prefixAND = true;
			}
			if (hasDefinitionLabel != null) {
				if (log.isDebugEnabled()) {log.debug("requiring definition to have label " + hasDefinitionLabel);}
				if (prefixAND) {whereFrag.append(" and ");}
				whereFrag.append(" (Definition.label = ?) ");
				params.add(hasDefinitionLabel);
				parmTypes.add(new StringType());
				// A definition matched by label must also not be deleted, while a match by
				// definition id has no such check.
				whereFrag.append(" and (Definition.isDeleted = ?) ");
				params.add(new Boolean(false));
				parmTypes.add(new BooleanType());
				prefixAND = true;
			}
		}

        // put on the order by clause.

        StringBuffer orderFrag = new StringBuffer();

        // An unrecognised sortOrder value leaves orderFrag empty. In that case the direction
        // checks add nothing and the query has no order clause.
        if (sortOrder != null) {
            if (log.isDebugEnabled()) {log.debug("Ordering by " + sortOrder);}

            if (sortOrder.equals("OrderByActivityLabel")) {
                orderFrag.append(" order by p.label ");
            } else if (sortOrder.equals("OrderByDefinitionLabel")) {
                // Sorting by definition label or by title goes through p.rootProcess, so it orders
                // by the root's data rather than the row's own definition or label.
                orderFrag.append(" order by p.rootProcess.processDefinition.label ");
            } else if (sortOrder.equals("OrderByEndDate")) {
                orderFrag.append("order by p.endDate ");
            } else if (sortOrder.equals("OrderByProcessId")) {
                orderFrag.append("order by p.reactorObjectId ");
            } else if (sortOrder.equals("OrderByProcessTitle")) {
                orderFrag.append("order by p.rootProcess.label ");
            } else if (sortOrder.equals("OrderByStartDate")) {
                orderFrag.append("order by p.startDate ");
            }

            // A direction is appended only when one of the known sort keys produced an order
            // clause.
            if (orderFrag.length() > 0 && sortDir == QueryGeneral.SORT_ASCENDING) {
                orderFrag.append(" asc ");
            }
            if (orderFrag.length() > 0 && sortDir == QueryGeneral.SORT_DESCENDING) {
                orderFrag.append(" desc ");
            }
        }



		// put it togeather
		selectFrag.append(joinFrag);
		// The final HQL is the select, then the joins, then the conditions, then the optional
		// ordering. The ACL join uses "join" while other joins use comma syntax, so they can mix
		// in one from clause.
		selectFrag.append(whereFrag);
        selectFrag.append(orderFrag);


		return session.createQuery(selectFrag.toString());

	}
	/**
	 * creates a where-clause elemet that tests for the proper ace being attached to the acl.
	 *
	 * when expandUser is on we also add "OR" clauses so that the user name is matched against type 5 and type 4 ACE's
	 * via the principal lookup tables, as well as against type 3 ACE's directly.
	 */
	static StringBuffer createACEHQL(ACE ace, boolean expandUser, List parms, List types) {
		// When the type is 3 and expandUser is set, the method writes one composite term. That
		// term requires the role to match, and the name to match directly for type 3, or through
		// the principal lookup subquery for type 5, or through the ability, role and principal
		// chain for type 4. Any other ACE becomes a plain match on type, name and role.
		if (log.isDebugEnabled()) {log.debug("adding ACE criteria for aceProfile name=" + ace.getName() + " type=" + ace.getType() + " role=" + ace.getRole());}
		// A null name and a null role only log a warning. The nulls are still bound, and a
		// comparison with null matches no row in SQL.
		if (ace.getName() == null && ace.getRole() == null) {log.warn("attemping query with both name and role null");}
		StringBuffer buf = new StringBuffer();
		if ((ace.getType() == 3) && expandUser) {
			buf.append("acl.role = ?");				//parm: ace.role
			buf.append(" and ");
			buf.append("((acl.type = 3");
			buf.append(" and acl.name = ?)");		//parm: ace.name
			buf.append(" or ");
			buf.append("(acl.type = 5");
			buf.append(" and acl.name in");
			buf.append(" (select pl.principalID from ");
			buf.append(" HibPrincipalLookup pl,");
			buf.append(" HibCachedPrincipal cp,");
			buf.append(" HibPrincipalLookup plx");
			buf.append(" where");
			buf.append(" pl.internalID = cp.alternatePrincipalID");
			buf.append(" and cp.principalID = plx.internalID");
			buf.append(" and plx.principalID = ?))");//end of acl.name clause, "5" clause		//parm: ace.name
			buf.append(" or ");
			buf.append("(acl.type = 4");
			buf.append(" and acl.name in");
			buf.append(" (select a.abilityKey from ");
			buf.append("HibAbility a, ");
			buf.append("HibRoleAbility ra, ");
			buf.append("HibRolePrincipal rp, ");
			buf.append("HibCachedPrincipal cp, ");
			buf.append("HibPrincipalLookup pl ");
			buf.append(" where");
			buf.append(" a.abilityID = ra.abilityID");
			buf.append(" and ra.roleID = rp.roleID");
			buf.append(" and rp.principalID = cp.alternatePrincipalID");
			buf.append(" and cp.principalID = pl.internalID");
			buf.append(" and pl.principalID = ?)))");//end of acl.name clause, "4" clause		//parm: ace.name
			// The order must follow the markers written above, which are role, then the three name
			// markers for type 3, type 5 and type 4.
			parms.add(ace.getRole());	types.add(new StringType());
			parms.add(ace.getName());	types.add(new StringType());
			parms.add(ace.getName());	types.add(new StringType());
			parms.add(ace.getName());	types.add(new StringType());
		}
		else { 
			// For example, an ACE of type 2, name "n" and role "r" adds the values [2, "n", "r"]
			// with types Integer, String and String.
			buf.append(" (acl.type = ? and acl.name = ? and acl.role = ?) ");
			parms.add(new Integer(ace.getType()));	types.add(new IntegerType());
			parms.add(ace.getName());   			types.add(new StringType());
			parms.add(ace.getRole());				types.add(new StringType());
		}
		return buf;
	}
	/**
	 * parse out all the paramters and set the corresponding instance atributes.
	 */
	private void parseParameters(ServiceRequestObj request) throws GeneralQueryParameterException, QueryException, HibernateException {

		// Both flags default to false when absent. Setting both to true is rejected with a
		// localized message, because the definition and instance filters contradict each other.
		Boolean def = (Boolean)request.getParameter("mustBeDefinition", Boolean.class);
		Boolean inst = (Boolean)request.getParameter("mustBeInstance", Boolean.class);

		boolean mustBeDef = false;
		if (def != null) {
			if (def.booleanValue() == true) {mustBeDef = true;}
		}
		boolean mustBeInst = false;
		if (inst != null) {
			if (inst.booleanValue() == true) {mustBeInst = true;}
		}
		if (mustBeDef && mustBeInst) {
			String err = Localizer.localize("LsBpmErrors", "error.generalQuery.txt");
			log.error(err);
			throw new GeneralQueryParameterException(err);
		}
		if (mustBeDef) {processType = DEFINITIONS_ONLY;}
		else if (mustBeInst) {processType = INSTANCES_ONLY;}

		// This must run after processType is set, because the definition-only flag is passed
		// through to the label path lookup. The call also sets instanceDiscriminated as a side
		// effect.
		processesToGet = getIdSetFromParameters(request, "processId", "processLabelPath", HibProcess.class, (processType == DEFINITIONS_ONLY));

		// An ACE and an ACL may both be given, and buildHQLQuery tests them together.
		aceProfile = (ACE)request.getParameter("ace", ACE.class);
		aclProfile = (ACL)request.getParameter("acl", ACL.class);

		Boolean expand = (Boolean)request.getParameter("expandUser", Boolean.class);
		if (expand != null) {
			expandUser = expand.booleanValue();
		} else {
			expandUser = false;
		}

		// Only a present stateEquals value enables the state filter. Zero is therefore a valid
		// state to match and does not mean "unset".
		Integer stateEqualsObj = (Integer)request.getParameter("stateEquals", Integer.class);
		if (stateEqualsObj != null) {
			useStateEquals = true;
			stateEquals = stateEqualsObj.intValue();
		}

		hasStatusId = (String)request.getParameter("hasStatusId", String.class);
		hasStatusLabel = (String)request.getParameter("hasStatusLabel", String.class);
		// Each id and label pair below is mutually exclusive and fails fast with a
		// GeneralQueryParameterException before any query is built.
		if (hasStatusId != null && hasStatusLabel != null) {
			throw new GeneralQueryParameterException("Can't query for process with current-status specified by ID and label simultaneously.");
		}

		hasAssociatedOperandId = (String)request.getParameter("hasAssociatedOperandId", String.class);
		hasAssociatedOperandLabel = (String)request.getParameter("hasAssociatedOperandLabel", String.class);
		hasAssociatedOperandValue = (String)request.getParameter("hasAssociatedOperandValue", String.class);
		if (hasAssociatedOperandId != null && hasAssociatedOperandLabel != null) {
		 throw new GeneralQueryParameterException("Can't query for process with associated operand specified by ID and label simultaneously.");
		}

		hasAssociatedStatusId = (String)request.getParameter("hasAssociatedStatusId", String.class);
		hasAssociatedStatusLabel = (String)request.getParameter("hasAssociatedStatusLabel", String.class);
		if (hasAssociatedStatusId != null && hasAssociatedStatusLabel != null) {
			throw new GeneralQueryParameterException("Can't query for process with associated status specified by ID and label simultaneously.");
		}

		hasAssociatedPolicyId = (String)request.getParameter("hasAssociatedPolicyId", String.class);
		hasAssociatedPolicyLabel = (String)request.getParameter("hasAssociatedPolicyLabel", String.class);
		if (hasAssociatedPolicyId != null && hasAssociatedPolicyLabel != null) {
			throw new GeneralQueryParameterException("Can't query for process with associated policy specified by ID and label simultaneously.");
		}

		hasAssociatedSubprocessId = (String)request.getParameter("hasAssociatedSubprocessId", String.class);
		hasAssociatedSubprocessLabel = (String)request.getParameter("hasAssociatedSubprocessLabel", String.class);
		if (hasAssociatedSubprocessId != null && hasAssociatedSubprocessLabel != null) {
			throw new GeneralQueryParameterException("Can't query for process with associated subprocess specified by ID and label simultaneously.");
		}

		hasParentId = (String)request.getParameter("hasParentId", String.class);
		hasParentLabel = (String)request.getParameter("hasParentLabel", String.class);
		if (hasParentId != null && hasParentLabel != null) {
			throw new GeneralQueryParameterException("Can't query for process with parent specified by ID and label simultaneously.");
		}

		hasDefinitionId = (String)request.getParameter("hasDefinitionId", String.class);
		hasDefinitionLabel = (String)request.getParameter("hasDefinitionLabel", String.class);
		if (hasDefinitionLabel != null && hasDefinitionId != null) {
			throw new GeneralQueryParameterException("Can't query for process with definition specified by ID and label simultaneously.");
		}

		Boolean beRoot = (Boolean)request.getParameter("mustBeRoot", Boolean.class);
		if (beRoot != null) {
			mustBeRoot = beRoot.booleanValue();
		}

		Boolean thinProcs = (Boolean)request.getParameter("getThinProcesses", Boolean.class);
		if (thinProcs != null) {
			getThinProcesses = thinProcs.booleanValue();
		}

		// Integers and Booleans are unboxed automatically. A parameter that is absent leaves the
		// field at its current value, which is the declared default the first time this runs.
		Integer depthObj = (Integer)request.getParameter("depth", Integer.class);
		if (depthObj != null) {
			// A depth of -1 makes conditionalExplodeProcess follow subprocesses without limit. The
			// default of 0 adds none.
			maxDepth = depthObj;
		}

		Integer maxItemsObj = (Integer)request.getParameter("maxItems", Integer.class);
		if (maxItemsObj != null) {
			maxItems = maxItemsObj;
		}
		Integer firstItemObj = (Integer)request.getParameter("firstItem", Integer.class);
		if (firstItemObj != null) {
			firstItem = firstItemObj;
		}

		Boolean includeOperandsObj = (Boolean)request.getParameter("includeOperands", Boolean.class);
		if (includeOperandsObj != null) {
			includeOperands = includeOperandsObj;
		}
		Boolean includeStatusesObj = (Boolean)request.getParameter("includeStatuses", Boolean.class);
		if (includeStatusesObj != null) {
			includeStatuses = includeStatusesObj;
		}
		Boolean includePoliciesObj = (Boolean)request.getParameter("includePolicies", Boolean.class);
		if (includePoliciesObj != null) {
			includePolicies = includePoliciesObj;
		}
		Boolean includeParentObj = (Boolean)request.getParameter("includeParent", Boolean.class);
		if (includeParentObj != null) {
			includeParent = includeParentObj;
		}

        sortOrder = (String)request.getParameter("sortOrder", String.class);
        Integer sortDirObj = (Integer)request.getParameter("sortDirection", Integer.class);
        if (sortDirObj != null) {
            sortDir = sortDirObj;
        }

	}
	/**
	 * The id parameter takes precedence, so when it is present the label path is not read at all.
	 * If neither parameter is present, the result is an empty set and instanceDiscriminated stays
	 * unchanged.
	 */
	private Set getIdSetFromParameters(ServiceRequestObj request, String idParmName, String lpParmName, Class type, boolean mustBeDef) throws QueryException, HibernateException {
		// get the id under idParmName or, if not present, resolve the label path under lpParmName to ids.
		// returns null if the label path maps to no ids.
		Set idSet = new HashSet();
		String id = (String)request.getParameter(idParmName, String.class);
		if (id == null) {
			LabelPath labelPath = (LabelPath)request.getParameter(lpParmName, LabelPath.class);
			if (labelPath != null) {
				if (log.isDebugEnabled()) {log.debug("Trying to resolve labelpath " + labelPath + " to ID's.");}
				// The flag is set before the mapping, so a label path that resolves to nothing
				// still switches the query to the id branch and returns no rows.
				instanceDiscriminated = true;
				PersistenceMapper pm = new PersistenceMapper(session);
				Set s = null;
				try {
					s = pm.getIdSet(labelPath, type, mustBeDef);
				} catch (IdentifierMappingException e) {
					// Mapping failures are rethrown as QueryException, with the original exception
					// kept as the cause.
					throw new QueryException("Unable to map labelpath: " + e.getMessage(), e);
				}
				if (s == null || s.isEmpty()) {
					return null;
				}
				Iterator iterator = s.iterator();
				while (iterator.hasNext()) {
					String idObject = (String)iterator.next();
					// Null ids from the mapper are skipped. If every id is null, an empty set is
					// returned while instanceDiscriminated is true, which also yields no rows.
					if (idObject != null) {idSet.add(idObject);}
				}
			}
		} else { // get singleId
			if (log.isDebugEnabled()) {log.debug("request is for single specific id " + id);}
			instanceDiscriminated = true;
			idSet.add(id);
		}
		return idSet;
	}
	private Set conditionalExplodeProcess(HibProcess p) {
		return conditionalExplodeProcess(p, 0);
	}
	/**
	 * currentDepth counts levels below the queried row. With maxDepth 1, the result holds p and
	 * its direct subprocesses, each with their statuses, operands and policies as flagged, but no
	 * grandchildren.
	 */
	private Set conditionalExplodeProcess(HibProcess p, int currentDepth) {
		Set s = new HashSet();
		s.add(p);
		// The parent is added only for the row itself, at depth 0, not for subprocesses reached by
		// the recursion.
		if (includeParent && currentDepth == 0 && p.getParent() != null) {
			s.add(p.getParent());
		}
		if (includeStatuses) {
			s.addAll(p.getStatuses());
		}
		if (includeOperands) {
			s.addAll(p.getOperands());
		}
		if (includePolicies) {
			s.addAll(p.getPolicies());
		}
		// For example, with maxDepth 2 the recursion runs at depths 0 and 1, so grandchildren are
		// included but their subprocesses are not.
		if (maxDepth == -1 || currentDepth < maxDepth) {
			Set subs = p.getSubprocesses();
			Iterator iter = subs.iterator();
			while (iter.hasNext()) {
				HibProcess cur = (HibProcess)iter.next();
				s.addAll(conditionalExplodeProcess(cur, currentDepth + 1));
			}
		}

		return s;
	}

}
