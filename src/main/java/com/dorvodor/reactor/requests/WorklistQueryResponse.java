package com.dorvodor.reactor.requests;

/**
 * Names of the return values of a worklist query.
 */
public class WorklistQueryResponse {

    /** The List of Process found. */
    public static final String PROCESS_LIST = "processList";

    /** Map of process id to process title. */
    public static final String TITLES_MAP = "titlesMap";

    /** Map of process id to the id of its root's definition. */
    public static final String DEF_IDS_MAP = "defIdsMap";

    /** Map of process id to the label of its root's definition. */
    public static final String DEF_LABELS_MAP = "defLabelsMap";
}
