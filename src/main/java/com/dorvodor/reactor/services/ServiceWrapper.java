package com.dorvodor.reactor.services;

import com.dorvodor.i18n.Localizer;
import com.dorvodor.reactor.LabelPath;
import com.dorvodor.reactor.LabelPathIterator;
import com.dorvodor.reactor.ReactorObjectId;
import com.dorvodor.reactor.ReactorProperties;
import com.dorvodor.reactor.event.distribution.DistributionException;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Superclass of the service wrappers.  A wrapper hands a request to its
 * service bean, which runs in process (deploy type 2) or as an EJB.  This
 * class reads the services configuration file and runs the requests that
 * name a process one at a time per root process.
 */
public abstract class ServiceWrapper {

    /**
     * The services configuration file, read from the classpath.  Its keys are
     * <code>deploy.type</code>, <code>jndi.prefix</code> and
     * <code>retries.for.concurrent.modification</code>.
     */
    public static final String SERVICES_PROPERTIES = "ReactorServices.properties";

    private static Log log = LogFactory.getLog(ServiceWrapper.class);

    private static Properties servicesProperties;

    /**
     * Handles a request with the wrapped service.
     * @param requestObj The request.
     * @return The service's response.
     */
    public abstract ServiceResponseObj handleRequest(ServiceRequestObj requestObj);

    /**
     * Retrieve the Log of the service wrappers.
     */
    public static Log getLog() {
        return log;
    }

    /**
     * Retrieve a property of the services configuration file.
     * @param key The name of the property.
     * @return The trimmed value.
     * @throws ServiceLookupException if the file or the property is missing.
     */
    public static String getReactorServicesProperty(String key) throws ServiceLookupException {
        synchronized (ServiceWrapper.class) {
            if (servicesProperties == null) {
                servicesProperties = ReactorProperties.getProperties(SERVICES_PROPERTIES);
            }
        }
        String value = servicesProperties.getProperty(key);
        if (value == null) {
            throw new ServiceLookupException(Localizer.localizeWithParams("LsBpmErrors",
                    "error.propertyConfig.fmt", key, SERVICES_PROPERTIES));
        }
        return value.trim();
    }

    /**
     * Retrieve the deploy type: 2 runs the service beans in process,
     * any other value looks them up as EJBs.
     * @throws ServiceLookupException if the type is missing or not a number.
     */
    public static int getDeployType() throws ServiceLookupException {
        String value = getReactorServicesProperty("deploy.type");
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ServiceLookupException("deploy.type is not a number: " + value);
        }
    }

    /**
     * Retrieve the prefix of the JNDI names of the service homes
     * (<code>&lt;prefix&gt;local/lsbpm/&lt;Service&gt;</code>).
     * @throws ServiceLookupException if the prefix is not configured.
     */
    public String getJNDIPrefix() throws ServiceLookupException {
        return getReactorServicesProperty("jndi.prefix");
    }

    /**
     * Checks if the request must be run through {@link #serializeRequest}.
     * @return false; wrappers of services that change processes override this.
     */
    public boolean shouldSerializeRequest(ServiceRequestObj requestObj) {
        return false;
    }

    /**
     * Handles the request under the lock of its serialization value, so that
     * requests for the same root process run one at a time.  There are no
     * distribution nodes, so the request is always handled locally.
     * @return The service's response, or 500 if the request cannot be serialized.
     */
    public ServiceResponseObj serializeRequest(ServiceRequestObj requestObj) {
        try {
            return (ServiceResponseObj) new SerializableServiceRequest(this, requestObj).handleLocally();
        } catch (DistributionException e) {
            log.error("Error serializing request " + requestObj.getType(), e);
            return new ServiceResponseObj(500, e);
        }
    }

    /**
     * Retrieve the value whose requests run one at a time.
     * @return The root process identifier of the request.
     * @throws DistributionException if the request names no process.
     */
    public String getSerializationValue(ServiceRequestObj requestObj) throws DistributionException {
        return getRootProcessIdentifier(requestObj);
    }

    /**
     * Checks if the request names a process by an <code>id</code> or a
     * <code>labelPath</code> parameter.
     */
    protected boolean requestContainsProcessIdentifier(ServiceRequestObj requestObj) {
        return requestObj.getParameter("id") != null
            || requestObj.getParameter("labelPath") != null;
    }

    /**
     * Retrieve the identifier of the root process the request names: the
     * root part (before the first {@link ReactorObjectId#SEPARATOR}) of the
     * <code>id</code> parameter (a String or a ReactorObjectId) or of the
     * default root of the <code>labelPath</code> parameter, else the first
     * (root) label of that path.
     * @throws DistributionException if the request names no process.
     */
    protected String getRootProcessIdentifier(ServiceRequestObj requestObj) throws DistributionException {
        Object id = requestObj.getParameter("id");
        LabelPath path = (LabelPath) requestObj.getParameter("labelPath", LabelPath.class);
        if (id == null && path != null && path.getDefaultRoot() != null) {
            id = path.getDefaultRoot();
        }
        if (id != null) {
            String root = id.toString();
            int separator = root.indexOf(ReactorObjectId.SEPARATOR);
            return separator < 0 ? root : root.substring(0, separator);
        }
        if (path != null) {
            LabelPathIterator labels = new LabelPathIterator(path);
            if (labels.hasNext()) {
                return labels.next();
            }
        }
        throw new DistributionException("Request " + requestObj.getType() + " names no process");
    }
}
