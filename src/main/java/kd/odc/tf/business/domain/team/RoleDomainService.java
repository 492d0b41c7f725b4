/*
 * Reads and writes team roles and role members. Queries load fixed field lists from tf_team_role
 * and tf_role_member. batchUpdateTeamMemberByRole replaces the members of each role named in its
 * input by deleting that role's rows and saving new ones.
 */
package kd.odc.tf.business.domain.team;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.odc.tf.common.dto.TeamRoleMemberDto;

/**
 * 团队角色及成员的数据服务
 */
public class RoleDomainService {

    public DynamicObject[] queryTeamRole(QFilter qFilter) {
        return BusinessDataServiceHelper.load("tf_team_role", "id,team,name,responsibility,estimated_size,responsible,parent,match_task,send_recruit,match_list_tag",
            new QFilter[] {qFilter});
    }

    public DynamicObject[] queryTeamMember(long teamId) {
        return BusinessDataServiceHelper.load("tf_role_member", "id,team,team_role,person",
            new QFilter[] {new QFilter("team", "=", teamId)});
    }

    public void updateTeamRole(DynamicObject[] teamRoles) {
        SaveServiceHelper.save(teamRoles);
    }

    /**
     * 按角色整体替换成员：列表中出现的每个角色，成员变为列表中该角色的人员
     */
    public void batchUpdateTeamMemberByRole(List<TeamRoleMemberDto> memberList) {
        // Grouping by role lets each role be replaced once. A dto with a null teamRoleId makes
        // groupingBy throw NullPointerException, and an empty list changes nothing, so this method
        // cannot empty a role.
        Map<String, List<TeamRoleMemberDto>> roleToMembers = memberList.stream()
            .collect(Collectors.groupingBy(TeamRoleMemberDto::getTeamRoleId));
        roleToMembers.forEach((teamRoleId, members) -> {
            // The role is loaded so that each member takes its team from the role; the dto's
            // teamId is not used.
            DynamicObject teamRole = BusinessDataServiceHelper.loadSingle(teamRoleId, "tf_team_role");
            // Old members are deleted before the new ones are saved, so sending p1 and p2 and then
            // p3 leaves only p3. A person id repeated within one role is saved twice.
            DeleteServiceHelper.delete("tf_role_member", new QFilter[] {new QFilter("team_role", "=", teamRoleId)});
            SaveServiceHelper.save(members.stream().map(memberDto -> {
                DynamicObject person = BusinessDataServiceHelper.newDynamicObject("person");
                person.set("id", memberDto.getPersonId());
                DynamicObject member = BusinessDataServiceHelper.newDynamicObject("tf_role_member");
                member.set("team", teamRole.get("team"));
                member.set("team_role", teamRole);
                member.set("person", person);
                return member;
            }).toArray(DynamicObject[]::new));
        });
    }
}

