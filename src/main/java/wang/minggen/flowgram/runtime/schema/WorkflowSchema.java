/*
 * Workflow graph of nodes and edges as read from JSON; unknown properties are ignored.
 */
package wang.minggen.flowgram.runtime.schema;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkflowSchema {
    private List<WorkflowNodeSchema> nodes;
    private List<WorkflowEdgeSchema> edges;
    private List<Object> groups;
}
