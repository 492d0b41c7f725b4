/*
 * Builds one team's xlsx workbook in memory and returns its bytes. It loads the team, then loads
 * its roles and members through RoleDomainService and groups the members' person ids by role id.
 * Roles are written in the order they were loaded, and the member column appears only when
 * containMember is true.
 */
package kd.odc.tf.business.application.team;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.odc.tf.business.domain.team.RoleDomainService;

/**
 * 团队导出：第一行为团队名称，其后每个角色一行（名称、上级角色、职责、预估人数，需要时加成员）
 */
public class TeamExportApp {

    public byte[] getTeamExcelByteArray(Boolean containMember, Long teamId) {
        DynamicObject team = BusinessDataServiceHelper.loadSingle(teamId, "tf_team");
        // An unknown team id throws IllegalArgumentException before any workbook is made.
        if (team == null) {
            throw new IllegalArgumentException("团队不存在：" + teamId);
        }
        // A null containMember counts as false.
        boolean withMember = Boolean.TRUE.equals(containMember);
        RoleDomainService roleDomainService = new RoleDomainService();
        DynamicObject[] teamRoles = roleDomainService.queryTeamRole(new QFilter("team", "=", teamId));
        // Maps each role id to its members' person ids, read through the team_role and person
        // references.
        Map<String, List<String>> membersMap = Arrays.stream(roleDomainService.queryTeamMember(teamId))
            .collect(Collectors.groupingBy(member -> member.getString("team_role.id"),
                Collectors.mapping(member -> member.getString("person.id"), Collectors.toList())));
        // Both the workbook and the buffer are closed on exit, including when writing fails.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet("团队信息");
            sheet.createRow(0).createCell(0).setCellValue(team.getString("name"));
            List<String> header = new ArrayList<>(List.of("角色名称", "上级角色", "职责", "预估人数"));
            if (withMember) {
                header.add("成员");
            }
            writeRow(sheet.createRow(1), header);
            for (int i = 0; i < teamRoles.length; i++) {
                DynamicObject teamRole = teamRoles[i];
                List<String> cells = new ArrayList<>(Arrays.asList(teamRole.getString("name"), teamRole.getString("parent.name"),
                    teamRole.getString("responsibility"), String.valueOf(teamRole.getInt("estimated_size"))));
                if (withMember) {
                    // Person ids are joined with commas, for example p1,p2, and a role with no
                    // members gets an empty cell.
                    cells.add(String.join(",", membersMap.getOrDefault(teamRole.getString("id"), List.of())));
                }
                // i + 2 skips the name row and the header row, so the first role lands in row 2.
                writeRow(sheet.createRow(i + 2), cells);
            }
            workbook.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            // An IOException is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }

    private static void writeRow(Row row, List<String> cells) {
        for (int i = 0; i < cells.size(); i++) {
            row.createCell(i).setCellValue(cells.get(i));
        }
    }
}
