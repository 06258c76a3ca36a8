/*
 * Handles policy execution requests for an EJB service. ejbCreate must run before any request is
 * handled: it loads configuration and builds the policy cache, a throwable table and a
 * PolicyExecutor configured with BSF properties and logging handlers. handleRequest dispatches on
 * the request type. It answers a ping directly, sends events to event, which runs each policy the
 * cache returns for an event and its scope node, and sends execute requests to execute, which runs
 * one cached policy chosen by id. Both paths end in the private execute, which fetches a system
 * token from the authentication service for each run and passes the policy, event and handlers to
 * the executor.
 */
package com.dorvodor.reactor.services.policyExecution;

import com.dorvodor.i18n.Localizer;
import com.dorvodor.reactor.ReactorEvent;
import com.dorvodor.reactor.ReactorObjectId;
import com.dorvodor.reactor.processMediation.Policy;
import com.dorvodor.reactor.services.OgsServiceBean;
import com.dorvodor.reactor.services.ServiceLookupException;
import com.dorvodor.reactor.services.ServiceRequestObj;
import com.dorvodor.reactor.services.ServiceResponseObj;
import com.dorvodor.reactor.services.ServiceWrapper;
import com.dorvodor.util.ErrorHandler;
import com.dorvodor.util.ExceptionHandler;
import com.dorvodor.util.UniqueId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.Subject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PolicyExecutionServiceBean extends OgsServiceBean {

    /**
     * When non-null, handleRequest answers every request with a 502 carrying this text instead of
     * dispatching it.
     */
    protected String initFailed = null;

    protected String securityConfig = null;

    /**
     * Queried by event and scope node in event, and by policy id in execute; it is null until
     * ejbCreate builds it.
     */
    protected PolicyCache pCache = null;

    protected PolicyExecutor exec = null;

    /**
     * Handed to the executor when it is constructed, so the executor and this bean share the same
     * map.
     */
    protected HashMap throwableTable = null;

    protected BsfProperties bsfProperties = null;

    /** The Log object for this class. */
    private Log log = LogFactory.getLog(PolicyExecutionServiceBean.class);

    /**
     * Creates a new PolicyExecutionServiceBean object.
     */
    public PolicyExecutionServiceBean() {
        super();
    }

    /**
     * The name of the service.
     *
     * @return The name of the service.
     */
    public String getName() {
        return "PolicyExecutionService";
    }

    /** {@inheritDoc} */
    public void ejbCreate() {
        // Configuration is loaded before the cache and executor are created.
        loadConfig();

        boolean useThreads = false;

        try {
            if (ServiceWrapper.getDeployType() == 2) {
                useThreads = false;
            }
        } catch (ServiceLookupException e) {
            // A lookup failure is only logged; threading stays off and creation continues.
            log.error("Unable to get deployment type for policy thread config.", e);
        }

        // Load the BSF properties
        bsfProperties = new BsfProperties();

        pCache = new PolicyCache();
        throwableTable = new HashMap();

        //
        // Create an instance of PolicyExecutor for use with this service
        //
        exec = new PolicyExecutor("Executing Policies", throwableTable);
        exec.setUseThread(useThreads);
        exec.setBsfProperties(bsfProperties);

        // These executor-wide handlers log Errors and Exceptions with the current thread's name;
        // separate per-run handlers are supplied on each call in the private execute.
        ErrorHandler erh = new ErrorHandler() {
                public void handle(Error er) {
                    log.error(Localizer.localizeWithParams("LsBpmErrors", "error.policyThreadError.fmt",
                            Thread.currentThread().getName(), er.toString()));
                }
            };

        exec.setErrorHandler(erh);

        ExceptionHandler exh = new ExceptionHandler() {
                public void handle(Exception ex) {
                    log.error(Localizer.localizeWithParams("LsBpmErrors", "error.policyThreadException.fmt",
                            Thread.currentThread().getName(), ex.toString()));
                }
            };

        exec.setExceptionHandler(exh);
    }

    /** {@inheritDoc} */
    public ServiceResponseObj handleRequest(ServiceRequestObj request) {
        String requestType = request.getType();

        // A recorded initialisation failure skips dispatch entirely, but the 502 response still
        // goes through setEJBRollback like a dispatched one.
        if (initFailed != null) {
            ServiceResponseObj response = new ServiceResponseObj(502, initFailed);
            setEJBRollback(response);

            return response;
        }

        ServiceResponseObj response = null;

        // Types are matched exactly; any unrecognised type gets a 405 that echoes the type
        // received.
        if (requestType.equals("policy_execution_ping")) {
            response = new ServiceResponseObj(200);
        } else if (requestType.equals("policy_execution_event")) {
            response = event(request);
        } else if (requestType.equals("policy_execution_execute")) {
            response = execute(request);
        } else {
            response = new ServiceResponseObj(405,
                    "Request type was: " + requestType);
        }

        // Every dispatched response, success or failure, passes through setEJBRollback before it
        // is returned.
        setEJBRollback(response);

        return response;
    }

    /**
     * Execute the policies that apply to the event in the request.
     *
     * @param request The request.
     * @return The response.
     */
    public ServiceResponseObj event(ServiceRequestObj request) {
        try {
            ReactorEvent event = (ReactorEvent) request.getParameter("event", ReactorEvent.class);

            // A missing event parameter yields a 404 response rather than an exception.
            if (event == null) {
                return new ServiceResponseObj(404,
                        "request to Policy Execution Service did not contain an 'event'");
            }

            ReactorObjectId scopeNodeId = event.getScopeNodeId();
            List applicablePolicies = pCache.retrieve(event, scopeNodeId);

            // A null list is reported as a query failure (500); an empty list falls through and
            // returns 200 with nothing run.
            if (applicablePolicies == null) {
                return new ServiceResponseObj(500,
                        "Error querying for all policies");
            }

            if (log.isDebugEnabled()) {
                log.debug("PolicyExecutionService received event '" + event +
                    "' and retrieved " + applicablePolicies.size() + " Policies for " +
                    "execution.");
            }

            // Instantiation failures are collected so one bad policy does not stop the rest. For
            // example, with three policies where the second fails, the third still runs and the
            // result is a 500 listing that one failure. Any other exception leaves the loop and
            // reaches the outer catch.
            Set errorSet = new HashSet(); // buffer up errors
            Iterator i = applicablePolicies.iterator();

            while (i.hasNext()) {
                Policy p = (Policy) i.next();

                try {
                    execute(p, event);
                } catch (PolicyInstantiationException e) {
                    errorSet.add(e);
                }
            }

            if (!errorSet.isEmpty()) {
                return new ServiceResponseObj(500,
                        "some Policies were not executed: " + errorSet);
            }

            return new ServiceResponseObj(200);
        } catch (Exception e) {
            return new ServiceResponseObj(500, e);
        }
    }

    /**
     * Execute a policy. The policy to execute must be attached to the request or it
     * must already be in the service's cache.
     *
     * @param request The request.
     * @return The response.
     */
    public ServiceResponseObj execute(ServiceRequestObj request) {
        try {
            ReactorObjectId id = (ReactorObjectId) request.getParameter("policy", ReactorObjectId.class);
            // The event is not checked here, so a null event is passed to the executor as is.
            ReactorEvent event = (ReactorEvent) request.getParameter("event", ReactorEvent.class);

            if (id == null) {
                return new ServiceResponseObj(404,
                        "execute request" + " to Policy Execution Service did not contain the id of the" +
                        " policy to execute.  This parameter should have been stored" +
                        " under the key 'policy'.");
            }

            // See if the policy is in the cache
            Policy p = pCache.retrieve(id);

            // The policy is looked up only in the cache, and an unknown id returns 420.
            if (p == null) {
                return new ServiceResponseObj(420,
                        "Could not retrieve a Policy " +
                        "with id '" + id + "'.  " + "Verify that the id is correct.");
            }

            try {
                execute(p, event);
            } catch (PolicyInstantiationException e) {
                return new ServiceResponseObj(500,
                        e);
            }

            return new ServiceResponseObj(200);
        } catch (Exception e) {
            return new ServiceResponseObj(500, e);
        }
    }

    /**
     * Execute a policy. The PolicyExectuor.execute(...) method is called.
     *
     * @param p The policy.
     * @param event The event to pass into the policy.
     */
    private void execute(Policy p, ReactorEvent event) throws PolicyException {
        // normally, you would pass the subject you got when you logged into
        // the application into AccessControlledScript.  We don't have one in
        // this case.
        Subject s = null;

        // The description joins the policy id with a fresh unique id, so each run can be told
        // apart in logs. Arguments are evaluated before the call, so if getAuthToken throws, the
        // policy never reaches the executor.
        exec.execute(p, event, "Policy: " + p.getId() + " Instantiation ID: " + UniqueId.getId(), s, getAuthToken(),
            new ErrorHandler() {
                public void handle(Error er) {
                    log.error(Localizer.localizeWithParams("LsBpmErrors", "error.policyExec.error.fmt",
                            er.toString()));
                }
            },
            new ExceptionHandler() {
                public void handle(Exception ex) {
                    log.error(Localizer.localizeWithParams("LsBpmErrors", "error.policyExec.exception.fmt",
                            ex.toString()));
                }
            });

    }

    /**
     * Get an administrative token for the Navigator
     * @return - a prebuilt administrative token.
     * @throws PolicyInstantiationException if there is an issue retrieving its token
     */
    protected String getAuthToken() throws PolicyInstantiationException {
        // A new token request is sent on each call and nothing is cached, so every policy run
        // makes one call to the authentication service.
        ServiceRequestObj request = new ServiceRequestObj("authentication_get_system_token", null);

        ServiceResponseObj response = request.send("AuthenticationService");

        // A failed response and a null token are both logged and thrown as
        // PolicyInstantiationException, which the callers treat as a per-policy failure.
        if (response.failed()) {
            String message = Localizer.localizeWithParams("LsBpmErrors",
                    "error.policyExec.getSystemToken.fmt", response);
            log.error(message);
            throw new PolicyInstantiationException(message);
        }

        String authToken = (String) response.getReturnValue("authentication_token", String.class);

        if (authToken == null) {
            String message = Localizer.localize("LsBpmErrors", "error.policyExec.nullToken.txt");
            log.error(message);
            throw new PolicyInstantiationException(message);
        }

        return authToken;
    }

}
