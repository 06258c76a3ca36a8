/*
 * Names the ordering values a worklist query accepts, and the sort direction it shares with
 * general queries.
 */
package com.dorvodor.reactor.requests;

/**
 * Values of the <code>ordering</code> and <code>sortDirection</code>
 * parameters of a worklist query.
 */
public class WorklistQuery {

    public static final String ORDER_START_DATE = "OrderByStartDate";

    public static final String ORDER_END_DATE = "OrderByEndDate";

    public static final String ORDER_PROCESS_TITLE = "OrderByProcessTitle";

    public static final String ORDER_ID = "OrderByProcessId";

    public static final String ORDER_DEF_LABEL = "OrderByDefinitionLabel";

    public static final String ORDER_ACTIVITY_LABEL = "OrderByActivityLabel";

    /**
     * Taken from QueryGeneral so both query kinds use the same value, 1, for ascending order.
     */
    public static final int SORT_ASCENDING = QueryGeneral.SORT_ASCENDING;
}
