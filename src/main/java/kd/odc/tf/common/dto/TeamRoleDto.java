/*
 * Carries team role fields as strings, with ids that fillTeamRole resolves to records; in
 * composeTeam, id and parentId are caller keys instead.
 */
package kd.odc.tf.common.dto;

import lombok.Data;

@Data
public class TeamRoleDto {

    private String id;

    private String teamId;

    private String name;

    private String responsibility;

    private Integer estimatedSize;

    private String responsible;

    private String parentId;

    private String matchTaskId;

    private Boolean sendRecruit;
}
