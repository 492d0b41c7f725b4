/*
 * Looks up a parameter value by its number in tf_param_config.
 */
package kd.odc.tf.business.infra.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CommonUtils {

    /**
     * 按编码取参数配置（tf_param_config）的值，无此配置时返回 null
     */
    public static String getValueByConfigNum(String number) {
        DynamicObject[] configs = BusinessDataServiceHelper.load("tf_param_config", "value",
            new QFilter[] {new QFilter("number", "=", number)});
        // When several configs share a number, the first one loaded wins.
        return configs.length == 0 ? null : configs[0].getString("value");
    }
}
