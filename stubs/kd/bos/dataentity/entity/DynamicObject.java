// Stand-in for the business platform's DynamicObject: a bill, an entry row or a query row, in memory.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>(16);

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /**
     * Any name is accepted here and an unset one reads as null; the platform's DynamicObject
     * throws for a property its entity type does not define.
     */
    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String name) {
        return values.get(name);
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        Object value = values.get(name);
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = values.get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    /** An empty entry is made on first use. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        // Any entry name gets a new empty collection here, while the platform throws for an entry
        // that the entity type does not define.
        return (DynamicObjectCollection) values.computeIfAbsent(name,
                key -> new DynamicObjectCollection(new DynamicObjectType(key)));
    }

    /** A deep copy, as the store saves and loads it. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                ((DynamicObjectCollection) value).forEach(row -> rows.add(row.copy()));
            } else {
                copy.set(name, value);
            }
        });
        return copy;
    }

    /** Query rows: one per innermost entry row, each value under its path, as "materialentry.qty". */
    public List<Map<String, Object>> flatten(String prefix, Map<String, Object> parent) {
        Map<String, Object> own = new HashMap<>(parent);
        List<DynamicObjectCollection> entries = new ArrayList<>(2);
        values.forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                entries.add((DynamicObjectCollection) value);
            } else {
                own.put(prefix + name, value);
            }
        });
        List<Map<String, Object>> rows = new ArrayList<>(8);
        for (DynamicObjectCollection entry : entries) {
            for (DynamicObject row : entry) {
                rows.addAll(row.flatten(prefix + entry.getDynamicObjectType().getName() + ".", own));
            }
        }
        if (rows.isEmpty()) {
            rows.add(own);
        }
        return rows;
    }
}
