/*
 * Versioned snapshot of each node's state in a task, keyed by node ID; the version rises with
 * every change.
 */
package wang.minggen.flowgram.runtime.observability;

import java.util.Map;

import lombok.*;
import wang.minggen.flowgram.runtime.api.TaskStatus;

@Data
@AllArgsConstructor
public class CanvasState {
    private long version;
    private Map<String, NodeState> nodes;

    @Data
    @AllArgsConstructor
    public static class NodeState {
        private TaskStatus status;
        private Map<String, Object> inputs;
        private Map<String, Object> outputs;
        private String error;
    }
}
