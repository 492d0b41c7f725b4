/*
 * Holds one talent's score from a match task, flagged when that talent is a team member.
 */
package kd.odc.tf.common.dto.talentpositionmatch;

import lombok.Data;

@Data
public class TalentMatchTaskResult {

    private String talentId;

    private String comprehensiveScore;

    private boolean teamMember;
}
