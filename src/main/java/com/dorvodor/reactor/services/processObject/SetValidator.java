/*
 * Validator subclass built on a Hibernate session; its validate method takes a set and a map but
 * returns without checking either, so it never throws. A private helper turns mediation objects
 * into ReactorObjectId values.
 */
package com.dorvodor.reactor.services.processObject;

import com.dorvodor.reactor.ReactorObjectId;
import com.dorvodor.reactor.processMediation.hibernate.HibMediationObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.sf.hibernate.Session;

public class SetValidator extends Validator {

	public SetValidator(Session session) {
		super(session);
	}

	/**
	 *  Currently performs no validation.
	 */
	void validate(Set pmoList, Map newWRoids) throws SetValidationException {
	}

		/**
		 * Each element is cast to HibMediationObject, so any other type throws ClassCastException;
		 * an empty input gives an empty set.
		 */
		private Set convertToRoidSet(Set obs) {
		
				Set ids = new HashSet();
				Iterator iter = obs.iterator();
				while (iter.hasNext()) {
					HibMediationObject o = (HibMediationObject) iter.next();
					ids.add(new ReactorObjectId(o.getReactorObjectId()));
				}
		
				return ids;
	
		}
	
}
