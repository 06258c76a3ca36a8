package com.dorvodor.reactor.services;

import com.dorvodor.reactor.Constants;
import com.dorvodor.reactor.Responses;
import com.dorvodor.util.Assert;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Response object for all Service Wrappers.
 */
public class ServiceResponseObj implements Serializable {

    /**
     * The result-indicating code for this response.
     */
    protected int codeNumber;
    /**
     * A user-friendly result message for this response.
     */
    protected String userMessage;
    /**
     * The extra information.
     */
    protected String debugInfo;
    /**
     * Values returned by the request.
     */
    protected Map returnValues = new HashMap();

    public ServiceResponseObj() {
    }

    /**
     * Create a new response.
     * @param code The code number of this response as defined in Responses.
     */
    public ServiceResponseObj(int code) {
        codeNumber = code;
        userMessage = Responses.getMessage(code);
    }

    /**
     * Create a new response with debug info.
     * @param code The code number of this response as defined in Responses.
     * @param debugInfo Any additional debug information.
     */
    public ServiceResponseObj(int code, String debugInfo) {
        codeNumber = code;
        userMessage = Responses.getMessage(code);
        this.debugInfo = debugInfo;
    }

    /**
     * Create a new response passing a throwable variable.
     */
    public ServiceResponseObj(int code,Throwable err) {
        StringWriter sw = new StringWriter();
        if (err != null) {
            err.printStackTrace(new PrintWriter(sw));
        }
        codeNumber = code;
        userMessage = Responses.getMessage(code);
        debugInfo = sw.toString();
    }

    /**
     * Create a new response, passing a message and throwable variable.
     */
    public ServiceResponseObj(int code,String debugInfo,Throwable err) {
        StringWriter sw = new StringWriter();
        if (err != null) {
            err.printStackTrace(new PrintWriter(sw));
        }
        codeNumber = code;
        userMessage = Responses.getMessage(code);
        this.debugInfo = debugInfo + Constants.LINESEP + sw.toString();
    }

    /**
     * Set the result-indicating code for this response.
     */
    public void setCodeNumber(int value) {
        codeNumber = value;
    }

    /**
     * Retrieve the codeNumber.
     */
    public int getCodeNumber() {
        return codeNumber;
    }

    /**
     * Set the userMessage for this response.
     */
    public void setMessage(String value) {
        userMessage = value;
    }
    
    /**
     * Retrieve the userMessage.
     */
    public String getMessage() {
        return userMessage;
    }

    /**
     * Set the debugInfo
     */
    public void setDebugInfo(String value) {
        debugInfo = value;
    }

    /**
     * Retrieve the debugInfo associated with this response. It may
     * contain additional information to help with debugging such as a
     * stack trace if an exception occurred.
     */
    public String getDebugInfo() {
        return debugInfo;
    }

    /**
     * Retrieve a returnValue
     */
    public Object getReturnValue(String name, Class cls) {
        Object result = returnValues.get(name);
        if (result == null) return null;
        if (!cls.isInstance(result)) {
            Assert.fail("Expected " + cls.getName() + ", got " + result.getClass().getName());
            return null;
        }
        return result;
    }
    
    /**
     * Retrieve the returnValues.
     */
    public Map getReturnValues() {
        return returnValues;
    }

    /**
     * Set a returnValue.
     */
    public void setReturnValue(String name, Object value) {
        returnValues.put(name, value);
    }

    /**
     * Checks if the code number of the response is outside the 2xx range.
     */
    public boolean failed() {
        return codeNumber - (codeNumber % 100) != 200;
    }

    public String toString() {
        String result = codeNumber + " " + userMessage;
        if (returnValues.size() > 0) {
            Iterator i = returnValues.keySet().iterator();
            while (i.hasNext()) {
                String key = (String)i.next();
                Object value = returnValues.get(key);
                result += Constants.LINESEP + key + "=" + value;
            }
        }
        if (debugInfo != null) {
            result += Constants.LINESEP + debugInfo;
        }
        return result;
    }

    /**
     * Checks if the response object status code is one that would
     * indicate any databases updated during an EJB transaction should
     * be rolled back.  The following status codes do not trigger an
     * EJB rollback when returned:
     * <ul>
     *   <li>200
     *   <li>420
     *   <li>505
     *   <li>507
     * </ul>
     */
    public boolean shouldCauseRollback() {
        if (getCodeNumber() == 200) return false;
        if (getCodeNumber() == 420) return false;
        if (getCodeNumber() == 505) return false;
        if (getCodeNumber() == 507) return false;
        return true;
    }
    
}
