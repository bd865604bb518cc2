/*
 * Snapshot of one task for a caller: its status, inputs, outputs and error, plus canvas state,
 * logs and events.
 */
package wang.minggen.flowgram.runtime.api;

import java.util.*;

import lombok.*;
import wang.minggen.flowgram.runtime.observability.*;

@Data
@AllArgsConstructor
public class TaskReport {
    private String taskID;
    private TaskStatus status;
    private Map<String, Object> inputs;
    private Map<String, Object> outputs;
    private String error;
    private CanvasState canvasState;
    private List<ExecutionLog> logs;
    private List<ExecutionEvent> events;
}
