/*
 * Tests reading parameter values saved in tf_param_config through the controller.
 */
package kd.odc.tf.webapi.team;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

class ParamConfigControllerTest {

    private final ParamConfigController controller = new ParamConfigController();

    private static void config(String number, String value) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("tf_param_config");
        config.set("number", number);
        config.set("value", value);
        SaveServiceHelper.save(new DynamicObject[] {config});
    }

    @Test
    void storedValueComesBack() {
        config("maxTeamSize", "12");
        // A stored value is expected back unchanged, as a string.
        assertEquals("12", controller.getParam("maxTeamSize").getData());
    }

    @Test
    void teamRelateMatchSwitchWithoutValueIsFalse() {
        config("teamRelateMatchSwitch", "");
        // An empty value for teamRelateMatchSwitch is expected to read back as the string false
        // rather than as empty.
        assertEquals("false", controller.getParam("teamRelateMatchSwitch").getData());
    }
}
