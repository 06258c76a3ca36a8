package com.dorvodor.reactor.processMediation;

import com.dorvodor.reactor.ReactorEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A piece of code run when an event it is triggered by happens in its
 * scope: its process or a sub-process of it (or anywhere, for a root-level
 * policy with no process).
 */
public class Policy extends ProcessAssociatedObject {

    private String eventSource;
    private String eventName;
    private Map eventAttributes = new HashMap();
    private String language;
    private String securityPolicy;
    private String sourceCode;
    private int sourceCodeType;

    /** @return the event source this policy waits for; null or "" for any */
    public String getEventSource() {
        return eventSource;
    }

    /** @param eventSource the event source; null or "" for any */
    public void setEventSource(String eventSource) {
        this.eventSource = eventSource;
    }

    /** @return the event name this policy waits for; null or "" for any */
    public String getEventName() {
        return eventName;
    }

    /** @param eventName the event name; null or "" for any */
    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    /** @return the trigger filter: attribute name to String or LabelPath value */
    public Map getEventAttributes() {
        return eventAttributes;
    }

    /** @param eventAttributes the trigger filter: attribute name to String or LabelPath value */
    public void setEventAttributes(Map eventAttributes) {
        this.eventAttributes = eventAttributes;
    }

    /** @return the script language, for script policies */
    public String getLanguage() {
        return language;
    }

    /** @param language the script language */
    public void setLanguage(String language) {
        this.language = language;
    }

    /** @return the security policy */
    public String getSecurityPolicy() {
        return securityPolicy;
    }

    /** @param securityPolicy the security policy */
    public void setSecurityPolicy(String securityPolicy) {
        this.securityPolicy = securityPolicy;
    }

    /** @return the class name, script URL or script text, per the source code type */
    public String getSourceCode() {
        return sourceCode;
    }

    /** @param sourceCode the class name, script URL or script text */
    public void setSourceCode(String sourceCode) {
        this.sourceCode = sourceCode;
    }

    /** @return 1 = Java class name, 2 = script URL, 3 = inline script */
    public int getSourceCodeType() {
        return sourceCodeType;
    }

    /** @param sourceCodeType 1 = Java class name, 2 = script URL, 3 = inline script */
    public void setSourceCodeType(int sourceCodeType) {
        this.sourceCodeType = sourceCodeType;
    }

    /**
     * Tells whether the event triggers this policy.  It does when
     * <ul>
     * <li>this policy's event name is null or "", or equals the event's name;</li>
     * <li>this policy's event source is null or "", or equals the event's source; and</li>
     * <li>every entry of this policy's event attributes whose value is not null
     *     is matched by an event attribute of the same key whose value has the
     *     same string form (so a LabelPath compares by its <code>toString()</code>).
     *     The event may carry further attributes.</li>
     * </ul>
     * Scope is not checked here: the caller only offers policies in scope.
     *
     * @param event the event; null triggers nothing
     * @return true if the event triggers this policy
     */
    public boolean isTriggeredBy(ReactorEvent event) {
        if (event == null)
            return false;
        if (!matches(eventName, event.getEventName())
                || !matches(eventSource, event.getEventSource()))
            return false;
        if (eventAttributes == null)
            return true;
        Map actual = event.getEventAttributes();
        for (Iterator i = eventAttributes.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (e.getValue() == null)
                continue;
            Object value = (actual == null) ? null : actual.get(e.getKey());
            if (value == null || !value.toString().equals(e.getValue().toString()))
                return false;
        }
        return true;
    }

    private static boolean matches(String wanted, String actual) {
        return wanted == null || wanted.length() == 0 || wanted.equals(actual);
    }
}
