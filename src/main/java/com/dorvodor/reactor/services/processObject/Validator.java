/*
 * Finds a mediation object by its reactor object id within the Hibernate session given to the
 * constructor, which is used for every query. Each typed lookup runs one HQL query and returns
 * null when nothing matches, or the first row when several do. getExistingObject tries the four
 * types in a fixed order and returns the first object found.
 */
package com.dorvodor.reactor.services.processObject;

import com.dorvodor.reactor.processMediation.hibernate.HibMediationObject;
import com.dorvodor.reactor.processMediation.hibernate.HibOperand;
import com.dorvodor.reactor.processMediation.hibernate.HibPolicy;
import com.dorvodor.reactor.processMediation.hibernate.HibProcess;
import com.dorvodor.reactor.processMediation.hibernate.HibStatus;

import java.util.List;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;

public class Validator {


	protected Session session;


	public Validator(Session session) {
		this.session = session;
	}
	

	/**
	 * The roid is bound as the single positional string parameter of the query.
	 */
	protected HibProcess getProcess(String roid) throws HibernateException {

		//query returns a collection of PPMS_U objects where
		//the the identifiers' object is equal to param roid
		List processes = session.find("from HibProcess as process where process.reactorObjectId = ?", 
				roid, Hibernate.STRING);

		if (processes.size() == 0) {
			return null;
		} else {
			// When several rows share the roid, the first row is still returned. Only the status,
			// operand and policy lookups print a message about it to standard output.
			if (processes.size() > 1) {
				//probably dont have uniqueness enforced.
				boolean warning = true; 	// configure a RT exception ?
			}
			return (HibProcess) processes.get(0);
		}
	
	}

	protected HibStatus getStatus(String roid) throws HibernateException {
		List statuses = session.find("from HibStatus as status where status.reactorObjectId = ?",
				roid, Hibernate.STRING);

		if (statuses.size() == 0) {
			return null;
		} else {
			if (statuses.size() > 1) {
				//probably dont have uniqueness enforced.
				System.out.println("Found more than one status for roid " + roid + "!");
			}
			return (HibStatus) statuses.get(0);
		}
	}

	protected HibOperand getOperand(String roid) throws HibernateException {
		List operands = session.find("from HibOperand as operand where operand.reactorObjectId = ?",
				roid, Hibernate.STRING);

		if (operands.size() == 0) {
			return null;
		} else {
			if (operands.size() > 1) {
				//probably dont have uniqueness enforced.
				System.out.println("Found more than one operand for roid " + roid + "!");
			}
			return (HibOperand) operands.get(0);
		}
	}

	protected HibPolicy getPolicy(String roid) throws HibernateException {
		List policies = session.find("from HibPolicy as policy where policy.reactorObjectId = ?",
				roid, Hibernate.STRING);

		if (policies.size() == 0) {
			return null;
		} else {
			if (policies.size() > 1) {
				//probably dont have uniqueness enforced.
				System.out.println("Found more than one policy for roid " + roid + "!");
			}
			return (HibPolicy) policies.get(0);
		}




	}
		/**
		 * The order matters. If the same roid exists for a process and for another type, the
		 * process is returned. A roid that matches nothing costs four queries.
		 */
		protected HibMediationObject getExistingObject(String roid) throws HibernateException {
		
	

			// check and return if null for object.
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
						

		// Null means the roid matched none of the four entity types.
		return null;
	}
	
	

	}
