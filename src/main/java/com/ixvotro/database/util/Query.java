/*
 * Pairs an SQL string holding ? placeholders with the values bound to them by position; the string
 * is fixed, while the values can be given at construction or replaced later.
 */
package com.ixvotro.database.util;

/**
 * Represents a Query with the query string and the values for 
 * binding/substitution
 */
public class Query {
    private final String queryString;
    /**
     * Stays null when only the string is given; callers check for null before binding or counting
     * values.
     */
    private Object[] values;

    public Query(String queryString) {
        this.queryString = queryString;
    }

    public Query(String queryString, Object[] values) {
        this.queryString = queryString;
        this.values = values;
    }

    public String getQueryString() {
        return queryString;
    }

    public Object[] getQueryValues() {
        return values;
    }

    /**
     * Keeps the passed array itself rather than a copy.
     */
    public void setQueryValues(Object ... values) {
        this.values = values;
    }
}
