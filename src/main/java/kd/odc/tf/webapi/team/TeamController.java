/*
 * Exposes the team REST endpoints, most of which pass their request straight to TeamApp and wrap
 * the outcome, turning any exception into a failure with code "-1". queryTeamRole does its own
 * work: it loads a team's roles and members and fetches talent match results for each role's match
 * task from a remote batch endpoint. It then builds or reuses a ranked candidate list per role,
 * stored in match_list_tag, and auto-fills empty roles with top candidates. Finally it writes the
 * tags and new members back. downloadFile builds an Excel export with TeamExportApp, uploads it as
 * an attachment and returns its URL.
 */
package kd.odc.tf.webapi.team;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.HttpStatus;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.url.UrlService;
import kd.odc.tf.business.application.team.TeamApp;
import kd.odc.tf.business.application.team.TeamExportApp;
import kd.odc.tf.business.domain.team.RoleDomainService;
import kd.odc.tf.business.infra.util.AttachUtils;
import kd.odc.tf.business.infra.util.HRStringUtils;
import kd.odc.tf.common.dto.PageDto;
import kd.odc.tf.common.dto.TeamRoleDto;
import kd.odc.tf.common.dto.TeamRoleMemberDto;
import kd.odc.tf.common.dto.talentpositionmatch.TalentMatchTaskResult;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 团队接口
 */
@ApiController(value = "TeamController", desc = "团队接口")
@ApiMapping("/team")
public class TeamController {

    private static final Log logger = LogFactory.getLog(TeamController.class);

    /**
     * One TeamApp and one TeamExportApp are created per controller instance and used by every
     * request that instance handles.
     */
    private TeamApp teamApp = new TeamApp();

    private TeamExportApp teamExportApp = new TeamExportApp();

    /**
     * 成立团队
     * @param team 团队
     * @param teamRole 团队角色
     * @param roleMember 团队角色成员
     */
    @ApiPostMapping("/composeTeam")
    public CustomApiResult<Map<String, Object>> composeTeam(@ApiParam("团队") Map<String, Object> team,
                                                            @ApiParam("团队角色") List<Map> teamRole,
                                                            @ApiParam("团队角色成员") List<Map> roleMember) {
        // Every delegating endpoint uses this same wrapper. The exception is logged with its stack
        // trace, and the caller sees only code "-1" and the message, which may be null.
        try{
            return CustomApiResult.success(teamApp.composeTeam(team, teamRole, roleMember));
        } catch (Exception e) {
            logger.warn("composeTeam exception:",e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    @ApiPostMapping("/addTeam")
    public CustomApiResult<Map<String, Object>> addTeam(@ApiRequestBody("团队") Map<String, Object> team) {
        try{
            return CustomApiResult.success(teamApp.addTeam(team));
        } catch (Exception e) {
            logger.warn("addTeam exception:",e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    @ApiPostMapping("/deleteTeam")
    public CustomApiResult<Map<String, Object>> deleteTeam(@ApiRequestBody("团队") String teamId) {
        try{
            // The team id is passed on as the raw request string; any parsing or checking is left
            // to TeamApp.
            return CustomApiResult.success(teamApp.deleteTeam(teamId));
        } catch (Exception e) {
            logger.warn("deleteTeam exception:",e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    @ApiPostMapping("/updateTeam")
    public CustomApiResult<Map<String, Object>> updateTeam(@ApiRequestBody("团队") Map<String, Object> team) {
        try{
            return CustomApiResult.success(teamApp.updateTeam(team));
        } catch (Exception e) {
            logger.warn("updateTeam exception:",e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    /**
     * 分页查询团队
     * @param team 团队入参
     * @return 分页返回值
     */
    @ApiPostMapping("/queryTeam")
    public CustomApiResult<PageDto> queryTeam(@ApiRequestBody("团队") Map<String, Object> team) {
        try{
            return CustomApiResult.success(teamApp.queryTeamByPage(team));
        } catch (Exception e) {
            logger.warn("queryTeam exception:",e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    @ApiPostMapping("/deleteRole")
    public CustomApiResult<Map> deleteRole(@ApiParam("团队角色ID") String teamRoleId) {
        try{
            // A non-numeric or empty teamRoleId makes Long.parseLong throw NumberFormatException,
            // which ends up as the "-1" failure below.
            return CustomApiResult.success(teamApp.deleteTeamRole(Long.parseLong(teamRoleId)));
        } catch (Exception e) {
            logger.warn("deleteRole exception:",e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    /**
     * 根据团队ID查询团队角色及岗位匹配信息
     */
    @ApiPostMapping("/queryTeamRole")
    public CustomApiResult<List<Map<String, Object>>> queryTeamRole(@ApiParam("团队ID") String teamId) {
        try{
            logger.info("queryTeamRole param:" + teamId);
            RoleDomainService roleDomainService = new RoleDomainService();

            // The same holds for teamId here: a value that is not a long fails the whole request
            // before any query runs.
            QFilter qFilter = new QFilter("team", "=", Long.parseLong(teamId));
            DynamicObject[] teamRoles = roleDomainService.queryTeamRole(qFilter);
            // Gathers the distinct match task ids of the roles. Roles without a match task map to
            // null, and that null entry is removed next so it is never sent in idList.
            Set<String> matchTaskIds = Arrays.stream(teamRoles)
                .map(role -> role.get("match_task") != null ? role.get("match_task.id").toString() : null)
                .collect(Collectors.toSet());
            matchTaskIds.remove(null);

            DynamicObject[] memberArray = roleDomainService.queryTeamMember(Long.parseLong(teamId));
            // Groups members by role id into sets of person ids. For example, members (role 1,
            // p1), (role 1, p2), (role 2, p3) give {1=[p1,p2], 2=[p3]}. A role with no members has
            // no key, which the auto-fill step treats as empty.
            Map<String, Set<String>> membersMap = Arrays.stream(memberArray).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("team_role.id"), Collectors.mapping(dynamicObject -> dynamicObject.getString("person.id"), Collectors.toSet())));

            // 构造返回值
            List<Map<String, Object>> resultList = new ArrayList<>(teamRoles.length);

            Map<String, Object> params = new HashMap<>(10);
            List<String> data = new ArrayList<>(20);
            data.addAll(matchTaskIds);
            params.put("idList", data);
            // Asks the remote batchMatchResult API for all tasks at once. If the call fails or
            // returns no data, both maps stay empty, so no role gets taskStatus or matchTaskResult
            // and nothing is auto-filled.
            OpenApiResult apiResult = OpenApiSdkUtil.invoke("/v2/tsm/openapi/position/batchMatchResult", params);
            Map<String, List<TalentMatchTaskResult>> talentMatchTaskResults = new HashMap<>(20);
            Map<String, JSONObject> responseTaskMap = new HashMap<>(10);
            if(apiResult.isStatus() && apiResult.getData() != null) {
                List<JSONObject> matchTaskResponseList = JSONObject.parseArray(JSON.toJSONString(apiResult.getData()), JSONObject.class);
                // Indexed by mainTaskId. When the response repeats a task, the first entry wins
                // here, whereas the result-list map filled below keeps the last one.
                responseTaskMap.putAll(matchTaskResponseList.stream().collect(Collectors.toMap(response -> response.getString("mainTaskId"), response -> response, (v1, v2) -> v1)));
                for(JSONObject batchMatchResultResponse : matchTaskResponseList) {
                    List<TalentMatchTaskResult> taskResultList = batchMatchResultResponse.getJSONArray("resultList").toJavaList(TalentMatchTaskResult.class);
                    talentMatchTaskResults.put(batchMatchResultResponse.getString("mainTaskId"), taskResultList);
                }
            }

            // seen starts with every talent id already recorded in any role's match_list_tag, so a
            // role ranked fresh in the loop cannot take people reserved by another role. The loop
            // also adds each role's list as it goes, so among untagged roles those earlier in
            // teamRoles take precedence.
            Set<String> seen = new HashSet<>();
            Arrays.stream(teamRoles).forEach(teamRole -> {
                String matchListTag = teamRole.getString("match_list_tag");
                if (HRStringUtils.isBlank(matchListTag)) {
                    return;
                }
                seen.addAll(JSON.parseArray(matchListTag, String.class));
            });

            List<TeamRoleMemberDto> memberList = new ArrayList<>();
            // Maps each match task id to its stored tag. Collectors.toMap has no merge function
            // here, so two roles sharing one match task make it throw, and that exception returns
            // the "-1" failure.
            Map<String, String> matchTaskToMatchIdListMap = Arrays.stream(teamRoles).filter(obj -> obj.getString("match_task") != null)
                .collect(Collectors.toMap(teamRole -> teamRole.getString("match_task.id"), teamRole -> teamRole.getString("match_list_tag")));

            for(DynamicObject teamRole : teamRoles) {
                Map<String, Object> result = new HashMap<>(10);
                String matchTaskId = teamRole.getString("match_task.id");
                result.put("id", teamRole.getString("id"));
                result.put("name", teamRole.getString("name"));
                result.put("responsibility", teamRole.getString("responsibility"));
                result.put("estimatedSize", teamRole.get("estimated_size"));
                result.put("responsible", teamRole.get("responsible"));
                result.put("parentName", teamRole.getString("parent.name"));
                result.put("parentId", teamRole.getString("parent.id"));
                result.put("matchTaskId", teamRole.getString("match_task_id"));
                result.put("sendRecruit", teamRole.getBoolean("send_recruit"));
                JSONObject batchMatchResultResponse = responseTaskMap.get(matchTaskId);
                if (null != batchMatchResultResponse) {
                    result.put("taskStatus", batchMatchResultResponse.getString("taskStatus"));
                }
                resultList.add(result);
                // Roles without a match task get matchTaskResult set to null. A role whose task
                // has no results in the response gets no matchTaskResult key at all.
                if (matchTaskId != null) {
                    List<TalentMatchTaskResult> talentMatchTaskResultList = talentMatchTaskResults.get(matchTaskId);
                    if (null != talentMatchTaskResultList) {
                        // 将 talentMatchTaskResultList 转成map
                        Map<String, TalentMatchTaskResult> talentIdToMatchResultMap = talentMatchTaskResultList.stream()
                            .collect(Collectors.toMap(TalentMatchTaskResult::getTalentId, matchResult -> matchResult));
                        //标记哪些人是已经存在的，仅适用于团队角色已经维护了成员的情况
                        Set<String> ids = membersMap.get(teamRole.getString("id"));
                        // A blank tag means this role has never been ranked, so the branch below
                        // ranks, reserves and stores candidates. Otherwise the stored list fixes
                        // who is shown, so later score changes only reorder those people and
                        // cannot add new ones.
                        String matchListStr = matchTaskToMatchIdListMap.get(matchTaskId);
                        // 说明没有记录tag，需要进行一次匹配
                        if (HRStringUtils.isBlank(matchListStr)) {
                            //按综合得分排序
                            List<TalentMatchTaskResult> sortTalentMatchResultList = sortMatchResult(talentIdToMatchResultMap);
                            //排除掉其他角色已匹配的人员
                            sortTalentMatchResultList.removeIf(item -> seen.contains(item.getTalentId()));
                            //如果角色无成员，自动加入预估人数的成员
                            if ((ids == null || ids.isEmpty()) && !CollectionUtils.isEmpty(sortTalentMatchResultList)) {
                                // Worked example: estimated_size 3 with 10 ranked candidates keeps
                                // the top 8 (3 + 5) and flags the first 3 as members. With only 2
                                // candidates, both are kept and both flagged. This runs only when
                                // the role has no members yet, so existing memberships are never
                                // overwritten here.
                                int size = sortTalentMatchResultList.size();
                                int estimatedSize = teamRole.getInt("estimated_size");
                                int needNum = estimatedSize + 5;//排序后取预估人数加5，如果人不够就全取
                                sortTalentMatchResultList = sortTalentMatchResultList.subList(0, Math.min(size, needNum));
                                size = sortTalentMatchResultList.size();
                                for (int i = 0; i < Math.min(estimatedSize, size); i++) {
                                    TalentMatchTaskResult talentMatchTaskResult = sortTalentMatchResultList.get(i);
                                    if (null != talentMatchTaskResult) {
                                        // Flagging the result and queuing a TeamRoleMemberDto
                                        // happen together, so the response shows exactly the new
                                        // members that are saved after the loop.
                                        talentMatchTaskResult.setTeamMember(true);
                                        TeamRoleMemberDto memberDto = new TeamRoleMemberDto();
                                        memberDto.setTeamId(teamId);
                                        memberDto.setTeamRoleId(teamRole.getString("id"));
                                        memberDto.setPersonId(talentMatchTaskResult.getTalentId());
                                        memberList.add(memberDto);
                                    }
                                }
                            }
                            // The trimmed list, not the full ranking, becomes the tag and is added
                            // to seen, so candidates beyond estimated_size + 5 stay free for later
                            // roles. When the role already has members no trimming happens, and
                            // the whole ranking is stored.
                            List<String> talentIdList = sortTalentMatchResultList.stream().map(TalentMatchTaskResult::getTalentId).collect(
                                Collectors.toList());
                            // This only changes the loaded object; updateTeamRole persists it
                            // after the loop.
                            teamRole.set("match_list_tag", JSONObject.toJSONString(talentIdList));
                            seen.addAll(talentIdList);
                            result.put("matchTaskResult", sortTalentMatchResultList);
                        } else {
                            // Keeps only the results whose talent is in the stored list, then
                            // marks those already among the role's members as team members.
                            List<String> personIdList = JSON.parseArray(matchListStr, String.class);
                            // 过滤 map，仅保留 key 在 personIdList 中的元素
                            Map<String, TalentMatchTaskResult> afterRemoveMap = talentIdToMatchResultMap.entrySet()
                                .stream()
                                .filter(entry -> {
                                    TalentMatchTaskResult value = entry.getValue();
                                    String talentId = value.getTalentId();
                                    return talentId != null && personIdList.contains(talentId);
                                })
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

                            afterRemoveMap.values().forEach(talentMatchTaskResult -> {
                                if(ObjectUtils.isNotEmpty(ids)) {
                                    if(ids.contains(talentMatchTaskResult.getTalentId())) {
                                        talentMatchTaskResult.setTeamMember(true);
                                    }
                                }
                            });
                            // Re-adding the stored ids changes nothing, since they were already
                            // put into seen before the loop.
                            seen.addAll(personIdList);
                            result.put("matchTaskResult", sortMatchResult(afterRemoveMap));
                        }
                    }
                } else {
                    result.put("matchTaskResult", null);
                }
            }
            // 更新tag
            roleDomainService.updateTeamRole(teamRoles);
            // 新增成员
            if(!memberList.isEmpty()) {
                // Runs after the tags are saved, and only when the auto-fill step produced
                // members.
                roleDomainService.batchUpdateTeamMemberByRole(memberList);
            }

            // Holds one entry per role in teamRoles order, each with id, name, responsibility,
            // size, parent and send flag, plus taskStatus and matchTaskResult when available.
            return CustomApiResult.success(resultList);
        } catch (Exception e) {
            logger.warn("queryTeamRole exception:",e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    @ApiPostMapping("/addTeamRole")
    public CustomApiResult<List<Map<String, Object>>> addTeamRole(@ApiParam("角色列表") List<TeamRoleDto> teamRoleDtoList) {
        try{
            return CustomApiResult.success(teamApp.addTeamRole(teamRoleDtoList));
        } catch (Exception e) {
            logger.warn("addTeamRole exception:",e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    @ApiPostMapping("/updateTeamRole")
    public CustomApiResult<Map<String, Object>> updateTeamRole(@ApiRequestBody("团队角色") TeamRoleDto teamRoleDto) {
        try{
            return CustomApiResult.success(teamApp.updateTeamRole(teamRoleDto));
        } catch (Exception e) {
            logger.warn("updateTeamRole exception:",e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    @ApiPostMapping("/batchUpdateTeamRole")
    public CustomApiResult<Map<String, Object>> batchUpdateTeamRole(@ApiParam("团队角色") List<TeamRoleDto> teamRoleDtoList) {
        try{
            return CustomApiResult.success(teamApp.batchUpdateTeamRole(teamRoleDtoList));
        } catch (Exception e) {
            logger.warn("batchUpdateTeamRole exception:",e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    @ApiPostMapping("/updateTeamRoleMember")
    public CustomApiResult<Map<String, Object>> updateTeamRoleMember(@ApiParam("成员") List<TeamRoleMemberDto> teamRoleMemberDtoList) {
        try{
            return CustomApiResult.success(teamApp.batchUpdateTeamMember(teamRoleMemberDtoList));
        } catch (Exception e) {
            logger.warn("updateTeamRoleMember exception:",e);
            return CustomApiResult.fail("-1", e.getMessage());
        }
    }

    /**
     * Drops results with a null or blank comprehensive score, then sorts by score descending as
     * BigDecimal and breaks ties by talent id descending as text. For example, scores 88, 92.0 and
     * 92 with ids a, b and c give the order c, b, a, because 92 and 92.0 compare equal. A score
     * that is not a number throws NumberFormatException, which queryTeamRole turns into its "-1"
     * failure.
     */
    private List<TalentMatchTaskResult> sortMatchResult(Map<String, TalentMatchTaskResult> talentIdToMatchResultMap) {
        return talentIdToMatchResultMap.values().stream().filter(matchTaskResult -> matchTaskResult.getComprehensiveScore() != null && !matchTaskResult.getComprehensiveScore().trim().isEmpty()).sorted((r1, r2) -> {
            BigDecimal score1 = new BigDecimal(r1.getComprehensiveScore().trim());
            BigDecimal score2 = new BigDecimal(r2.getComprehensiveScore().trim());
            int scoreCompare = score2.compareTo(score1);
            if (scoreCompare != 0) {
                return scoreCompare;
            }
            return r2.getTalentId().compareTo(r1.getTalentId());
        }).collect(Collectors.toList());
    }

    /**
     * 团队导出接口
     * @param containMember 是否包含成员
     * @param teamId 团队ID
     * @return 文件下载链接
     */
    @ApiGetMapping(value = "/downloadFile", desc = "团队导出接口")
    public CustomApiResult<String> downloadFile(@ApiParam(value = "是否包含成员", required = true) Boolean containMember,
        @ApiParam(value = "团队ID", required = true) String teamId) {
        // 生成excel
        byte[] teamExcelByteArray = teamExportApp.getTeamExcelByteArray(containMember, Long.valueOf(teamId));

        // 上传附件
        String url = AttachUtils.uploadFile("团队信息.xlsx", teamExcelByteArray, "tf_role_member", UUID.randomUUID(), "attachmentpanel");
        // Only resolving the full attachment URL is guarded here: a failure sets HTTP 400 on the
        // response and returns code "400". Errors while building or uploading the Excel file, such
        // as a teamId that Long.valueOf rejects, happen before this try and are not caught in this
        // method.
        try {
            url = UrlService.getAttachmentFullUrl(url);
            return CustomApiResult.success(url);
        } catch (Exception ex) {
            ServiceApiContext.getResponse().setHttpStatus(HttpStatus.BAD_REQUEST.getStatusCode());
            logger.warn("downloadFile exception:", ex);
            return CustomApiResult.fail("400", "处理时发生错误：" + ex.getMessage());
        }
    }
}
