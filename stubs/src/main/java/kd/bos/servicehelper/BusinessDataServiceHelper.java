// Stand-in for the host's data service: an in-memory store of records by entity and id. Load
// returns the stored objects themselves, so a reference always reads the current record.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private static final Map<String, Map<String, DynamicObject>> STORE = new HashMap<>();

    static Map<String, DynamicObject> table(String entityName) {
        return STORE.computeIfAbsent(entityName, name -> new LinkedHashMap<>());
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return table(entityName).values().stream()
            .filter(object -> Arrays.stream(filters).allMatch(filter -> filter.test(object)))
            .toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return table(entityName).get(String.valueOf(pk));
    }
}
