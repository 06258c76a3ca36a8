package com.dorvodor.reactor.services.admin;

import com.dorvodor.i18n.Localizer;
import com.dorvodor.reactor.FailedRequestException;
import com.dorvodor.reactor.ReactorProperties;
import com.dorvodor.reactor.services.OgsServiceBean;
import com.dorvodor.reactor.services.ServiceRequestObj;
import com.dorvodor.reactor.services.ServiceResponseObj;
import com.dorvodor.util.license.FailedLicenseException;
import com.dorvodor.util.license.LicenseDecoder;
import com.dorvodor.util.license.OgsLicenseDecoder;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdminServiceBean extends OgsServiceBean {
    private static Log log = LogFactory.getLog(AdminServiceBean.class);

    /* Codes for the status of the LsBPM License
     */
    private static int  licenseStatus = 1;
    /* Information needed to ping the services
     */
    private static List serviceNames;
    private static List serviceCommandPrefixes;
    
    static {
        serviceNames = new ArrayList();
        serviceNames.add("ProcessCommandService");
        serviceNames.add("ProcessObjectService");
        serviceNames.add("TimerService");
        serviceCommandPrefixes = new ArrayList();
        serviceCommandPrefixes.add("process_command_");
        serviceCommandPrefixes.add("process_object_");
        serviceCommandPrefixes.add("timer_");
    }
    
    public void ejbCreate() {
        if (log.isDebugEnabled()) {
            log.debug("AdminServiceBean Created");
        }
    }

    public String getName() {
        return "AdminService";
    }

    public ServiceResponseObj handleRequest(ServiceRequestObj requestObj) {
        ServiceResponseObj result;
        String requestType = requestObj.getType();

        try {
            try {
                if (requestType.equals("admin_ping")) {
                     result = new ServiceResponseObj(200);
                } else if (requestType.equals("admin_ping_all")) {
                     result = pingAll(requestObj);
                } else if (requestType.equals("admin_start_server")) {
                    result = startServer(requestObj);
                }  else if (requestType.equals("admin_refresh_license")) {
                    result = new ServiceResponseObj(200);
                } else if (requestType.equals("admin_check_license")) {
                    result = new ServiceResponseObj(200);
                } else {
                    result = new ServiceResponseObj(405,
                           "Unrecognized request type '" + requestType + "'");
                }
            } catch (FailedRequestException e) {
                log.error(e.toString());
                result = e.getResponseObj();
            }
         } catch (Exception e) {
            result = new ServiceResponseObj(500, e);
         }
         setEJBRollback(result);
         return result;
    }

    /**
     * Start the server of the request.  Process is:
     * <ol>
     * <li> Log the version number.
     * <li> Ping all the services
     * <li> Start the Timer service with sendExpiredTimers = true.
     * </ol>
     * @param requestObj The request; its user ID is used for the pings.
     * @return 200 if the operation completed successfully.
     */
    protected ServiceResponseObj startServer(ServiceRequestObj requestObj) 
        throws FailedRequestException
    {
        /* Log the version info
         */
        Properties vers = ReactorProperties.getProperties("LsBpmVersion.properties");
        if(vers == null || vers.size()==0){
            log.warn("Unable to determine LegaSuite BPM version");
        } else {
           String ver = vers.getProperty("reactor.version");
           if(ver == null) {
              log.warn("Unable to determine LegaSuite BPM version");
              ver = "UNKNOWN";
           }
           String build = vers.getProperty("reactor.build");
           if(build == null) {
              log.warn("Unable to determine LegaSuite BPM build");
              build = "UNKNOWN";
           }
           log.info("Starting LegaSuite BPM version " + ver + 
              " build " + build);
        }
        
        String userID = requestObj.getUserID();
        
        pingAll(userID);
        startTimer(userID);
        return new ServiceResponseObj(200);
    }

    /**
     * Start the Timer service, asking it to send out expired timers.
     * @param userID the Id of the user who started the server.
     */
    protected void startTimer(String userID) throws FailedRequestException {
        log.info("Admin service starting timer service");
        ServiceRequestObj reqObj = new ServiceRequestObj("timer_start", "startup");
        reqObj.setParameter("sendExpiredTimers", Boolean.TRUE);
        ServiceResponseObj resObj = reqObj.send("TimerService");
        if (resObj.failed()) {
            throw new FailedRequestException(resObj.getCodeNumber(), 
               resObj.getDebugInfo());
        }
        log.info("Timer started");        
    }
    
    /**
     * Ping all necessary components of the server.
     * @param requestObj As passed to the handleRequest method.
     * @return Result of operation:<br>
     * <ol>
     * <li> 200 - Operation completed successfully.
     * <li> other - Error in pinging a service.
     * </ol>
     */
    protected ServiceResponseObj pingAll(ServiceRequestObj requestObj) {
        try {
            pingAll(requestObj.getUserID());
        } catch (FailedRequestException e) {
            return e.getResponseObj();
        }
        return new ServiceResponseObj(200, 
            "All pingable services returned OK.");
    }

    /**
     * Ping all necessary components of the server.  Return if
     * successful, throw FailedRequestException with 
     * error code 502 on failure.
     * @param userID the user to go into the ping ServiceRequest.
     */
    protected void pingAll(String userID) throws FailedRequestException {
        Iterator i = serviceNames.iterator();
        Iterator j = serviceCommandPrefixes.iterator();
        while ( i.hasNext() ) {
            ServiceRequestObj reqObj = new ServiceRequestObj( j.next() + "ping", userID );            
            String name = (String) i.next();

            ServiceResponseObj resObj = reqObj.send(name);
            /* If any one of the pings fail, we can't start the server.
             */
            if ( resObj.failed() ) {
                int errCode = resObj.getCodeNumber();
                String userMsg = resObj.getMessage();
                String debugMsg = resObj.getDebugInfo();

                String errMsg = Localizer.localizeWithParams("LsBpmErrors", 
                    "error.startupPingFailure.fmt", name, ""+errCode, userMsg, debugMsg);
                log.error(errMsg);
                throw new FailedRequestException(502, 
                    errMsg);
            }
        }
    }

    class LicenseMaster {

        private static final int NUM_KEYS = 6;
        private String license;
        private String msg = null;
        private List    values = null;
        private LicenseDecoder decoder;

        LicenseMaster (String license) throws FailedRequestException {
            this.license = license;
            try {
                decoder = new OgsLicenseDecoder();
            } catch (Exception fe) {
                log.error(fe.toString());
                throw new FailedRequestException(500,
                   msg + " : " + fe);
            }
        }

        // Set the new license
        protected void setLicense (String newLicense) {
            license = newLicense;
        }

        protected int verifyLicense() throws FailedRequestException {

           if (license == null) {
              msg = Localizer.localize("LsBpmErrors", "error.nolicense.txt");
              log.error(msg);
              throw new FailedRequestException(500,
                 msg);
           }


            // Parse the license string into its encoded and key parts
           int    delimIndex = license.indexOf('#');
           if (delimIndex < 0) {
              log.error(Localizer.localize("LsBpmErrors", 
                "error.invalidLicense.txt"));
              return 5;
           }

           String code       = license.substring(0, delimIndex);
           String key        = license.substring(delimIndex+1);

           try {
               values    = decoder.decode(code, key);
           } catch (FailedLicenseException e) {
              throw new FailedRequestException(
                 430,
                 "Exception decoding the license",e);
           }

           if (values == null || values.size() != LicenseMaster.NUM_KEYS) {
              msg = Localizer.localize("LsBpmErrors", 
                 "error.getLicenseValues.txt");
              log.error(msg);
              throw new FailedRequestException(500,
                 msg);
           }

           // Check if the license is expired
           if (isExpiredLicense((String) values.get(0))) {
              log.error(Localizer.localize("LsBpmErrors",
                 "error.licenseExpired.txt"));
              return 2;
           }

           // Check if the license exceeds the number of reactor users
           if (exceedsUserLimit((String) values.get(1))) {
              log.error(Localizer.localize("LsBpmErrors",
                 "error.lincenseLimit.txt"));
              return 3;
           }

           // The "host IP" of the license must be either "*" or the same
           // as the local host machine
           if (isUnlicensedHost((String) values.get(5))) {
              log.error("LicenseMaster: illegal host for server install.");
              return 4;
           }
           return 1;
        }

        private boolean isExpiredLicense (String dateString) {

           java.sql.Date exp  = java.sql.Date.valueOf(dateString);
           java.util.Date cur = new java.util.Date();

           if (!exp.after(cur)) {
              return true;
              }
          return false;
        }

        private boolean exceedsUserLimit (String limitString) {
           return false;
        }

        private boolean isUnlicensedHost(String hostString) {
           //LsBPM license will use "*" to indicate a valid location
           if(hostString.equals("*")){
              return false;
           }

           InetAddress licHost = null;
           InetAddress localHost = null;

           try {
              licHost = InetAddress.getByName(hostString);
           } catch (UnknownHostException e) {
              log.error(Localizer.localizeWithParams("LsBpmErrors",
                 "error.licenseHostResolve.fmt", hostString));
              return false;
           }
           try {
              localHost = InetAddress.getLocalHost();
           } catch (UnknownHostException e) {
              log.error(Localizer.localize("LsBpmErrors",
                 "error.licenseLocalHostResolve.txt"));
              return false;
           }

           if (!licHost.equals(localHost)) {
                 return true;
              }
           else
           {
               return false;
           }
        }
    }
    
}
