// Stand-in for the host's delete service: removes the matching records from the in-memory store.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static void delete(String entityName, QFilter[] filters) {
        BusinessDataServiceHelper.table(entityName).values()
            .removeIf(object -> Arrays.stream(filters).allMatch(filter -> filter.test(object)));
    }
}
