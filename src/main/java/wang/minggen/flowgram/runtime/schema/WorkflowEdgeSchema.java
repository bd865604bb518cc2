/*
 * An edge from one node to another; sourcePortID selects it when the source node picks a branch.
 */
package wang.minggen.flowgram.runtime.schema;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkflowEdgeSchema {
    private String sourceNodeID;
    private String targetNodeID;
    private String sourcePortID;
}
