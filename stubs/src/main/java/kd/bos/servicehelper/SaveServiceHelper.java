// Stand-in for the host's save service: puts objects into the in-memory store, giving a new one a long id.
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    private static final AtomicLong NEXT_ID = new AtomicLong(100000);

    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            if (object.getPkValue() == null) {
                object.set("id", NEXT_ID.incrementAndGet());
            }
            BusinessDataServiceHelper.table(object.getEntityName()).put(String.valueOf(object.getPkValue()), object);
        }
    }
}
