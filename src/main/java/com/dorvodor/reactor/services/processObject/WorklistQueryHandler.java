/*
 * Runs a paged HQL query for processes in state 2 that are reachable through the request's ACEs,
 * then optionally builds lookup maps from each result's reactor object id to a title, a definition
 * id and a definition label. runQuery must be called first. It parses the request parameters into
 * fields, builds the HQL while collecting positional parameters and their Hibernate types, applies
 * paging and fills the maps. The getters return empty maps until then, and they keep returning an
 * empty map for any map whose include flag was false.
 */
package com.dorvodor.reactor.services.processObject;

import com.dorvodor.reactor.processMediation.ACE;
import com.dorvodor.reactor.processMediation.hibernate.HibOperand;
import com.dorvodor.reactor.processMediation.hibernate.HibProcess;
import com.dorvodor.reactor.requests.WorklistQuery;
import com.dorvodor.reactor.services.ServiceRequestObj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;
import net.sf.hibernate.type.Type;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorklistQueryHandler  {
	
	private static Log log = LogFactory.getLog(WorklistQueryHandler.class);
	
	private Session session = null;
	private ServiceRequestObj request = null;
	
	private static String MAX_ITEM_PARAM = "maxItems";
	private static String FIRST_ITEM_PARAM = "firstItem";
	private static String ACES_PARAM = "aces";
	private static String ORDERING_PARAM = "ordering";
	private static String EXPAND_USER_PARAM = "expandUser";
	private static String INCLUDE_TITLES_PARAM = "inludeTitles";
	private static String INCLUDE_DEFINITION_IDS = "includeDefIds";
	private static String INCLUDE_DEFINITION_LABELS = "includeDefLabels";
	private static String SORT_DIRECTION_PARM = "sortDirection";
	
	private Integer maxItems;
	private Integer firstItem;
	private Boolean includeTitles;
	private Boolean includeDefIds;
	private Boolean includeDefLabels;
	private Boolean expandUser;
	private ACE[] aces;
	private String ordering;
	private Integer sortDirection;
	private Map titleMap = new HashMap(); 
	private	Map defIdsMap = new HashMap();
	private Map defLabelsMap = new HashMap();
	/**
	 * Cached once at construction, so the checks in runQuery skip the logger lookup. getHQLString
	 * asks the logger directly instead.
	 */
	private boolean debug = false;   
	
	public WorklistQueryHandler(Session session, ServiceRequestObj request) {
		this.session = session;
		this.request = request;
		
		//debugging trace for helpful overhead savings
		if (log.isDebugEnabled()) {
			debug = true; 
			log.debug("New WorklistQueryHandler created and bound to hibernate session: " + session); 
		}
	}
	
	public List runQuery() throws GeneralQueryParameterException, QueryException, HibernateException {
		
		// This must run first: it sets every field that the HQL building and paging below read,
		// and it throws QueryException when no ACE was given.
		parseAndValidateParms(this.request);
		
		// getHQLString fills these two lists in step, so entry x of parms and entry x of types
		// belong to the x-th positional parameter bound in the loop below.
		ArrayList parms = new ArrayList();
		ArrayList types = new ArrayList();
				
		Query wlQuery = session.createQuery(getHQLString(parms, types));
		// With the defaults this returns the first 10 rows. For example, firstItem 20 and maxItems
		// 10 return rows 21 to 30 of the ordered result.
		wlQuery.setMaxResults(maxItems.intValue());
		wlQuery.setFirstResult(firstItem.intValue());
		
		for(int x = 0; x < parms.size(); x++) {
			
			wlQuery.setParameter(x, parms.get(x), (Type) types.get(x));
		}
		
		List hibList = wlQuery.list();
		
		if (debug) {
			log.debug("Got " + hibList.size() + " items from the worklist query");
		}
		
		// A map is rebuilt only when its flag is true, and each flag defaults to true when the
		// request omits it. Each map holds one entry per returned process, keyed by its reactor
		// object id.
		if(includeTitles.booleanValue() == true) {
			
			titleMap = createTitleMap(hibList);
		}
		
		if(includeDefIds.booleanValue() == true) {
			
			defIdsMap = createDefIdsMap(hibList);
		}
		
		if(includeDefLabels.booleanValue() == true) {
			
			defLabelsMap = createDefLabelsMap(hibList);
		}
		
		return hibList;
	}
		
	private void parseAndValidateParms(ServiceRequestObj request) throws QueryException{
		
		// Each optional parameter falls back to a default when it is absent: 10 items, offset 0,
		// all three include flags true, ascending order and no user expansion.
		maxItems = (Integer)request.getParameter(MAX_ITEM_PARAM, Integer.class);
		if (maxItems == null) {
			maxItems = new Integer(10);
		}
		firstItem = (Integer)request.getParameter(FIRST_ITEM_PARAM, Integer.class);
		if (firstItem == null) {
			firstItem = new Integer(0);
		}
		
		includeTitles = (Boolean)request.getParameter(INCLUDE_TITLES_PARAM, Boolean.class);
		if (includeTitles == null) {
			includeTitles = new Boolean(true);
		}
		
		includeDefIds = (Boolean)request.getParameter(INCLUDE_DEFINITION_IDS, Boolean.class);
		if (includeDefIds == null) {
			includeDefIds = new Boolean(true);
		}
		
		includeDefLabels = (Boolean)request.getParameter(INCLUDE_DEFINITION_LABELS, Boolean.class);
		if (includeDefLabels == null) {
			includeDefLabels = new Boolean(true);
		}
		
		// ACEs are required. A null or empty array is rejected before any HQL is built.
		aces = (ACE[])request.getParameter(ACES_PARAM, ACE[].class);
		if ((aces == null) || (aces.length == 0)) {
			throw new QueryException("Worklist query must have at least 1 ACE");
		}
		
		ordering = (String)request.getParameter(ORDERING_PARAM, String.class);
		// Only SORT_ASCENDING produces " asc". Any other value gives descending order.
		sortDirection = (Integer)request.getParameter(SORT_DIRECTION_PARM, Integer.class);
		if (sortDirection == null) {
			sortDirection = new Integer(WorklistQuery.SORT_ASCENDING);
		}
		expandUser = (Boolean)request.getParameter(EXPAND_USER_PARAM, Boolean.class);
		if (expandUser == null) {
			expandUser = Boolean.FALSE;
		}
	}
	
	private String getHQLString(List parms, List types) {
		
		
		StringBuffer buf = new StringBuffer();

		
		buf.append("select p ");
		buf.append("from HibProcess p ");
		buf.append("join p.ACL acl, ");
		buf.append("where p.state = 2"); //only running processes
		
		//now for the ACEs
	  	buf.append(" and  ( ");

		// ACE clauses are joined with " or " inside one parenthesised group, so two ACEs give "( A
		// or B )". A process qualifies if it matches any ACE and also passes the state filter.
		for (int i=0; i < aces.length; i++){ 

			ACE ace = aces[i];
			String aceHql = createACEHQL(ace, expandUser, parms, types);	
						
			if (i > 0) {
				buf.append(" or ");
			}
			buf.append(aceHql);
		}
	
		buf.append(" ) ");
		
		// A null result, from a missing or unknown ordering symbol, leaves out the order by
		// clause, and sortDirection is then ignored.
		String hqlOrderingString = getHQLOrderingString();
		
		
		if (hqlOrderingString != null) {
			buf.append(" order by " + hqlOrderingString);
			if( sortDirection.intValue() == WorklistQuery.SORT_ASCENDING) {
				buf.append(" asc");
			}
			else {
				buf.append(" desc ");
			}
		}
			
		if (log.isDebugEnabled()) {
			log.debug("WorklistQuery: " + buf.toString());
		}
		
		return buf.toString();
				
	}
	
	private String createACEHQL(ACE ace, Boolean expandUser, List parms, List types){
	
		// The shared helper builds the clause text and appends the clause's parameters and types
		// to the same lists, which keeps their positions in step with the query text.
		StringBuffer buf = GeneralQueryHandler.createACEHQL(ace, expandUser, parms, types);
		return buf.toString();
	}
	
		
	
	/**
	 * The title comes from each result's root process. It is the root's label when the root has no
	 * definition or when its label differs from the definition's label. Otherwise it is the index
	 * value of the root's first operand labelled "Process Title", and there is no entry when no
	 * such operand exists.
	 */
	private Map createTitleMap(List hibProcesses) 
	throws HibernateException {
		
		HashMap titles = new HashMap();
		
		Iterator iter = hibProcesses.iterator();
		 
		while (iter.hasNext()) {
			HibProcess p = (HibProcess) iter.next();
			HibProcess root = p.getRootProcess();
			
			HibProcess defProcess = root.getProcessDefinition();
			//if the definition is null or if there is no subprocess,
			//set as title the label (% this will most likely be a def)
			if (defProcess == null) {
				titles.put(p.getReactorObjectId(), root.getLabel());
				continue;
			}
			
			if(! root.getLabel().equals(defProcess.getLabel())) {
				titles.put(p.getReactorObjectId(), root.getLabel());
				continue;
			}
			
			Iterator operIter = root.getOperands().iterator();
			while (operIter.hasNext()) {
				
				HibOperand o = (HibOperand) operIter.next();
				if (o.getLabel().equals("Process Title")) {
					titles.put(p.getReactorObjectId(), o.getIndexValue());
					break;
				}
			}			
		}
		
		return titles;
	}
	
	private Map createDefIdsMap(List hibProcesses) throws HibernateException {
		
		HashMap defs = new HashMap();
		
		Iterator iter = hibProcesses.iterator();
		while (iter.hasNext()) {
			HibProcess p = (HibProcess) iter.next();
			HibProcess root = p.getRootProcess();
			HibProcess def = root.getProcessDefinition();
			// The value is null when the root process has no definition, so callers must tell a
			// null value apart from a missing key.
			defs.put(p.getReactorObjectId(), def == null ? null : def.getReactorObjectId());
		}
		
		return defs;
	}
	
	private Map createDefLabelsMap(List hibProcesses) throws HibernateException {
		
		HashMap defs = new HashMap();
		
		Iterator iter = hibProcesses.iterator();
		while(iter.hasNext()) {
			HibProcess p = (HibProcess) iter.next();
			HibProcess root = p.getRootProcess();
			HibProcess def = root.getProcessDefinition();
			// Same rule as createDefIdsMap, but storing the definition's label instead of its id.
			defs.put(p.getReactorObjectId(), def == null ? null : def.getLabel());
		}
		
		return defs;
	}
	
	public Map getDefIdsMap() {
		return this.defIdsMap;
	}
	
	public Map getDefLabelsMap() {
		return this.defLabelsMap;
	}
	
	public Map getTitleMap() {
		
		return this.titleMap;
	}
	
	//maps the requested ordering symbol to an HQL ordering property
	private String getHQLOrderingString() {
		
		// The process-title ordering sorts by the root process label, not by the title computed in
		// createTitleMap. Symbols that match none of the constants give null.
		String orderingSymbol = ordering;
		
		if (WorklistQuery.ORDER_START_DATE.equals(orderingSymbol)) {
			return "startDate";
		}
		
		else if (WorklistQuery.ORDER_END_DATE.equals(orderingSymbol)) {
			return "endDate";
		}
		
		else if (WorklistQuery.ORDER_PROCESS_TITLE.equals(orderingSymbol)) {
			return "p.rootProcess.label";
		}
		
		else if (WorklistQuery.ORDER_ID.equals(orderingSymbol)) {
			return "reactorObjectId";
		}
		
		else if (WorklistQuery.ORDER_DEF_LABEL.equals(orderingSymbol)) {
			return "p.rootProcess.processDefinition.label";
		}
		
		else if (WorklistQuery.ORDER_ACTIVITY_LABEL.equals(orderingSymbol)) {
			return "label";
		}
		
		else {
			return null;
		}
				
	}

}
