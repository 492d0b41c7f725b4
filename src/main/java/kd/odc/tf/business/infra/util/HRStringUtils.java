/*
 * A blank test that delegates to commons-lang3: null, empty and whitespace-only strings count as
 * blank.
 */
package kd.odc.tf.business.infra.util;

import org.apache.commons.lang3.StringUtils;

public class HRStringUtils {

    public static boolean isBlank(String value) {
        return StringUtils.isBlank(value);
    }
}
