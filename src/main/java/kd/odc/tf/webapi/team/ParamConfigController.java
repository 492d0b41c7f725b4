/*
 * Serves one GET endpoint that reads a configuration value by its code through CommonUtils and
 * returns it in a success result. Any exception is logged at warn level and returned as a failure
 * with code "-1" and the exception's message.
 */
package kd.odc.tf.webapi.team;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.odc.tf.business.infra.util.CommonUtils;

/**
 * 参数配置接口
 */
@ApiController(value = "ParamConfigController", desc = "参数配置接口")
@ApiMapping("/team")
public class ParamConfigController {

    private static final Log logger = LogFactory.getLog(ParamConfigController.class);

    @ApiGetMapping("/param")
    public CustomApiResult<String> getParam(@ApiParam(value="参数编码", required = true) String paramNumber) {
        try {
            String value = CommonUtils.getValueByConfigNum(paramNumber);
            // Only teamRelateMatchSwitch gets a default: when its value is null or empty the
            // caller receives "false". Every other code returns whatever was found, empty or null
            // included.
            if ("teamRelateMatchSwitch".equals(paramNumber) && StringUtils.isEmpty(value)) {
                value = "false";
            }
            return CustomApiResult.success(value);
        } catch (Exception e) {
            logger.warn("getParam exception:",e);
            return CustomApiResult.fail("-1", e.getMessage());
        }

    }

}
