/*
 * Writes an attachment through FileService. pkId is joined by string concatenation, so 42 gives a
 * path such as tf_team/42/file/a.xlsx.
 */
package kd.odc.tf.business.infra.util;

import kd.bos.fileservice.FileService;

public class AttachUtils {

    /**
     * 上传附件，存放在 formId/pkId/attachKey/fileName 下，返回存放路径
     */
    public static String uploadFile(String fileName, byte[] bytes, String formId, Object pkId, String attachKey) {
        return FileService.upload(formId + "/" + pkId + "/" + attachKey + "/" + fileName, bytes);
    }
}
