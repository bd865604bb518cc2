/*
 * Holds one task's mutable state: status, results, per-node states with a change version, and logs
 * and events. The methods that change it share the record's lock. record refuses everything once
 * the status has left RUNNING, so after finish no more node changes, logs or events are added.
 */
package wang.minggen.flowgram.runtime.store;

import java.util.*;
import java.util.concurrent.Future;

import lombok.Data;
import wang.minggen.flowgram.runtime.api.TaskStatus;
import wang.minggen.flowgram.runtime.exception.FlowRuntimeException.ErrorCode;
import wang.minggen.flowgram.runtime.observability.*;
import wang.minggen.flowgram.runtime.observability.CanvasState.NodeState;

@Data
public class TaskRecord {
    private final String taskID;
    private final Map<String, Object> inputs;
    /**
     * Volatile so the task loop and result can read it without the lock.
     */
    private volatile TaskStatus status = TaskStatus.RUNNING;
    private Map<String, Object> outputs;
    private ErrorCode errorCode;
    private String error;
    /**
     * Raised on every node state change, so readers can compare it with the last version they saw.
     */
    private long version;
    private final Map<String, NodeState> nodes = new LinkedHashMap<>();
    private final List<ExecutionLog> logs = new ArrayList<>();
    private final List<ExecutionEvent> events = new ArrayList<>();
    /**
     * Set right after submit; cancel and awaitResult read it from other threads.
     */
    private volatile Future<?> future;

    /**
     * Changes the node only when the event was recorded, so node states stay fixed after the task
     * ends.
     */
    public synchronized void nodeChanged(String nodeID, NodeState state, String type, String message) {
        if (record(type, nodeID, message)) {
            nodes.put(nodeID, state);
            version++;
        }
    }

    /** Ends the task and its running nodes; false when it had ended already. */
    public synchronized boolean finish(TaskStatus status, Map<String, Object> outputs, ErrorCode errorCode, String error) {
        if (!record("TASK_" + status, null, error == null ? "task " + status : error)) {
            return false;
        }
        // Gives any node still RUNNING the task's final status; a node interrupted by cancel, for
        // example, becomes CANCELLED.
        for (Map.Entry<String, NodeState> node : nodes.entrySet()) {
            if (node.getValue().getStatus() == TaskStatus.RUNNING) {
                node.setValue(new NodeState(status, node.getValue().getInputs(), null, null));
                version++;
            }
        }
        this.outputs = outputs;
        this.errorCode = errorCode;
        this.error = error;
        // Status is volatile and written last, so a reader without the lock that sees SUCCEEDED
        // also sees the outputs.
        this.status = status;
        return true;
    }

    public synchronized boolean record(String type, String nodeID, String message) {
        if (status != TaskStatus.RUNNING) {
            return false;
        }
        long now = System.currentTimeMillis();
        // Sequences are the list sizes plus one, so they start at 1 and have no gaps.
        logs.add(new ExecutionLog(logs.size() + 1, now, type.endsWith("FAILED") ? "ERROR" : "INFO", nodeID, message));
        events.add(new ExecutionEvent(events.size() + 1, now, type, nodeID));
        return true;
    }
}
