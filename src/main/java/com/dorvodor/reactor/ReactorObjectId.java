package com.dorvodor.reactor;

import java.io.Serializable;

/**
 * Identifies a process, status, operand or policy.  The id is a string;
 * components and sub-processes built from a template get an id qualified
 * by the id of the process that owns them: <code>owner:local</code>, so
 * that <code>R:A:B</code> is the local id <code>B</code> inside
 * <code>R:A</code>.  Ids compare by value.
 */
public class ReactorObjectId implements Serializable {

    /** Separates the qualifying process id from a local id. */
    public static final String SEPARATOR = ":";

    private String id;

    /**
     * @param id the identifier string
     */
    public ReactorObjectId(String id) {
        this.id = id;
    }

    /** @return the identifier string */
    public String getId() {
        return id;
    }

    /** @return the bare identifier string */
    public String toString() {
        return id;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ReactorObjectId))
            return false;
        String other = ((ReactorObjectId) o).id;
        return id == null ? other == null : id.equals(other);
    }

    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    /**
     * Returns the id of a sub-process qualified by its parent's id.
     *
     * @param parent the parent process, or null for a root
     * @param localId the sub-process's local id
     * @return <code>parent:localId</code>, or localId when parent is null
     */
    public static String getQualifiedProcessId(ReactorObjectId parent, String localId) {
        return getQualifiedProcessId(parent == null ? null : parent.getId(), localId);
    }

    /**
     * Returns the id of a sub-process qualified by its parent's id string.
     *
     * @param parent the parent process id, or null for a root
     * @param localId the sub-process's local id
     * @return <code>parent:localId</code>, or localId when parent is null
     */
    public static String getQualifiedProcessId(String parent, String localId) {
        return parent == null ? localId : parent + SEPARATOR + localId;
    }

    /**
     * Returns the id of a status, operand or policy qualified by its
     * process's id.
     *
     * @param process the owning process, or null
     * @param localId the component's local id
     * @return <code>process:localId</code>, or localId when process is null
     */
    public static String getQualifiedComponentId(ReactorObjectId process, String localId) {
        return getQualifiedProcessId(process, localId);
    }

    /**
     * Returns the local part of a qualified id: the text after the last
     * separator, or the whole id if it is not qualified.
     *
     * @param qualifiedId a qualified id
     * @return the local id
     */
    public static String getRelativeId(String qualifiedId) {
        if (qualifiedId == null)
            return null;
        return qualifiedId.substring(qualifiedId.lastIndexOf(SEPARATOR) + 1);
    }
}
