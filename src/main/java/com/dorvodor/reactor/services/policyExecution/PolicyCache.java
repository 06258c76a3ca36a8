package com.dorvodor.reactor.services.policyExecution;

import com.dorvodor.i18n.Localizer;
import com.dorvodor.reactor.ReactorEvent;
import com.dorvodor.reactor.ReactorObjectId;
import com.dorvodor.reactor.processMediation.Policy;
import com.dorvodor.reactor.services.ServiceRequestObj;
import com.dorvodor.reactor.services.ServiceResponseObj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves Policies from the ProcessObjectService for the policy execution
 * beans.  Nothing is kept between calls, so a changed Policy is seen at once.
 */
public class PolicyCache {

    private static Log log = LogFactory.getLog(PolicyCache.class);

    /**
     * Returns the Policies in the specified scope that the event triggers,
     * sorted by label.
     *
     * @param event The triggering ReactorEvent.
     * @param scope The id of the process whose Policies are searched; null
     * for the root-level Policies.
     * @return A List of Policy, or null if the query failed.
     */
    public List retrieve(ReactorEvent event, ReactorObjectId scope) {
        ServiceRequestObj request = new ServiceRequestObj("process_object_query", "PolicyCache");
        request.setParameter("type", "policies_in_scope");
        request.setParameter("scopeNodeId", scope);

        ServiceResponseObj response = request.send("ProcessObjectService");

        if (response.failed()) {
            log.error(Localizer.localizeWithParams("LsBpmErrors", "error.policyQuery.fmt",
                    new Object[] { request.getType(), response }));
            return null;
        }

        List policies = new ArrayList();
        Set candidates = (Set) response.getReturnValue("resultSet", Set.class);

        if (candidates != null) {
            for (Iterator i = candidates.iterator(); i.hasNext();) {
                Policy p = (Policy) i.next();

                if (p.isTriggeredBy(event)) {
                    policies.add(p);
                }
            }
        }

        Collections.sort(policies, new PolicyExecutionAgent.PolicyComparator());

        return policies;
    }

    /**
     * Returns the Policy with the specified id.
     *
     * @param id The id of the Policy.
     * @return The Policy, or null if it could not be retrieved.
     */
    public Policy retrieve(ReactorObjectId id) {
        ServiceRequestObj request = new ServiceRequestObj("process_object_get", "PolicyCache");
        request.setParameter("id", id.getId());
        request.setParameter("type", Policy.class);

        ServiceResponseObj response = request.send("ProcessObjectService");

        if (response.failed()) {
            if (log.isDebugEnabled()) {
                log.debug("Policy " + id + " not retrieved: " + response);
            }

            return null;
        }

        return (Policy) response.getReturnValue("object", Policy.class);
    }
}
