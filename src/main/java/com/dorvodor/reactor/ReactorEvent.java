package com.dorvodor.reactor;

import java.io.Serializable;
import java.util.Map;

/**
 * An event that may trigger policies: a name, a source, attributes
 * (String or LabelPath values, or other Serializable objects) and the
 * process in whose scope it happened.
 */
public class ReactorEvent implements Serializable {

    private String eventName;
    private String eventSource;
    private Map eventAttributes;
    private ReactorObjectId scopeNodeId;

    /**
     * @param eventName the event's name, e.g. "OperandUpdated"
     * @param eventSource who raised it, e.g. "ProcessObjectService"
     * @param eventAttributes the attributes; may be null
     * @param scopeNodeId the process whose policies are in scope; null for root-level policies only
     */
    public ReactorEvent(String eventName, String eventSource, Map eventAttributes,
            ReactorObjectId scopeNodeId) {
        this.eventName = eventName;
        this.eventSource = eventSource;
        this.eventAttributes = eventAttributes;
        this.scopeNodeId = scopeNodeId;
    }

    /** @return the event's name */
    public String getEventName() {
        return eventName;
    }

    /** @return the event's source */
    public String getEventSource() {
        return eventSource;
    }

    /** @return the attributes, possibly null */
    public Map getEventAttributes() {
        return eventAttributes;
    }

    /** @return the scope process, possibly null */
    public ReactorObjectId getScopeNodeId() {
        return scopeNodeId;
    }

    public String toString() {
        return "ReactorEvent[name=" + eventName + ", source=" + eventSource
            + ", scope=" + scopeNodeId + ", attributes=" + eventAttributes + "]";
    }
}
