package com.dorvodor.reactor.services.processCommand;

import com.dorvodor.i18n.Localizer;
import com.dorvodor.reactor.FindHibernate;
import com.dorvodor.reactor.LabelPath;
import com.dorvodor.reactor.ReactorProperties;
import com.dorvodor.reactor.processMediation.Process;
import com.dorvodor.reactor.processMediation.hibernate.HibProcess;
import com.dorvodor.reactor.services.OgsServiceBean;
import com.dorvodor.reactor.services.ServiceRequestObj;
import com.dorvodor.reactor.services.ServiceResponseObj;
import com.dorvodor.reactor.services.processObject.ProcessObjectServiceWrapper;

import java.util.Iterator;
import java.util.Set;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Process Command Service, the user-facing way to create, instantiate,
 * delete and purge processes.  Creation, deletion and purging are forwarded
 * to the ProcessObjectService, which accepts them only from this service.
 */
public class ProcessCommandServiceBean extends OgsServiceBean {
    private static Log log = LogFactory.getLog(ProcessCommandServiceBean.class);

    /**
     * The session factory of the ProcessObjectService.
     */
    private SessionFactory hibernate;

    /**
     * Why the start failed, or null.  Every request then answers 502.
     */
    private String initFailed;

    public String getName() {
        return "ProcessCommandService";
    }

    /**
     * Gets the Hibernate session factory named by the
     * <code>hibernate.session-factory.jndi-name</code> property of
     * ProcessObjectService.properties.
     */
    public void ejbCreate() {
        String name = ReactorProperties.getProperties("ProcessObjectService.properties")
                .getProperty("hibernate.session-factory.jndi-name");
        hibernate = name == null ? null : FindHibernate.getSessionFactory(name);
        if (hibernate == null) {
            initFailed = Localizer.localize("LsBpmErrors", "error.hibernateLookup.fmt");
            log.error(initFailed);
        }
    }

    /**
     * Handles a request for the Process Command Service:
     * <ul>
     * <li><code>process_command_ping</code>: 200.
     * <li><code>process_command_create</code>, <code>process_command_delete</code>,
     * <code>process_command_purge</code>: the parameters are sent to the
     * ProcessObjectService as <code>process_object_create</code>,
     * <code>_delete</code> or <code>_purge</code>, and its response is answered.
     * <li><code>process_command_instantiate</code>: see {@link #instantiate}.
     * </ul>
     * Other types answer 405, exceptions 500 and a failed start 502.
     */
    public ServiceResponseObj handleRequest(ServiceRequestObj requestObj) {
        ServiceResponseObj result;
        String type = requestObj.getType();

        try {
            if (initFailed != null) {
                result = new ServiceResponseObj(502, initFailed);
            } else if ("process_command_ping".equals(type)) {
                result = new ServiceResponseObj(200, "Ping request received.");
            } else if ("process_command_create".equals(type)) {
                result = forward(requestObj, "process_object_create");
            } else if ("process_command_instantiate".equals(type)) {
                result = instantiate(requestObj);
            } else if ("process_command_delete".equals(type)) {
                result = forward(requestObj, "process_object_delete");
            } else if ("process_command_purge".equals(type)) {
                result = forward(requestObj, "process_object_purge");
            } else {
                result = new ServiceResponseObj(405,
                       "Unrecognized request type '" + type + "'");
            }
        } catch (Exception e) {
            result = new ServiceResponseObj(500, e);
        }
        setEJBRollback(result);
        return result;
    }

    /**
     * Sends the request's parameters, with <code>sender</code> set to this
     * service, to the ProcessObjectService as the given type.
     */
    protected ServiceResponseObj forward(ServiceRequestObj requestObj, String type) {
        ServiceRequestObj forwarded = new ServiceRequestObj(type, requestObj.getUserID());
        Iterator names = requestObj.getParameterNames().iterator();
        while (names.hasNext()) {
            String name = (String) names.next();
            forwarded.setParameter(name, requestObj.getParameter(name));
        }
        forwarded.setParameter("sender", getName());
        return forwarded.send("ProcessObjectService");
    }

    /**
     * Builds and saves a new instance of a process definition, given by the
     * <code>id</code> (String) or <code>labelPath</code> (LabelPath) parameter,
     * and labels it with the optional <code>label</code> parameter.
     * @return 200 with the new instance's <code>id</code> (String) and the
     * <code>object</code> that <code>process_object_get</code> answers for it
     * (populated by the optional <code>populationSpec</code> parameter);
     * 404 without exactly one id or labelPath, or when the process is not a
     * definition; 420 when there is no such process.
     */
    protected ServiceResponseObj instantiate(ServiceRequestObj requestObj) throws Exception {
        String id = (String) requestObj.getParameter("id", String.class);
        LabelPath path = (LabelPath) requestObj.getParameter("labelPath", LabelPath.class);
        if ((id == null) == (path == null)) {
            return new ServiceResponseObj(404, "Give either an id or a labelPath of a process definition.");
        }

        String newId;
        Session session = hibernate.openSession();
        try {
            ProcessObjectServiceWrapper pos = new ProcessObjectServiceWrapper();
            if (id == null) {
                Set ids = pos.labelPathToIdSet(session, path, Process.class, true);
                if (ids.size() != 1) {
                    return new ServiceResponseObj(ids.isEmpty() ? 420 : 404,
                            "The labelpath " + path + " resolves to " + ids.size() + " definitions.");
                }
                id = ids.iterator().next().toString();
            }
            HibProcess definition = (HibProcess) pos.get(session, id, Process.class);
            if (definition == null) {
                return new ServiceResponseObj(420, "No process has the id " + id);
            }
            if (!definition.isDefinition() || definition.getIsDeleted()) {
                return new ServiceResponseObj(404, "Process " + id + " is not a process definition.");
            }
            HibProcess process = new ProcessBuilder(definition).buildProcess(
                    (String) requestObj.getParameter("label", String.class));
            session.save(process);
            session.flush();
            newId = process.getReactorObjectId();
        } finally {
            try {
                session.close();
            } catch (HibernateException ignore) {
            }
        }

        ServiceRequestObj get = new ServiceRequestObj("process_object_get", requestObj.getUserID());
        get.setParameter("type", Process.class);
        get.setParameter("id", newId);
        get.setParameter("populationSpec", requestObj.getParameter("populationSpec"));
        ServiceResponseObj result = get.send("ProcessObjectService");
        result.setReturnValue("id", newId);
        return result;
    }
}
