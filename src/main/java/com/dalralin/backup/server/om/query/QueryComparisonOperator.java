package com.dalralin.backup.server.om.query;

/**
 * How a query parameter compares an entity property with its value.
 */
public enum QueryComparisonOperator {
    /** the property equals the value */
    EQUAL,
    /** the property equals one of the values of a collection */
    IN
}
