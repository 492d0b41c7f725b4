/*
 * Tests the team controller end to end. It covers adding, updating, searching and deleting a team,
 * composing a team from caller keys, and updating roles and members. It also checks how
 * queryTeamRole ranks match task results and stores members, and what the Excel export contains.
 * Helpers save match tasks, create teams and roles through the controller, and read members back
 * as sorted role:person strings, so comparisons do not depend on load order.
 */
package kd.odc.tf.webapi.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.odc.tf.business.domain.team.RoleDomainService;
import kd.odc.tf.common.dto.TeamRoleDto;
import kd.odc.tf.common.dto.TeamRoleMemberDto;
import kd.odc.tf.common.dto.talentpositionmatch.TalentMatchTaskResult;

class TeamControllerTest {

    private final TeamController controller = new TeamController();

    /** Saves a match task whose results are talent id, score pairs. */
    private static DynamicObject matchTask(String... talentScores) {
        // Arguments alternate talent id and score, so t1, 70, t2, 90 gives two results; an odd
        // count fails with ArrayIndexOutOfBoundsException.
        JSONArray results = new JSONArray();
        for (int i = 0; i < talentScores.length; i += 2) {
            results.add(Map.of("talentId", talentScores[i], "comprehensiveScore", talentScores[i + 1]));
        }
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("tsm_matchtask");
        task.set("taskStatus", "finished");
        task.set("resultList", results);
        SaveServiceHelper.save(new DynamicObject[] {task});
        return task;
    }

    private String team(String name) {
        return (String) controller.addTeam(Map.of("name", name)).getData().get("id");
    }

    private String role(String teamId, int estimatedSize, DynamicObject task) {
        TeamRoleDto dto = new TeamRoleDto();
        dto.setTeamId(teamId);
        // The role name comes from its size, so a size-2 role is named role2, which later
        // assertions rely on.
        dto.setName("role" + estimatedSize);
        dto.setEstimatedSize(estimatedSize);
        dto.setMatchTaskId(task == null ? null : task.getString("id"));
        // addTeamRole is given one role, so the first returned row holds its id.
        return (String) controller.addTeamRole(List.of(dto)).getData().get(0).get("id");
    }

    private static TeamRoleMemberDto member(String teamRoleId, String personId) {
        TeamRoleMemberDto dto = new TeamRoleMemberDto();
        dto.setTeamRoleId(teamRoleId);
        dto.setPersonId(personId);
        return dto;
    }

    private List<Map<String, Object>> queryTeamRole(String teamId) {
        return controller.queryTeamRole(teamId).getData();
    }

    private static List<String> talents(Map<String, Object> role, boolean membersOnly) {
        // With membersOnly set, only results flagged as team members are kept, in the order
        // returned.
        return ((List<TalentMatchTaskResult>) role.get("matchTaskResult")).stream()
            .filter(result -> !membersOnly || result.isTeamMember()).map(TalentMatchTaskResult::getTalentId).collect(Collectors.toList());
    }

    private static List<String> members(String teamId) {
        return Arrays.stream(new RoleDomainService().queryTeamMember(Long.parseLong(teamId)))
            .map(member -> member.getString("team_role.name") + ":" + member.getString("person.id")).sorted().collect(Collectors.toList());
    }

    @Test
    void addUpdateQueryAndDeleteTeam() {
        String teamId = team("Apollo");
        controller.updateTeam(Map.of("id", teamId, "name", "Apollo Mission", "description", "moon"));
        role(teamId, 1, null);
        // A piece from the middle of the new name still finds the team, which proves both the
        // update and the contains match.
        Map<String, Object> row = controller.queryTeam(Map.of("name", "llo Miss")).getData().getList().get(0);
        assertEquals(Map.of("id", teamId, "name", "Apollo Mission", "description", "moon"), row);

        assertEquals(teamId, controller.deleteTeam(teamId).getData().get("id"));
        assertEquals(0, controller.queryTeam(Map.of("name", "Apollo")).getData().getTotal());
        assertTrue(queryTeamRole(teamId).isEmpty());
    }

    @Test
    void composeTeamTiesRolesAndMembersByCallerKeys() {
        String teamId = (String) controller.composeTeam(Map.of("name", "Gemini"),
            List.of(Map.of("id", "k2", "name", "Pilot", "parentId", "k1"), Map.of("id", "k1", "name", "Commander")),
            List.of(Map.of("teamRoleId", "k2", "personId", "p7"))).getData().get("id");

        // The first role returned is expected to be Pilot, with its parent resolved by name.
        Map<String, Object> pilot = queryTeamRole(teamId).get(0);
        assertEquals("Commander", pilot.get("parentName"));
        assertEquals(List.of("Pilot:p7"), members(teamId));
    }

    @Test
    void updateRolesMembersAndDeleteRole() {
        String teamId = team("Mercury");
        String parentId = role(teamId, 1, null);
        String roleId = role(teamId, 2, null);
        TeamRoleDto dto = new TeamRoleDto();
        dto.setId(roleId);
        dto.setName("Engineer");
        dto.setParentId(parentId);
        controller.updateTeamRole(dto);
        dto.setName("Flight engineer");
        // batchUpdateTeamRole is expected to return the same id, not a new role.
        assertEquals(List.of(roleId), controller.batchUpdateTeamRole(List.of(dto)).getData().get("ids"));
        // The parent set through updateTeamRole survives the batch update because the dto still
        // carries parentId.
        assertEquals("role1", queryTeamRole(teamId).get(1).get("parentName"));

        controller.updateTeamRoleMember(List.of(member(roleId, "p1"), member(roleId, "p2")));
        // The second update replaces p1 and p2 with p3 and reports a count of one dto.
        assertEquals(1, controller.updateTeamRoleMember(List.of(member(roleId, "p3"))).getData().get("count"));
        assertEquals(List.of("Flight engineer:p3"), members(teamId));

        // A non-numeric role id is expected to give error code -1.
        assertEquals("-1", controller.deleteRole("first").getErrorCode());
        controller.deleteRole(roleId);
        assertEquals(1, queryTeamRole(teamId).size());
        // Deleting the role also removes its member and leaves the other role in place.
        assertTrue(members(teamId).isEmpty());
    }

    @Test
    void queryTeamRoleRanksAndFillsEmptyRoles() {
        String teamId = team("Vostok");
        // A size-2 role with scores 70, 90 and 80 for t1, t2 and t3 is expected to rank them t2,
        // t3, t1 and to make the top two members.
        role(teamId, 2, matchTask("t1", "70", "t2", "90", "t3", "80"));
        role(teamId, 1, null);

        List<Map<String, Object>> roles = queryTeamRole(teamId);
        assertEquals("finished", roles.get(0).get("taskStatus"));
        assertEquals(List.of("t2", "t3", "t1"), talents(roles.get(0), false));
        assertEquals(List.of("t2", "t3"), talents(roles.get(0), true));
        // A role without a match task still has the matchTaskResult key, set to null.
        assertTrue(roles.get(1).containsKey("matchTaskResult"));
        assertNull(roles.get(1).get("matchTaskResult"));

        // A second query is expected to give the same members, and they are also stored as rows of
        // role2.
        assertEquals(List.of("t2", "t3"), talents(queryTeamRole(teamId).get(0), true));
        assertEquals(List.of("role2:t2", "role2:t3"), members(teamId));
    }

    @Test
    void rankingTrimsReservesAndSorts() {
        String teamId = team("Soyuz");
        List<String> scores = new ArrayList<>();
        for (int i = 1; i <= 9; i++) {
            scores.addAll(List.of("s" + i, String.valueOf(100 - i)));
        }
        role(teamId, 1, matchTask(scores.toArray(new String[0])));
        role(teamId, 3, matchTask("s1", "99", "a", "88", "b", "88.0", "c", " ", "d", "92"));

        List<Map<String, Object>> roles = queryTeamRole(teamId);
        // Nine talents scored 99 down to 91 for a size-1 role are expected to show only the top
        // six.
        assertEquals(List.of("s1", "s2", "s3", "s4", "s5", "s6"), talents(roles.get(0), false));
        // The second role is expected to show d, b, a. s1 and c, whose score is blank, are not
        // shown, and b with 88.0 comes before a with 88.
        assertEquals(List.of("d", "b", "a"), talents(roles.get(1), false));
    }

    @Test
    void storedTagFixesWhoIsShown() {
        String teamId = team("Voskhod");
        DynamicObject task = matchTask("x", "50", "y", "60");
        String roleId = role(teamId, 1, task);
        // x is made a member by hand before the first query, even though y scores higher.
        controller.updateTeamRoleMember(List.of(member(roleId, "x")));
        queryTeamRole(teamId);

        ((JSONArray) task.get("resultList")).add(Map.of("talentId", "z", "comprehensiveScore", "99"));
        ((JSONArray) task.get("resultList")).set(0, Map.of("talentId", "x", "comprehensiveScore", "70"));
        Map<String, Object> role = queryTeamRole(teamId).get(0);
        // z is expected to stay hidden and only x to remain a member, so the shown set follows the
        // first query.
        assertEquals(List.of("x", "y"), talents(role, false));
        assertEquals(List.of("x"), talents(role, true));
    }

    @Test
    void downloadFileExportsRolesAndMembersOnRequest() throws Exception {
        String teamId = team("Skylab");
        String roleId = role(teamId, 4, null);
        controller.updateTeamRoleMember(List.of(member(roleId, "p9")));

        // The first role row is expected to hold the name, an empty parent and responsibility,
        // size 4 and, when requested, member p9.
        assertEquals("[role4, , , 4, p9]", exportedRole(true, teamId));
        assertEquals("[role4, , , 4]", exportedRole(false, teamId));
    }

    private String exportedRole(boolean containMember, String teamId) throws Exception {
        // downloadFile is expected to return a file URI for the written workbook.
        String url = controller.downloadFile(containMember, teamId).getData();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new File(URI.create(url)))) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals("Skylab", sheet.getRow(0).getCell(0).getStringCellValue());
            List<String> cells = new ArrayList<>();
            // Row 2 is the first role, coming after the team name row and the header row.
            sheet.getRow(2).forEach(cell -> cells.add(cell.getStringCellValue()));
            return cells.toString();
        }
    }
}
