/*
 * Base session bean for services. Subclasses supply getName and handleRequest, and they share two
 * helpers: config that is loaded lazily from a properties file named after the service, and a
 * rollback helper that marks the container transaction rollback-only when a response calls for it.
 */
package com.dorvodor.reactor.services;

import com.dorvodor.reactor.ReactorProperties;

import java.util.Properties;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Superclass for all service beans.
 *
 */

public abstract class OgsServiceBean implements SessionBean {
    protected Properties configProperties;
    protected SessionContext ejbContext;
    public void ejbCreate() {
    }

    public abstract String getName();

    public abstract ServiceResponseObj handleRequest(ServiceRequestObj
                                                     request);

    public void ejbActivate() {
    }

    public void ejbPassivate() {
    }

    public void ejbRemove() {
    }

    public void setSessionContext(SessionContext context) {
        ejbContext=context;
    }

    protected void loadConfig() {
        configProperties=ReactorProperties.getProperties(getName()+".properties");
    }

    protected String getConfig(String property) {
        // Properties are loaded on the first lookup, so getName must already return the service
        // name by then; a file named getName() + ".properties" is requested.
        if (configProperties==null)
            loadConfig();

        return configProperties.getProperty(property);
    }

    protected void setEJBRollback(ServiceResponseObj resp) {
        // Without a session context, no rollback is marked.
        if (ejbContext!=null&&shouldCauseRollback(resp)) {
            ejbContext.setRollbackOnly();
        }
    }

    protected boolean shouldCauseRollback(ServiceResponseObj serviceResponseObj) {
        // A null response counts as a failure, so it always forces rollback.
        if (serviceResponseObj!=null) {
            return serviceResponseObj.shouldCauseRollback();
        }

        return true;
    }

}
