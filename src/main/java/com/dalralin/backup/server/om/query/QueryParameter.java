package com.dalralin.backup.server.om.query;

import java.util.Collection;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;

/**
 * A condition on one entity property: the property, the name its value is bound under, the value and the comparison.
 */
public class QueryParameter {
    private final String propertyName;
    private final String parameterName;
    private final Object value;
    private final QueryComparisonOperator operator;

    public QueryParameter(String propertyName, String parameterName, Object value, QueryComparisonOperator operator) {
        this.propertyName = propertyName;
        this.parameterName = parameterName;
        this.value = value;
        this.operator = operator;
    }

    public String getParameterName() {
        return parameterName;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Builds the condition on the property of the given path; the value is left to be bound under the parameter name.
     */
    public Predicate toPredicate(CriteriaBuilder builder, Path<?> root) {
        Path<?> property = root.get(propertyName);
        switch (operator) {
        case IN:
            return property.in(builder.parameter(Collection.class, parameterName));
        case EQUAL:
        default:
            return builder.equal(property, builder.parameter(property.getJavaType(), parameterName));
        }
    }
}
