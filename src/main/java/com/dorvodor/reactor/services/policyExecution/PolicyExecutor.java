package com.dorvodor.reactor.services.policyExecution;

import org.apache.bsf.BSFException;
import org.apache.bsf.BSFManager;
import com.dorvodor.i18n.Localizer;
import com.dorvodor.reactor.Constants;
import com.dorvodor.reactor.PolicyAction;
import com.dorvodor.reactor.PolicyScript;
import com.dorvodor.reactor.ReactorEvent;
import com.dorvodor.reactor.client.NavigatorProxy;
import com.dorvodor.reactor.processMediation.Policy;
import com.dorvodor.util.ErrorHandler;
import com.dorvodor.util.ExceptionHandler;
import com.dorvodor.util.Navigator;
import com.dorvodor.util.ObjectDereferencingException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.security.auth.Subject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class executes the actions of a Policy.  It can run the action of an
 * asynchronous Policy in a separate thread, in which case the invoked
 * operation simply returns immediately after driving the Policy's action.  The
 * Subject of the submitter is propagated through the execution of the
 * Policy's action.
 *
 */
public class PolicyExecutor extends ThreadGroup
 {
    /**
     * The maximum length of a script before it is assumed to be a URL.
     *
     * Note: This is currently unused.
     */
    private int defaultMaxScriptLength = 8 * 1024;

    /**
     * Handler to manage errors.
     */
    private ErrorHandler erHandler = null;

    /**
     * Handler to manage exceptions.
     */
    private ExceptionHandler exHandler = null;

    /**
     * The BSF settings used for script execution.
     */
    private BsfProperties bsfProperties = null;

    /**
     * The Log object for this class.
     */
    private static Log log = LogFactory.getLog(PolicyExecutor.class);

    /**
     * The event type to broadcast when the Policy is executed.
     */
    public static final String EVENT_TYPE = "PolicyExecuted";

    /**
     * Whether asynchronous Policies are run in a separate thread.
     */
    private boolean useThread = true;

    /**
     * Creates a new PolicyExecutor object.
     */
    private PolicyExecutor() {
        // Used only inside this class; gives the thread group a fixed name.
        super("ExecutingPolicies");
    }

    /**
     * Creates a new PolicyExecutor object.
     *
     * @param name The name.
     */
    public PolicyExecutor(String name) {
        super(name);
    }

    /**
     * Creates a new PolicyExecutor object.
     *
     * @param name The name.
     * @param throwableTable The table containing the failure conditions; currently ignored.
     */
    public PolicyExecutor(String name, Map throwableTable) {
        // The table is accepted but not stored.
        super(name);
    }

    /**
     * Set the BSF properties.
     *
     * @param bp The BSF properties.
     */
    public void setBsfProperties(BsfProperties bp) {
        this.bsfProperties = bp;
    }

    /**
     * Get the throwable table.
     *
     * @return Always null.
     */
    public Map getThrowableTable() {
        return null;
    }

    /**
     * Set the throwable table. This has no effect.
     *
     * @param throwableTable The throwable table.
     */
    public void setThrowableTable(Map throwableTable) {
    }

    /**
     * Set the error handler.
     *
     * @param erHandler The error handler.
     */
    public void setErrorHandler(ErrorHandler erHandler) {
        this.erHandler = erHandler;
    }

    /**
     * Get the error handler.
     *
     * @return The error handler.
     */
    public ErrorHandler getErrorHandler() {
        return erHandler;
    }

    /**
     * Set the exception handler.
     *
     * @param exHandler The exception handler.
     */
    public void setExceptionHandler(ExceptionHandler exHandler) {
        this.exHandler = exHandler;
    }

    /**
     * Get the exception handler.
     *
     * @return The exception handler.
     */
    public ExceptionHandler getExceptionHandler() {
        return exHandler;
    }

    /**
     * Executes the specified Policy, in a separate thread if the Policy is
     * asynchronous and threads are enabled, binding the specified Subject to
     * the executing script.  If the Subject is null, then none will be bound.
     *
     * @param p The Policy to execute.
     * @param event The triggering ReactorEvent.  Can be null.
     * @param id An identifier for this execution.
     * @param s The authentication Subject.
     * @param authToken The Navigator authentication token.
     * @param erh The error handler.
     * @param exh The exception handler.
     *
     * @exception PolicyInstantiationException if one of the arguments is invalid.
     * @exception PolicyFailedException if the execution fails.
     */
    public void execute(Policy p, ReactorEvent event, String id, Subject s, String authToken,
        ErrorHandler erh, ExceptionHandler exh)
        throws PolicyInstantiationException, PolicyFailedException {
        if (log.isDebugEnabled()) {
            log.debug("executing Policy: '" + p + "'.  ReactorEvent is: " + "'" +
                event + "'.");
        }

        if (p == null) {
            throw new PolicyInstantiationException("The Policy passed to " +
                "PolicyExecutor.execute() was null.");
        }

        Runnable script = null;

        // 1 is a Runnable class name, 3 is inline script source, 2 is the URL of a script. Any
        // other value is rejected below.
        int sourceType = p.getSourceCodeType();

        if (sourceType == 1) {
            // The source code is the name of a Runnable class
            String classname = p.getSourceCode();
            Class scriptClass = null;

            try {
                scriptClass = Class.forName(classname);
                // The class needs an accessible no-argument constructor, and it must implement
                // Runnable or the cast fails.
                script = (Runnable) scriptClass.newInstance();

                // Checked before the PolicyScript case, so an object implementing both gets only
                // the new-style setup.
                if (script instanceof PolicyAction) {
                    // The namespaced classes (under com.oakgrovesystesms.reactor)
                    // should use the new PolicyAction and Navigator classes.
                    PolicyAction action = (PolicyAction) script;
                    action.setTriggeringEvent(event);
                    action.setPolicy(p);

					NavigatorProxy navigator = null;

                    // Unlike the script path, a navigator failure here is logged and the action
                    // runs with a null navigator.
                    try {
                        navigator = new com.dorvodor.reactor.client.NavigatorProxy(p, authToken);
                    } catch (ObjectDereferencingException e) {
                        log.error(Localizer.localize("LsBpmErrors", "error.navigator.deference.txt"), e);
                    }

                    action.setNavigator(navigator);
                } else if (isOldPolicyAction(script)) {
                    setOldPolicyAction(p, event, authToken, script);
                } else if (log.isDebugEnabled()) {
                    log.debug("Compiled script did not match PolicyAction " + "or PolicyScript interface: " +
                        script.getClass());
                }
            } catch (Exception e) {
                // Wraps missing classes, failed construction and failed casts alike.
                throw new PolicyInstantiationException(e);
            }
        } else if ((sourceType == 3) || (sourceType == 2)) {
            // this section of code executes a Policy that is written in a supported scripting language

            String language;
            String code;
            String source;

            if (sourceType == 3) {
                // the action is the Policy's own source code
                language = p.getLanguage();
                code = p.getSourceCode();
                source = "Source for Policy: " + p.getId();
            } else {
                // the action is a source file located at a URL
                String codeUrlString = p.getSourceCode();

                if (codeUrlString == null) {
                    throw new PolicyInstantiationException("Policy " + p.getId() + " does not include the URL of the source code");
                }

                InputStream is = null;

                try {
					language = p.getLanguage();

                    // If the Policy names no language, it is taken from the file extension of the
                    // URL. A failure there is wrapped below.
                    if (language == null) {
                        language = BSFManager.getLangFromFilename(codeUrlString);
                    }

					URL codeUrl = new URL(codeUrlString);
                    URLConnection codeUrlConnection = codeUrl.openConnection();
                    codeUrlConnection.connect();

                    // the character set named by the content type, if any
                    String contentType = String.valueOf(codeUrlConnection.getContentType()).toLowerCase();
                    int charsetAt = contentType.indexOf("charset=");
                    // 8 is the length of "charset=". For example, text/plain; charset="utf-8"; x=y
                    // gives "utf-8". Quotes become spaces and are trimmed.
                    String encoding = (charsetAt < 0) ? null : contentType.substring(charsetAt + 8).split(";")[0].replace('"', ' ').trim();

                    is = codeUrlConnection.getInputStream();

                    InputStreamReader isr = (encoding == null) ? new InputStreamReader(is) : new InputStreamReader(is,
                            encoding);
                    BufferedReader codeReader = new BufferedReader(isr);
                    StringBuffer codeBuf = new StringBuffer();

                    // readLine strips line terminators, so each line gets '\n' back. A last line
                    // with no terminator also ends up with one.
                    String line = codeReader.readLine();

                    // keep the line breaks so multi-line scripts stay intact
                    while (line != null) {
                        codeBuf.append(line).append('\n');
                        line = codeReader.readLine();
                    }

                    code = codeBuf.toString();
                } catch (Exception e) {
                    throw new PolicyInstantiationException("Policy ID: '" +
                        p.getId() + "'", e);
                } finally {
                    // The stream is closed on both success and failure. A close error is ignored
                    // because the code is already read or another exception is already on its way
                    // out.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ignore) {
                        }
                    }
                }

                // BSF uses this name to identify the script in its error messages.
                source = "URL '" + codeUrlString + "' for Policy: " + p.getId();
            }

            // Reached with a null language when an inline policy names none.
            if (language == null) {
                throw new PolicyInstantiationException("Couldn't determine the" + " script language for Policy " + p.getId() + ".");
            }

            if (code == null) {
                throw new PolicyInstantiationException("Policy " +
                    p.getId() + " does not have any source code");
            }

            BSFManager bsf = new BSFManager();

            if (log.isDebugEnabled()) {
                log.debug("registering beans");
            }

            // Scripts see "thisPolicy", "proxy" and "navigator" every time, but "event" only when
            // a triggering event exists.
            bsf.registerBean("thisPolicy", p);

            if (event != null) {
                bsf.registerBean("event", event);
            }

            NavigatorProxy navigator = null;

            // Here a navigator failure stops execution, whereas class-based actions continue
            // without one.
            try {
                navigator = new NavigatorProxy(p, authToken);
            } catch (ObjectDereferencingException e) {
                throw new PolicyInstantiationException(
                    "Error occurred while creating NavigatorProxy object. " +
                    createStackTrace(e));
            }

            bsf.registerBean("proxy", navigator);

            // Scripts get both the new proxy and the old Navigator, so either style of script can
            // run.
            setOldNavigator(p, authToken, bsf);

            // setBsfProperties must be called before any script policy is executed.
            bsf.setClassPath(bsfProperties.getClasspath());
            bsf.setTempDir(bsfProperties.getBaseDirectory());

            // The anonymous Runnable can only capture final locals, hence these copies.
            final BSFManager bsfx = bsf;
            final String languagex = language;
            final String sourcex = source;
            final String codex = code;

            script = new Runnable() {
                public void run() {
                    try {
                        // Line and column 0 mean no position information is passed to the engine.
                        bsfx.exec(languagex, sourcex, 0, 0, codex);
                    } catch (BSFException e) {
                        // BSFException is checked and run() cannot declare it, so it is wrapped in
                        // an unchecked exception.
                        throw new ScriptExecutionException(e);
                    }
                }
            };

            if (log.isDebugEnabled()) {
                log.debug("executing code:" + Constants.LINESEP + code + Constants.LINESEP +
                    "for language: " + language);
            }
        } else {
            throw new PolicyInstantiationException("invalid SourceCodeType: " +
                sourceType + " in Policy: " + p.getId());
        }

        // The PolicyExecuted event is sent before the action runs, even if the action then fails.
        fireEvent(p, event);

        AccessControlledScript acs = new AccessControlledScript(script);
        acs.setExceptionHandler(exh);
        acs.setErrorHandler(erh);
        // With rethrow on, a failure in a synchronous run reaches the catch blocks below.
        acs.setRethrow(true);
        acs.setSubject(s);

        Throwable problem = null;

        try {
            // An async run returns at once. Failures inside the new thread never reach these catch
            // blocks, and the thread belongs to this ThreadGroup.
            if (PolicyTrigger.isAsyncPolicy(p) && useThread) {
                Thread th = new Thread(this, acs);
                th.start();
            } else {
                acs.run();
            }
        } catch (Error e) {
            problem = e;
            // The handler is called first, then the failure is rethrown as a
            // PolicyFailedException.
            erh.handle(e);
        } catch (Exception e) {
            problem = e;
            exh.handle(e);
        }

        if (problem != null) {
            throw new PolicyFailedException(problem);
        }
    }

    /**
     * Checks whether the action is an old style action, i.e. an instance of
     * com.dorvodor.reactor.PolicyScript.
     *
     * @param obj The action Object.
     * @return true if the Object is old.
     */
    private boolean isOldPolicyAction(Object obj) {
        return obj instanceof PolicyScript;
    }

    /**
     * Sets the values for an old style PolicyAction.
     *
     * @param policy The policy being executed.
     * @param event The event that triggered the execution.
     * @param authToken The authentication token.
     * @param script The PolicyAction.
     */
    private void setOldPolicyAction(Policy policy, ReactorEvent event, String authToken, Runnable script) {
        PolicyScript action = (PolicyScript) script;
        action.setTriggeringEvent(event);
        action.setPolicy(policy);

        Navigator oldNavigator = null;

        try {
            oldNavigator = new Navigator(policy,
                    authToken);
        } catch (ObjectDereferencingException e) {
            log.error(Localizer.localize("LsBpmErrors", "error.navigator.deference.txt"), e);
        }

        action.setNavigator(oldNavigator);
    }

    /**
     * Create and register the old navigator bean into the script.
     *
     * @param policy The policy being executed.
     * @param authToken The authentication token.
     * @param bsf The script interpreter instance.
     * @throws PolicyInstantiationException if the Navigator could not be created.
     */
    private void setOldNavigator(Policy policy, String authToken, BSFManager bsf)
        throws PolicyInstantiationException {
        Navigator oldNavigator = null;

        try {
            oldNavigator = new Navigator(policy, authToken);
        } catch (ObjectDereferencingException e) {
            throw new PolicyInstantiationException(
                "Error occurred while creating Navigator object. " +
                createStackTrace(e));
        }

        bsf.registerBean("navigator", oldNavigator);
    }

    /**
     * Fire an event that notifies the process that the Policy is being executed.
     *
     * @param p The Policy being executed.
     * @param ev The causing ReactorEvent.  Can be null.
     */
    private void fireEvent(Policy p,
                           ReactorEvent ev) {
        // Don't fire an event if the Policy was triggered by a PolicyExecuted 
		// event, because this would  take us into an infinite loop.  Also, don't
        // fire an event if the Policy doesn't belong to a process
        if (((ev != null) && ev.getEventName().equals(EVENT_TYPE)) ||
                (p.getProcess() == null)) {
            return;
        }

        String eventName = EVENT_TYPE;
        String eventSource = "PolicyExecutor";
        Map eventAttributes = new HashMap();
        eventAttributes.put("PolicyID", p.getId());
        eventAttributes.put("PolicyLabel", p.getLabel());

        ReactorEvent event = new ReactorEvent(eventName, eventSource, eventAttributes, p.getProcess());

        // create a sender and send the message
        try {
            MessageSender sender = MessageSender.getMessageSender();
            // The sender is closed even if sending fails.
            try {
                sender.sendEvent(event);
            } finally {
                sender.close();
            }
        } catch (JMSException e) {
            // A failure to send is only logged and does not stop the policy from executing.
            log.error(Localizer.localize("LsBpmErrors", "error.policyExec.fireEvent.txt"), e);
        } catch (NamingException e) {
            log.error(Localizer.localize("LsBpmErrors", "error.policyExec.fireEvent.txt"), e);
        }
    }

    /**
     * Extract the stack trace and return as a String.
     *
     * @param t the Throwable to get information about.
     * @return The stack trace of the specified Throwable.
     */
    protected String createStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        // PrintWriter writes into the StringWriter, so the full trace, including causes, ends up
        // in the string.
        t.printStackTrace(new PrintWriter(sw));

        return sw.toString();
    }

    /**
     *
     * @param useThread - should the exeution happen in a new thread, or not.
     */
    public void setUseThread(boolean useThread) {
        // When false, asynchronous policies run on the caller's thread, and their failures reach
        // the caller.
        this.useThread = useThread;
    }

}
