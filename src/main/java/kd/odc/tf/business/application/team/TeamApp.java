/*
 * Keeps teams, their roles and role members in the tf_team, tf_team_role and tf_role_member
 * entities, and returns small maps of string values built by row. Role writes go through
 * fillTeamRole, which turns id strings into loaded records with reference, so a blank id clears a
 * link and an unknown id throws IllegalArgumentException. Member rows are saved only through
 * RoleDomainService, which replaces a role's members as a whole. Deletes remove members before
 * roles, and roles before the team.
 */
package kd.odc.tf.business.application.team;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.odc.tf.business.domain.team.RoleDomainService;
import kd.odc.tf.business.infra.util.HRStringUtils;
import kd.odc.tf.common.dto.PageDto;
import kd.odc.tf.common.dto.TeamRoleDto;
import kd.odc.tf.common.dto.TeamRoleMemberDto;

/**
 * 团队、团队角色及成员的维护，每个方法返回所保存的内容
 */
public class TeamApp {

    /**
     * One instance serves every call on this object; composeTeam and batchUpdateTeamMember both
     * hand members to it.
     */
    private final RoleDomainService roleDomainService = new RoleDomainService();

    /**
     * 一次保存团队、团队角色及成员；角色的 id、parentId 与成员的 teamRoleId 是调用方自己的关联键
     */
    public Map<String, Object> composeTeam(Map<String, Object> team, List<Map> teamRole, List<Map> roleMember) {
        // The team is saved first so that its id can be put on every role and member below.
        Map<String, Object> result = addTeam(team);
        String teamId = (String) result.get("id");
        Map<String, DynamicObject> keyToRole = new LinkedHashMap<>();
        Map<String, String> keyToParentKey = new HashMap<>();
        // A null role or member list is treated as empty, so a team can be composed on its own.
        for (Map<String, Object> roleMap : teamRole == null ? List.<Map>of() : teamRole) {
            TeamRoleDto dto = new JSONObject(roleMap).toJavaObject(TeamRoleDto.class);
            // The parent key is kept aside and cleared on the dto, because fillTeamRole would
            // otherwise look it up as a stored role id; parents are linked below once every role
            // object exists.
            keyToParentKey.put(dto.getId(), dto.getParentId());
            dto.setParentId(null);
            dto.setTeamId(teamId);
            // Roles are keyed by the caller's id, and a repeated key keeps only the last role that
            // uses it, so the earlier one is never saved.
            keyToRole.put(dto.getId(), fillTeamRole(newTeamRole(), dto));
        }
        // Linking after the loop lets a child come before its parent in the list, as with k2 whose
        // parent is k1; a parent key that names no role gives no parent.
        keyToParentKey.forEach((key, parentKey) -> keyToRole.get(key).set("parent", keyToRole.get(parentKey)));
        // All roles are saved in one call, and the member step reads each role's id after it, so
        // this save must come first.
        SaveServiceHelper.save(keyToRole.values().toArray(new DynamicObject[0]));
        List<TeamRoleMemberDto> members = (roleMember == null ? List.<Map>of() : roleMember).stream().map(memberMap -> {
            TeamRoleMemberDto dto = new JSONObject(memberMap).toJavaObject(TeamRoleMemberDto.class);
            dto.setTeamId(teamId);
            // The caller key is swapped for the saved role's id; a key that names no role gives a
            // NullPointerException.
            dto.setTeamRoleId(keyToRole.get(dto.getTeamRoleId()).getString("id"));
            return dto;
        }).collect(Collectors.toList());
        // Each role named in the list gets exactly these members.
        roleDomainService.batchUpdateTeamMemberByRole(members);
        // Only the team id is returned, not the role ids.
        return result;
    }

    public Map<String, Object> addTeam(Map<String, Object> team) {
        return saveTeam(BusinessDataServiceHelper.newDynamicObject("tf_team"), team);
    }

    public Map<String, Object> updateTeam(Map<String, Object> team) {
        // The team must already exist, because reference throws IllegalArgumentException for an id
        // with no record.
        return saveTeam(reference(String.valueOf(team.get("id")), "tf_team"), team);
    }

    /**
     * Only name and description are copied. A key missing from the map is stored as null, so an
     * update must send both.
     */
    private Map<String, Object> saveTeam(DynamicObject teamObj, Map<String, Object> team) {
        teamObj.set("name", team.get("name"));
        teamObj.set("description", team.get("description"));
        SaveServiceHelper.save(new DynamicObject[] {teamObj});
        // The id is read after the save and is returned as a string.
        return row(teamObj, "id");
    }

    /**
     * 删除团队及其角色、成员
     * @param teamId 请求体原文，即团队ID
     */
    public Map<String, Object> deleteTeam(String teamId) {
        // The body may carry surrounding whitespace, so it is trimmed. Text that is not a number
        // raises NumberFormatException before anything is deleted.
        long id = Long.parseLong(teamId.trim());
        QFilter[] byTeam = {new QFilter("team", "=", id)};
        // Children are deleted before their team: members first, then roles, then the team record.
        DeleteServiceHelper.delete("tf_role_member", byTeam);
        DeleteServiceHelper.delete("tf_team_role", byTeam);
        DeleteServiceHelper.delete("tf_team", new QFilter[] {new QFilter("id", "=", id)});
        // The id is echoed back from the parsed value, so " 42" comes back as "42".
        return Map.of("id", String.valueOf(id));
    }

    /**
     * 按名称（包含）分页查询团队，pageNo 默认 1，pageSize 默认 10
     */
    public PageDto queryTeamByPage(Map<String, Object> team) {
        String name = (String) team.get("name");
        // pageNo and pageSize are parsed from their string form, so both numbers and numeric
        // strings are accepted.
        int pageNo = team.get("pageNo") == null ? 1 : Integer.parseInt(team.get("pageNo").toString());
        int pageSize = team.get("pageSize") == null ? 10 : Integer.parseInt(team.get("pageSize").toString());
        // A blank name applies no filter and lists every team. Otherwise the name may match
        // anywhere in the team name, so "llo Miss" finds "Apollo Mission".
        QFilter[] filters = HRStringUtils.isBlank(name) ? new QFilter[0] : new QFilter[] {new QFilter("name", "like", "%" + name + "%")};
        // Every match is loaded, and paging is done in memory below.
        DynamicObject[] teams = BusinessDataServiceHelper.load("tf_team", "id,name,description", filters);
        PageDto page = new PageDto();
        page.setPageNo(pageNo);
        page.setPageSize(pageSize);
        // total counts every match, not only the rows on this page.
        page.setTotal(teams.length);
        // The skip is computed as a long. With pageNo 3 and pageSize 10 it skips 20 rows and
        // returns rows 21 to 30; pageNo 0 gives a negative skip, which Stream.skip rejects with
        // IllegalArgumentException.
        page.setList(Arrays.stream(teams).skip((long) (pageNo - 1) * pageSize).limit(pageSize)
            .map(teamObj -> row(teamObj, "id", "name", "description")).collect(Collectors.toList()));
        return page;
    }

    public List<Map<String, Object>> addTeamRole(List<TeamRoleDto> teamRoleDtoList) {
        // Each role starts from newTeamRole, and the result keeps the input order with each saved
        // id and name.
        DynamicObject[] teamRoles = teamRoleDtoList.stream()
            .map(dto -> fillTeamRole(newTeamRole(), dto))
            .toArray(DynamicObject[]::new);
        SaveServiceHelper.save(teamRoles);
        return Arrays.stream(teamRoles).map(teamRole -> row(teamRole, "id", "name")).collect(Collectors.toList());
    }

    public Map<String, Object> updateTeamRole(TeamRoleDto teamRoleDto) {
        // fillTeamRole writes every field from the dto, so a field left null clears the stored
        // value. The team is the exception and stays when teamId is null.
        DynamicObject teamRole = fillTeamRole(reference(teamRoleDto.getId(), "tf_team_role"), teamRoleDto);
        SaveServiceHelper.save(new DynamicObject[] {teamRole});
        return row(teamRole, "id");
    }

    public Map<String, Object> batchUpdateTeamRole(List<TeamRoleDto> teamRoleDtoList) {
        DynamicObject[] teamRoles = teamRoleDtoList.stream()
            .map(dto -> fillTeamRole(reference(dto.getId(), "tf_team_role"), dto))
            .toArray(DynamicObject[]::new);
        SaveServiceHelper.save(teamRoles);
        // Ids come back in input order.
        return Map.of("ids", Arrays.stream(teamRoles).map(teamRole -> teamRole.getString("id")).collect(Collectors.toList()));
    }

    /**
     * 删除团队角色及其成员
     */
    public Map<String, Object> deleteTeamRole(long teamRoleId) {
        // The role's members are removed before the role itself.
        DeleteServiceHelper.delete("tf_role_member", new QFilter[] {new QFilter("team_role", "=", teamRoleId)});
        DeleteServiceHelper.delete("tf_team_role", new QFilter[] {new QFilter("id", "=", teamRoleId)});
        return Map.of("id", String.valueOf(teamRoleId));
    }

    public Map<String, Object> batchUpdateTeamMember(List<TeamRoleMemberDto> teamRoleMemberDtoList) {
        roleDomainService.batchUpdateTeamMemberByRole(teamRoleMemberDtoList);
        // The count is the number of dtos passed in, not the number of rows saved.
        return Map.of("count", teamRoleMemberDtoList.size());
    }

    /**
     * 新增与修改共用：按 dto 填写团队角色，matchTaskId 对应岗位匹配任务（tsm_matchtask）
     */
    private DynamicObject fillTeamRole(DynamicObject teamRole, TeamRoleDto dto) {
        // The team is overwritten only when teamId is given, so an update can leave it out.
        if (dto.getTeamId() != null) {
            teamRole.set("team", reference(dto.getTeamId(), "tf_team"));
        }
        teamRole.set("name", dto.getName());
        teamRole.set("responsibility", dto.getResponsibility());
        teamRole.set("estimated_size", dto.getEstimatedSize());
        teamRole.set("responsible", dto.getResponsible());
        // A blank parent or match task id clears the link, while an id with no record throws
        // IllegalArgumentException.
        teamRole.set("parent", reference(dto.getParentId(), "tf_team_role"));
        teamRole.set("match_task", reference(dto.getMatchTaskId(), "tsm_matchtask"));
        teamRole.set("send_recruit", dto.getSendRecruit());
        return teamRole;
    }

    /**
     * 新的团队角色，匹配名单（match_list_tag）为空文本，由 queryTeamRole 写入
     */
    private static DynamicObject newTeamRole() {
        DynamicObject teamRole = BusinessDataServiceHelper.newDynamicObject("tf_team_role");
        teamRole.set("match_list_tag", "");
        return teamRole;
    }

    /**
     * Turns an id string into a loaded record. A blank id gives null, and an id with no record
     * throws IllegalArgumentException naming the entity and the id.
     */
    private static DynamicObject reference(String id, String entityName) {
        if (HRStringUtils.isBlank(id)) {
            return null;
        }
        DynamicObject object = BusinessDataServiceHelper.loadSingle(id, entityName);
        if (object == null) {
            throw new IllegalArgumentException("数据不存在：" + entityName + " " + id);
        }
        return object;
    }

    /**
     * Each named field is read with getString, so values come back as strings or null, in the
     * order the names are given.
     */
    private static Map<String, Object> row(DynamicObject object, String... names) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String name : names) {
            row.put(name, object.getString(name));
        }
        return row;
    }
}
