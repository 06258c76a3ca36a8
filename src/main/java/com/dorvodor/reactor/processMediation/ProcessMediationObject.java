package com.dorvodor.reactor.processMediation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Base of the transfer objects for processes, statuses, operands and
 * policies: an id, a label, a description, an ACL, and String-to-String
 * maps of metadata and attributes.  References to other objects are held
 * as ReactorObjectIds.  Equality is identity.
 */
public abstract class ProcessMediationObject implements Serializable {

    private String id;
    private String label;
    private String description;
    private ACL acl = new ACL();
    private Map metadata = new HashMap();
    private Map attributes = new HashMap();

    /** @return the reactor object id string */
    public String getId() {
        return id;
    }

    /** @param id the reactor object id string */
    public void setId(String id) {
        this.id = id;
    }

    /** @return the label */
    public String getLabel() {
        return label;
    }

    /** @param label the label */
    public void setLabel(String label) {
        this.label = label;
    }

    /** @return the description */
    public String getDescription() {
        return description;
    }

    /** @param description the description */
    public void setDescription(String description) {
        this.description = description;
    }

    /** @return the access control list, never null unless set so */
    public ACL getACL() {
        return acl;
    }

    /** @param acl the access control list */
    public void setACL(ACL acl) {
        this.acl = acl;
    }

    /** @return the live metadata map (String to String) */
    public Map getMetadata() {
        return metadata;
    }

    /** Sets one metadata entry. */
    public void putMetadata(String key, String value) {
        metadata.put(key, value);
    }

    /** @return the attribute value for key, or null */
    public String getAttribute(String key) {
        return (String) attributes.get(key);
    }

    /** @return the live set of attribute keys */
    public Set getAttributeKeys() {
        return attributes.keySet();
    }

    /** Sets one attribute. */
    public void putAttribute(String key, String value) {
        attributes.put(key, value);
    }

    /**
     * Returns a deep copy: changing the copy, its collections or the
     * conditions, timers and events it holds leaves this object intact.
     */
    public ProcessMediationObject copy() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(this);
            out.close();
            ObjectInputStream in = new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray()));
            return (ProcessMediationObject) in.readObject();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to copy " + this + ": " + e);
        }
    }

    public String toString() {
        String name = getClass().getName();
        return name.substring(name.lastIndexOf('.') + 1) + "[id=" + id + ", label=" + label + "]";
    }
}
