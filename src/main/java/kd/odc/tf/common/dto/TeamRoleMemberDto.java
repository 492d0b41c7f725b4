/*
 * Links one person to one team role; RoleDomainService groups these by teamRoleId.
 */
package kd.odc.tf.common.dto;

import lombok.Data;

@Data
public class TeamRoleMemberDto {

    private String teamId;

    private String teamRoleId;

    private String personId;
}
