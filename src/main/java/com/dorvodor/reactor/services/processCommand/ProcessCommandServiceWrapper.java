/*
 * Routes process-command requests either to one shared ProcessCommandServiceBean running in the
 * same JVM or to an EJB obtained through JNDI, depending on the deploy type. The constructor
 * prepares whichever path the deploy type selects, and handleRequest dispatches on the same value.
 * The overrides also tell the base class how requests are grouped for serialization.
 */
package com.dorvodor.reactor.services.processCommand;

import com.dorvodor.reactor.event.distribution.DistributionException;
import com.dorvodor.reactor.services.ServiceLookupException;
import com.dorvodor.reactor.services.ServiceRequestObj;
import com.dorvodor.reactor.services.ServiceResponseObj;
import com.dorvodor.reactor.services.ServiceWrapper;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class ProcessCommandServiceWrapper extends ServiceWrapper {

   /**
    * One bean shared by all wrappers, created at most once under the class lock and initialised
    * through ejbCreate before it is published.
    */
   private static ProcessCommandServiceBean nonEjbService = null;

   /**
    * Looked up once and reused by every later wrapper; each wrapper still calls create() for its
    * own ejbService.
    */
   private static ProcessCommandServiceHome ejbHome = null;

   private ProcessCommandService ejbService = null;

   /**
    * Field initialisers run after the superclass constructor, so the base class is already set up
    * when getDeployType is called.
    */
   private int deployType = this.getDeployType();

   public ProcessCommandServiceWrapper() throws ServiceLookupException {
      super();
      // deploy type 2 runs the service bean directly instead of through EJB
      if (deployType == 2) {
         synchronized (ProcessCommandServiceWrapper.class) {
            if (nonEjbService == null) {
               ProcessCommandServiceBean service = new ProcessCommandServiceBean();
               service.ejbCreate();
               nonEjbService = service;
            }
         }
      } else {
         if (ejbHome == null) {
            try {
               InitialContext initialContext = new InitialContext();
               Object ref = initialContext.lookup(getJNDIPrefix() + "local/lsbpm/ProcessCommandService");
               ejbHome = (ProcessCommandServiceHome) PortableRemoteObject.
               narrow(ref, ProcessCommandServiceHome.class);
            } catch (NamingException e) {
               // Both lookup and create failures are logged and rethrown as
               // ServiceLookupException, so callers see a single exception type.
               this.getLog().error("Error looking up Service", e);
               throw new ServiceLookupException("Error looking up Service: " + e);
            }   
         }
         
         try {
            ejbService = ejbHome.create();
         } catch (CreateException e) {
            this.getLog().error("Error looking up Service", e);
            throw new ServiceLookupException("Error looking up Service: " + e);
         }

      }

   }

   @Override
   public ServiceResponseObj handleRequest(ServiceRequestObj requestObj) {
      if (deployType == 2) {
         return nonEjbService.handleRequest(requestObj);
      } else {
         return ejbService.handleRequest(requestObj);
      }
   }
   
   /**
    * Requests are grouped for serialization by their root process identifier.
    */
   @Override
   public String getSerializationValue(ServiceRequestObj requestObj) 
   		throws DistributionException {      
      return getRootProcessIdentifier(requestObj);
   }

   /**
    * Requests with no type and ping requests are never serialized; any other request is serialized
    * only if it carries a process identifier.
    */
   @Override
   public boolean shouldSerializeRequest(ServiceRequestObj requestObj) {
      String requestType = requestObj.getType();
      if (requestType != null) {
         boolean eligibleForSerialization = true;
         if (requestType.equals("process_command_ping")) {
            eligibleForSerialization = false;
         }
         return eligibleForSerialization && 
         requestContainsProcessIdentifier(requestObj);
      } else {
         return false;
      }
   }
   
}
