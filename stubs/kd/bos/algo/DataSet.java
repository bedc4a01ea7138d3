// Stand-in for the business platform's DataSet: query rows read one by one, or grouped.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataSet implements AutoCloseable {
    private final DynamicObjectCollection rows;
    private int next;

    public DataSet(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return new Row(rows.get(next++));
    }

    /** One row for each distinct combination of the fields. */
    public DataSet groupBy(String[] fields) {
        DynamicObjectCollection groups = new DynamicObjectCollection(rows.getDynamicObjectType());
        Set<List<Object>> seen = new HashSet<>(16);
        for (DynamicObject row : rows) {
            List<Object> key = new ArrayList<>(fields.length);
            for (String field : fields) {
                key.add(row.get(field));
            }
            if (seen.add(key)) {
                DynamicObject group = groups.addNew();
                for (String field : fields) {
                    group.set(field, row.get(field));
                }
            }
        }
        return new DataSet(groups);
    }

    /** The grouping is done by groupBy. */
    public DataSet finish() {
        return this;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    /**
     * Closing does nothing in this stub, whereas the platform's DataSet frees its query resources
     * on close.
     */
    @Override
    public void close() {
    }
}
