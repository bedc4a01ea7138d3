// Stand-in for the business platform's query filter: "in", "=" and expressions, on flattened rows.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;

public class QFilter {
    private static final JexlEngine JEXL = new JexlBuilder().strict(false).create();

    private final String property;
    private final String cp;
    private final Object value;
    private final JexlExpression expression;
    private final List<QFilter> ands = new ArrayList<>(4);

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null);
    }

    private QFilter(String property, String cp, Object value, JexlExpression expression) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.expression = expression;
    }

    /** An expression over the row's paths; a null field counts as 0. */
    public static QFilter of(String expression) {
        // Compiled as a JEXL expression and checked row by row in memory, whereas the platform
        // turns filters into database conditions.
        return new QFilter(null, null, null, JEXL.createExpression(expression));
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Adds in place, and returns this filter. */
    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    /** Values compare as text, so 1001L matches "1001". */
    public boolean test(Map<String, Object> row) {
        boolean match;
        if (expression != null) {
            match = Boolean.TRUE.equals(expression.evaluate(new MapContext(row)));
        } else {
            Object actual = row.get(property);
            Collection<?> values = "in".equals(cp) ? (Collection<?>) value : Collections.singleton(value);
            match = actual != null && values.stream().anyMatch(v -> String.valueOf(v).equals(actual.toString()));
        }
        return match && ands.stream().allMatch(filter -> filter.test(row));
    }
}
