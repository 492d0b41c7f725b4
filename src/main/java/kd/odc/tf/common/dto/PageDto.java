/*
 * Holds one page of rows plus its 1-based page number, page size and total match count; Lombok
 * @Data adds the accessors.
 */
package kd.odc.tf.common.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class PageDto {

    private int pageNo;

    private int pageSize;

    private long total;

    private List<Map<String, Object>> list;
}
