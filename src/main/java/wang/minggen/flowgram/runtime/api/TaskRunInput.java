/*
 * Carries a workflow schema and the inputs handed to its start node for one run.
 */
package wang.minggen.flowgram.runtime.api;

import java.util.Map;

import lombok.*;
import wang.minggen.flowgram.runtime.schema.WorkflowSchema;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TaskRunInput {
    private WorkflowSchema schema;
    private Map<String, Object> inputs;
}
