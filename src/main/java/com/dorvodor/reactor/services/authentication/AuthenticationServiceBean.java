package com.dorvodor.reactor.services.authentication;

import com.dorvodor.i18n.Localizer;
import com.dorvodor.reactor.services.OgsServiceBean;
import com.dorvodor.reactor.services.ServiceRequestObj;
import com.dorvodor.reactor.services.ServiceResponseObj;
import com.dorvodor.util.UniqueId;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Authentication Service.  It logs users in through JAAS with the login
 * configuration named by the <code>login.config</code> property (a classpath
 * resource) of AuthenticationService.properties, under the application named
 * by <code>login.app</code>.  All of that file's properties reach the login
 * modules through a {@link ConfigCallback}.
 */
public class AuthenticationServiceBean extends OgsServiceBean {
    private static Log log = LogFactory.getLog(AuthenticationServiceBean.class);

    /**
     * Name of the return value holding the token.
     */
    public static final String TOKEN = "authentication_token";

    /**
     * The text of the JAAS login configuration.
     */
    protected byte[] loginConfig;

    /**
     * The JAAS application name.
     */
    protected String appName;

    /**
     * Why the start failed, or null.  Every request then answers 502.
     */
    protected String initFailed;

    public String getName() {
        return "AuthenticationService";
    }

    /**
     * Reads AuthenticationService.properties and the login configuration
     * it names, and checks that the configuration holds the application.
     */
    public void ejbCreate() {
        loadConfig();
        String configName = getConfig("login.config");
        appName = getConfig("login.app");
        if (configName == null || appName == null) {
            initFailed = Localizer.localizeWithParams("LsBpmErrors", "error.propertyConfig.fmt",
                    configName == null ? "login.config" : "login.app", "AuthenticationService.properties");
            log.error(initFailed);
            return;
        }
        InputStream in = AuthenticationServiceBean.class.getClassLoader().getResourceAsStream(configName);
        if (in != null) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
                loginConfig = out.toByteArray();
            } catch (IOException e) {
                log.error("Error reading " + configName, e);
            } finally {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
        if (loginConfig == null || new DefaultConfig(loginConfig).getAppConfigurationEntry(appName) == null) {
            initFailed = Localizer.localizeWithParams("LsBpmErrors", "error.loginConfig.fmt", configName, appName);
            log.error(initFailed);
        }
    }

    /**
     * Handles a request for the Authentication Service:
     * <ul>
     * <li><code>authentication_ping</code>: 200.
     * <li><code>authentication_login</code> (parameters <code>username</code>
     * and <code>password</code>): 200 with a token, 401 if the login fails,
     * 404 without a username.
     * <li><code>authentication_get_system_token</code>: 200 with a token for
     * the system user.
     * </ul>
     * The token is the String return value <code>authentication_token</code>.
     * Other types answer 405, exceptions 500 and a failed start 502.
     */
    public ServiceResponseObj handleRequest(ServiceRequestObj requestObj) {
        ServiceResponseObj result;
        String type = requestObj.getType();

        try {
            if (initFailed != null) {
                result = new ServiceResponseObj(502, initFailed);
            } else if ("authentication_ping".equals(type)) {
                result = new ServiceResponseObj(200, "Ping request received.");
            } else if ("authentication_login".equals(type)) {
                result = login(requestObj);
            } else if ("authentication_get_system_token".equals(type)) {
                result = new ServiceResponseObj(200);
                result.setReturnValue(TOKEN, UniqueId.getId());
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
     * Logs the user in through JAAS.
     * @return 200 with a token, 401 if the login fails, 404 without a username.
     */
    protected ServiceResponseObj login(ServiceRequestObj requestObj) {
        String username = (String) requestObj.getParameter("username", String.class);
        String password = (String) requestObj.getParameter("password", String.class);
        if (username == null) {
            return new ServiceResponseObj(404, Localizer.localizeWithParams("LsBpmErrors",
                    "error.missingParameter.fmt", "username"));
        }
        try {
            LoginContext context = new LoginContext(appName, new Subject(),
                    new LoginCallbackHandler(new LoginAttempt(username, password), configProperties),
                    new DefaultConfig(loginConfig));
            context.login();
        } catch (LoginException e) {
            if (log.isDebugEnabled()) {
                log.debug("Login of " + username + " failed", e);
            }
            return new ServiceResponseObj(401, e.getMessage());
        }
        ServiceResponseObj result = new ServiceResponseObj(200);
        result.setReturnValue(TOKEN, UniqueId.getId());
        return result;
    }
}
