/*
 * Wraps a service request so that the distribution layer can run it either in this JVM or on a
 * remote node. Locally, requests with the same serialization value run one at a time. generateLock
 * finds or creates a shared Lock in the static locks table and counts the caller as a user. The
 * caller synchronizes on that Lock and runs the service, and releaseLock lowers the count and
 * drops the entry when it reaches zero. Remotely, the request is transformed, and a front desk
 * bean is looked up through the node's JNDI properties, created, called and then removed.
 */
package com.dorvodor.reactor.services;

import com.dorvodor.reactor.event.distribution.DistributableEventI;
import com.dorvodor.reactor.event.distribution.DistributionException;
import com.dorvodor.reactor.event.distribution.NodeI;
import com.dorvodor.reactor.frontDesk.EJBFrontDesk;
import com.dorvodor.reactor.frontDesk.EJBFrontDeskHome;
import com.dorvodor.reactor.requests.ReactorRequest;
import com.dorvodor.reactor.requests.ServiceRequestTransformer;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Map;

import javax.ejb.CreateException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>A serialized service request.  Requests are handled locally under
 * a lock keyed by the serialization value given in the request, or
 * forwarded to a remote front desk.
 * </p>
 */

public class SerializableServiceRequest implements DistributableEventI {
    protected static Log logger = LogFactory.getLog(
            SerializableServiceRequest.class);

    /**
     * Static table shared by every instance, keyed by serialization value. An entry stays only
     * while its Lock has at least one user. setLocks replaces the table for all instances.
     */
    protected static Map locks = new Hashtable();

    protected ServiceWrapper service = null;

    protected ServiceRequestObj request = null;

    protected String serializationValue = null;

    public static Map getLocks() {
        return locks;
    }

    public static Log getLogger() {
        return logger;
    }

    public static void setLocks(Map map) {
        locks = map;
    }

    public static void setLogger(Log log) {
        logger = log;
    }

    public SerializableServiceRequest(ServiceWrapper service,
                                      ServiceRequestObj request)
            throws DistributionException {

        this.setService(service);
        this.setRequest(request);
        // The service derives the key from the request here. The distribution code and the lock
        // key both depend on it, so a null value makes getDistributionCode throw
        // NullPointerException.
        this.setSerializationValue(service.getSerializationValue(request));
    }

    /**
     * @return Returns the serializationValue.
     */
    public String getSerializationValue() {
        return serializationValue;
    }

    /**
     * @return Returns the request.
     */
    public ServiceRequestObj getRequest() {
        return request;
    }

    /**
     * @return Returns the service.
     */
    public ServiceWrapper getService() {
        return service;
    }

    /**
     * @param string The serializationValue to set.
     */
    public void setSerializationValue(String string) {
        serializationValue = string;
    }

    /**
     * @param obj The request to set.
     */
    public void setRequest(ServiceRequestObj obj) {
        request = obj;
    }

    /**
     * @param wrapper The service to set.
     */
    public void setService(ServiceWrapper wrapper) {
        service = wrapper;
    }

    /* (non-Javadoc)
     * @see com.dorvodor.reactor.event.distribution.DistributableEventI#getDistributionCode()
     */
    public int getDistributionCode() throws DistributionException {
        // Equal serialization values always give equal codes. Different values may still collide.
        return this.getSerializationValue().hashCode();
    }

    /* (non-Javadoc)
     * @see com.dorvodor.reactor.event.distribution.DistributableEventI#handleLocally()
     */
    public Object handleLocally() throws DistributionException {
        Object resp = null;
        // The user count is raised before this thread waits on the monitor, so the table entry
        // cannot be removed while the thread is blocked. For example, A holds "x" with users=1,
        // and B arrives, raises users to 2 and blocks. When A releases, users drops to 1 and B
        // finds the same Lock still registered.
        Lock lockObj = this.generateLock();

        synchronized (lockObj) {
            // Puts the same Lock under its key again; generateLock has already stored it.
            this.lock(lockObj);

            if (this.getLogger().isDebugEnabled()) {
                this.getLogger().debug("Handle request locally..." +
                                       this.getRequest().getType());
                this.getLogger().debug("Serialization value: " +
                                       this.getSerializationValue());
                this.getLogger().
                        debug("Thread value: " + Thread.currentThread());
            }

            resp = this.getService().handleRequest(this.getRequest());
            this.releaseLock();
        }
        return resp;
    }

    /* (non-Javadoc)
     * @see com.dorvodor.reactor.event.distribution.DistributableEventI#handleRemotely(com.dorvodor.reactor.event.distribution.NodeI)
     */
    public Object handleRemotely(NodeI node) throws DistributionException {
        if (this.getLogger().isInfoEnabled())
            this.getLogger().info("Handle request remotely (" +
                                  node.getJndiName() + ")[" +
                                  this.getSerializationValue() + "]");

        ReactorRequest request = null;
        try {
            // Any transformation error is logged with its cause and rethrown as a
            // DistributionException naming the request type.
            request =
                    ServiceRequestTransformer.transform(this.getRequest());
        } catch (Exception e) {
            this.getLogger().
                    error("Problem transforming request...", e);
            throw new DistributionException(
                    "Unable to transform the service request (" +
                    this.getRequest().getType() + ")");
        }

        Context context = null;
        EJBFrontDesk frontDesk = null;
        try {
            // Uses the node's own JNDI properties, so the lookup reaches that node's naming
            // service instead of the local default.
            context = new InitialContext(node.getJndiProperties());

            Object remoteReference = context.lookup(node.getJndiName());

            EJBFrontDeskHome frontDeskHome =
                    (EJBFrontDeskHome)PortableRemoteObject.narrow(
                            remoteReference,EJBFrontDeskHome.class);

            frontDesk = frontDeskHome.create();

            // The finally block still runs after this return, removing the bean and closing the
            // context.
            return frontDesk.handleRequest(request);
        } catch (NamingException e) {
            this.getLogger().error("Problem handling request remotely (" +
                                   node.getJndiName() + "...", e);
            throw new DistributionException(
                    "Unable to get a reference to front desk home (" +
                    node.getJndiName() + ")" + e);
        } catch (CreateException e) {
            this.getLogger().error("Problem handling request remotely (" +
                                   node.getJndiName() + "...", e);
            throw new DistributionException(
                    "Unable to create a front desk (" + node.getJndiName() +
                    ")" + e);
        } catch (RemoteException e) {
            this.getLogger().error("Problem handling request remotely (" +
                                   node.getJndiName() + "...", e);
            throw new DistributionException(
                    "Unable to communicate with front desk (" +
                    node.getJndiName() + ")" + e);
        } finally {
            // Cleanup errors are ignored so they cannot replace the returned result or the
            // DistributionException already being thrown.
            if (frontDesk != null) {
                try {
                    frontDesk.remove();
                } catch (Exception ignore) {
                }
            }
            if (context != null) {
                try {
                    context.close();
                } catch (NamingException ignore) {
                }
            }
        }
    }

    /**
     * Looks up the node's front desk home through a default InitialContext, without the node's
     * JNDI properties, and leaves the context open.
     */
    protected EJBFrontDeskHome getFrontDeskHome(NodeI node)
            throws NamingException {
        Context context =
                new InitialContext();

        Object remoteReference =
                context.lookup(node.getJndiName());

        return (EJBFrontDeskHome)PortableRemoteObject.narrow(
                        remoteReference,EJBFrontDeskHome.class);
    }

    /**
     * Creates the Lock only for the first request with a given key; later requests with the same
     * key share it. For example, three concurrent requests for "x" leave one entry with users=3.
     */
    protected synchronized Lock generateLock() {
        Lock lck = null;

        // Locking the table makes the check-then-put and the count increment one step with respect
        // to releaseLock.
        synchronized (getLocks()) {
            if (getLocks().containsKey(this.getSerializationValue())!=true) {
                getLocks().put(this.
                        getSerializationValue(),new Lock(this.
                        getSerializationValue()));
            }

            lck = (Lock)getLocks().get(this.getSerializationValue());
            lck.users++;
        }
        if (logger.isDebugEnabled())
            logger.debug("New lock table size: "+getLocks().size());

        return lck;
    }

    protected synchronized void lock(Lock lock) {
        getLocks().put(this.getSerializationValue(),lock);
    }

    protected synchronized void releaseLock() {
        synchronized (getLocks()) {
            Lock lck = (Lock)getLocks().get(this.getSerializationValue());
            // The count drops once per finished request, and the entry is removed at zero. With
            // users=2, the first release leaves the entry with users=1, and the second removes it,
            // so the table holds only keys in use.
            if (--lck.users == 0)
                getLocks().remove(this.getSerializationValue());
        }
    }

    // a lock
    protected class Lock {
        protected String name = null;

        // the requests that hold or wait for this lock
        protected int users = 0;

        protected Lock(String name) {
            this.setName(name);
        }

        /**
         * @return Returns the name.
         */
        public String getName() {
            return name;
        }

        /**
         * @param string The name to set.
         */
        public void setName(String string) {
            name = string;
        }

        public String toString(String indent) {
            // Prints the enclosing request's serialization value, which matches the lock name when
            // the lock came from generateLock. The indent argument is not used.
            return "Lock {" + SerializableServiceRequest.this.getSerializationValue() +
                    "}";
        }

    }

}
