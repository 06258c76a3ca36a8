package com.dorvodor.reactor.requests;

/**
 * Values of the <code>sortDirection</code> parameter of a general query
 * (0, the default, sorts in no direction).
 */
public class QueryGeneral {

    public static final int SORT_ASCENDING = 1;

    public static final int SORT_DESCENDING = 2;
}
