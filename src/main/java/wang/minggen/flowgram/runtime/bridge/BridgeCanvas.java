/*
 * One saved version of a canvas, keyed by bizType and bizId; FlowRuntimeBridge.saveCanvas sets
 * version and savedAt.
 */
package wang.minggen.flowgram.runtime.bridge;

import lombok.*;
import wang.minggen.flowgram.runtime.schema.WorkflowSchema;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BridgeCanvas {
    private String bizType;
    private String bizId;
    private String name;
    private WorkflowSchema schema;
    private String version;
    private long savedAt;
}
