/*
 * Validates workflow schemas and runs them as background tasks, one node at a time, keeping each
 * task's progress in a RuntimeStore. run and runNode create a TaskRecord, save it and submit
 * execute to a thread pool. execute walks a queue from the first node, putting each node's outputs
 * into a map that later nodes resolve references against, and follows the edges whose source port
 * matches the branch the node chose. Each node goes through executeNode, which applies the
 * optional timeout and records node events on the task. Callers poll with result, awaitResult,
 * logs, events, canvasState and report, and cancel finishes the record and interrupts its future.
 */
package wang.minggen.flowgram.runtime.api;

import static wang.minggen.flowgram.runtime.api.TaskStatus.*;
import static wang.minggen.flowgram.runtime.exception.FlowRuntimeException.ErrorCode.*;

import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;
import java.util.stream.Collectors;

import wang.minggen.flowgram.runtime.domain.validation.ValidationResult;
import wang.minggen.flowgram.runtime.exception.FlowRuntimeException;
import wang.minggen.flowgram.runtime.node.*;
import wang.minggen.flowgram.runtime.observability.*;
import wang.minggen.flowgram.runtime.observability.CanvasState.NodeState;
import wang.minggen.flowgram.runtime.schema.*;
import wang.minggen.flowgram.runtime.store.*;

public class WorkflowRuntime {
    /**
     * Maps a node type to its executor. The built-in executors go in first, so one passed through
     * the builder under the same type replaces them.
     */
    private final Map<String, NodeExecutor> executors = new HashMap<>();
    /**
     * Runs whole tasks and, when a node timeout is set, each node's work too. A cached pool adds
     * threads on demand, so a task thread blocked waiting on its node still leaves room for that
     * node to run.
     */
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final RuntimeStore store;
    /**
     * Limit on nodes run per task; passing it fails the task, which also ends loops in cyclic
     * graphs. A value of 0 fails on the very first step.
     */
    private final int maxExecutionSteps;
    private final long nodeTimeoutMs;

    /**
     * scriptCacheSize sizes the code executor's compiled-script cache, and a null executionOptions
     * means no node timeout. The builder's map is added after the built-ins, so a registered
     * executor of type start, end, condition or code overrides the built-in one.
     */
    @lombok.Builder(builderClassName = "Builder")
    private WorkflowRuntime(RuntimeStore store, int maxExecutionSteps, int scriptCacheSize,
                            WorkflowExecutionOptions executionOptions, boolean debugServerEnabled,
                            String debugServerHost, int debugServerPort, String debugServerContextPath,
                            long debugServerAwaitTimeoutMs, Map<String, NodeExecutor> executors) {
        this.store = store;
        this.maxExecutionSteps = maxExecutionSteps;
        this.nodeTimeoutMs = executionOptions == null ? 0 : executionOptions.getDefaultNodeTimeoutMs();
        for (NodeExecutor executor : new NodeExecutor[]{new PassThroughNodeExecutor("start"), new PassThroughNodeExecutor("end"),
                new ConditionNodeExecutor(), new CodeNodeExecutor(scriptCacheSize)}) {
            this.executors.put(executor.getType(), executor);
        }
        this.executors.putAll(executors);
    }

    /**
     * Adds to the Lombok-generated builder. Executors are keyed by getType, so a later
     * registration of the same type wins.
     */
    public static class Builder {
        private Map<String, NodeExecutor> executors = new HashMap<>();

        public Builder registerExecutor(NodeExecutor executor) {
            executors.put(executor.getType(), executor);
            return this;
        }

        public Builder registerExecutors(List<NodeExecutor> executors) {
            executors.forEach(this::registerExecutor);
            return this;
        }
    }

    /**
     * Collects every problem instead of stopping at the first: no nodes, a missing or repeated ID,
     * a type with no executor, a start-node count other than one, and edges whose ends are not
     * known IDs. A null schema yields both "workflow has no nodes" and "expected one start node,
     * found 0".
     */
    public ValidationResult validate(WorkflowSchema schema) {
        List<String> errors = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        List<WorkflowNodeSchema> nodes = list(schema == null ? null : schema.getNodes());
        if (nodes.isEmpty()) {
            errors.add("workflow has no nodes");
        }
        for (WorkflowNodeSchema node : nodes) {
            // ids.add returns false on a repeat, so the second node with an ID is the one
            // reported. The edge checks below use only the IDs collected here.
            if (node.getId() == null || !ids.add(node.getId())) {
                errors.add("node id missing or repeated: " + node.getId());
            }
            if (!executors.containsKey(node.getType())) {
                errors.add("no executor for node type: " + node.getType());
            }
        }
        long starts = nodes.stream().filter(node -> "start".equals(node.getType())).count();
        if (starts != 1) {
            errors.add("expected one start node, found " + starts);
        }
        for (WorkflowEdgeSchema edge : list(schema == null ? null : schema.getEdges())) {
            if (!ids.contains(edge.getSourceNodeID()) || !ids.contains(edge.getTargetNodeID())) {
                errors.add("edge between missing nodes: " + edge.getSourceNodeID() + " -> " + edge.getTargetNodeID());
            }
        }
        return new ValidationResult(errors.isEmpty(), errors);
    }

    /**
     * Rejects an invalid schema with VALIDATION_FAILED, joining all errors with "; ". Validation
     * has proved there is exactly one start node, so the get below always finds it. The task ID is
     * returned at once while the run goes on in the pool.
     */
    public String run(TaskRunInput input) {
        List<String> errors = validate(input.getSchema()).getErrors();
        if (!errors.isEmpty()) {
            throw new FlowRuntimeException(VALIDATION_FAILED, String.join("; ", errors));
        }
        return start(input.getSchema(), input.getSchema().getNodes().stream()
                .filter(node -> "start".equals(node.getType())).findFirst().get(), input.getInputs(), false);
    }

    /**
     * Runs a single node without validating the rest of the schema. The given inputs are used as
     * they are, in place of the node's inputsValues, and no edges are followed.
     */
    public String runNode(NodeRunInput input) {
        WorkflowNodeSchema node = node(input.getSchema(), input.getNodeID());
        if (node == null || !executors.containsKey(node.getType())) {
            throw new FlowRuntimeException(NODE_NOT_FOUND, "no runnable node " + input.getNodeID());
        }
        return start(input.getSchema(), node, input.getInputs(), true);
    }

    /**
     * Returns false for an unknown task or one that has already ended. finish moves the record to
     * CANCELLED first, so execute's loop stops and its own later finish call is ignored;
     * cancel(true) then interrupts the task thread.
     */
    public boolean cancel(String taskID) {
        TaskRecord task = store.get(taskID);
        if (task == null || !task.finish(CANCELLED, null, null, null)) {
            return false;
        }
        task.getFuture().cancel(true);
        return true;
    }

    /**
     * Reads the current state without waiting. It returns the outputs on success; otherwise it
     * throws a FlowRuntimeException whose code tells whether the task is running or cancelled, or,
     * for a failure, the code and message the failing node or step limit raised.
     */
    public Map<String, Object> result(String taskID) {
        TaskRecord task = store.get(taskID);
        if (task == null) {
            throw new FlowRuntimeException(TASK_NOT_FOUND, "task not found: " + taskID);
        }
        switch (task.getStatus()) {
            case SUCCEEDED:
                return task.getOutputs();
            case RUNNING:
                throw new FlowRuntimeException(TASK_NOT_FINISHED, "task not finished: " + taskID);
            case CANCELLED:
                throw new FlowRuntimeException(TASK_CANCELLED, "task cancelled: " + taskID);
            default:
                throw new FlowRuntimeException(task.getErrorCode(), task.getError());
        }
    }

    /**
     * Waits up to timeoutMs for the task's future and then hands over to result. A timeout
     * therefore surfaces as TASK_NOT_FINISHED and an unknown task as TASK_NOT_FOUND. Only an
     * interrupt of the waiting thread escapes as InterruptedException.
     */
    public Map<String, Object> awaitResult(String taskID, long timeoutMs) throws InterruptedException {
        TaskRecord task = store.get(taskID);
        try {
            if (task != null) {
                task.getFuture().get(timeoutMs, TimeUnit.MILLISECONDS);
            }
        } catch (ExecutionException | CancellationException | TimeoutException ignored) {
            // result() tells how the task stands
        }
        return result(taskID);
    }

    /**
     * Returns only entries whose sequence is above sinceSequence, so passing the last sequence
     * seen gives just the new ones. Sequences start at 1, so 0 gives all of them. An unknown task
     * gives an empty list.
     */
    public List<ExecutionLog> logs(String taskID, long sinceSequence) {
        return since(store.get(taskID), TaskRecord::getLogs, ExecutionLog::getSequence, sinceSequence);
    }

    public List<ExecutionEvent> events(String taskID, long sinceSequence) {
        return since(store.get(taskID), TaskRecord::getEvents, ExecutionEvent::getSequence, sinceSequence);
    }

    public CanvasState canvasState(String taskID, long sinceVersion) {
        return canvasState(store.get(taskID), sinceVersion);
    }

    /**
     * Returns null both for an unknown task and when nothing has changed since sinceVersion.
     * Otherwise it copies the node map under the task lock, so the caller's view stays fixed while
     * execution goes on.
     */
    private static CanvasState canvasState(TaskRecord task, long sinceVersion) {
        if (task == null) {
            return null;
        }
        synchronized (task) {
            return task.getVersion() > sinceVersion ? new CanvasState(task.getVersion(), new LinkedHashMap<>(task.getNodes())) : null;
        }
    }

    /**
     * Holding the task lock across all the reads gives status, canvas, logs and events from one
     * moment. The synchronized blocks in canvasState and since re-enter the same lock.
     */
    public TaskReport report(String taskID, long sinceVersion, long sinceSequence) {
        TaskRecord task = store.get(taskID);
        if (task == null) {
            return null;
        }
        synchronized (task) {
            return new TaskReport(taskID, task.getStatus(), task.getInputs(), task.getOutputs(), task.getError(),
                    canvasState(task, sinceVersion), since(task, TaskRecord::getLogs, ExecutionLog::getSequence, sinceSequence),
                    since(task, TaskRecord::getEvents, ExecutionEvent::getSequence, sinceSequence));
        }
    }

    /**
     * Interrupts the threads of running tasks and nodes and stops the pool from taking more work.
     */
    public void shutdown() {
        threads.shutdownNow();
    }

    /**
     * Saves the record before submitting, so the task can be looked up from the moment it exists,
     * and attaches the future once submit returns. Null inputs become an empty map, and
     * TASK_STARTED becomes event 1.
     */
    private String start(WorkflowSchema schema, WorkflowNodeSchema first, Map<String, Object> inputs, boolean single) {
        TaskRecord task = new TaskRecord(UUID.randomUUID().toString(), inputs == null ? new HashMap<>() : inputs);
        task.record("TASK_STARTED", null, "task started");
        store.save(task);
        task.setFuture(threads.submit(() -> execute(task, schema, first, single)));
        return task.getTaskID();
    }

    /**
     * Walks the graph breadth-first from first: each node runs, its outputs are stored under its
     * ID, and the targets of matching edges are queued. A node reached by two edges is queued and
     * run twice, and each run counts as a step. The loop also stops once the status leaves
     * RUNNING, as after cancel.
     */
    private void execute(TaskRecord task, WorkflowSchema schema, WorkflowNodeSchema first, boolean single) {
        // Outputs of every node run so far, by node ID. The map is shared with each context so ref
        // values can read earlier results, and a rerun of a node overwrites its entry.
        Map<String, Map<String, Object>> outputs = new HashMap<>();
        // Stays empty if no end node runs, so such a task still succeeds, with empty outputs.
        Map<String, Object> result = new HashMap<>();
        Deque<WorkflowNodeSchema> queue = new ArrayDeque<>(Collections.singleton(first));
        try {
            for (int steps = 1; !queue.isEmpty() && task.getStatus() == RUNNING; steps++) {
                WorkflowNodeSchema node = queue.poll();
                // Checked after polling, so with maxExecutionSteps 3 the fourth node fails the
                // task before it runs.
                if (steps > maxExecutionSteps) {
                    throw new FlowRuntimeException(MAX_STEPS_EXCEEDED, "more than " + maxExecutionSteps + " steps");
                }
                // Only the start node, or the lone node of runNode, gets the task inputs. Any
                // other node passes null, so the context builds its inputs from data.inputsValues.
                NodeExecutionContext context = new NodeExecutionContext(node,
                        single || "start".equals(node.getType()) ? task.getInputs() : null, outputs);
                outputs.put(node.getId(), executeNode(task, context));
                // When several end nodes run, the last one supplies the result.
                if (single || "end".equals(node.getType())) {
                    result = outputs.get(node.getId());
                }
                // A null branch follows every outgoing edge. A branch set by a condition node
                // follows only the edges whose sourcePortID equals it.
                for (WorkflowEdgeSchema edge : single ? Collections.<WorkflowEdgeSchema>emptyList() : list(schema.getEdges())) {
                    if (node.getId().equals(edge.getSourceNodeID())
                            && (context.getBranch() == null || context.getBranch().equals(edge.getSourcePortID()))) {
                        queue.add(node(schema, edge.getTargetNodeID()));
                    }
                }
            }
            // Has no effect if cancel has already finished the record.
            task.finish(SUCCEEDED, result, null, null);
        } catch (FlowRuntimeException exception) {
            task.finish(FAILED, null, exception.getErrorCode(), exception.getMessage());
        }
    }

    /**
     * With a positive timeout the executor runs on another pool thread while this thread waits at
     * most nodeTimeoutMs. Otherwise it runs inline on the task thread. Either way the FutureTask
     * captures what the executor throws, and a null result is stored as an empty map.
     */
    private Map<String, Object> executeNode(TaskRecord task, NodeExecutionContext context) {
        String nodeID = context.getNode().getId();
        NodeExecutor executor = executors.get(context.getNode().getType());
        // Records the resolved inputs, so the canvas shows them while the node runs.
        task.nodeChanged(nodeID, new NodeState(RUNNING, context.getInputs(), null, null), "NODE_STARTED", "node started");
        FutureTask<Map<String, Object>> future = new FutureTask<>(() -> executor.execute(context));
        if (nodeTimeoutMs > 0) {
            threads.execute(future);
        } else {
            future.run();
        }
        try {
            Map<String, Object> outputs = nodeTimeoutMs > 0 ? future.get(nodeTimeoutMs, TimeUnit.MILLISECONDS) : future.get();
            outputs = outputs == null ? new HashMap<>() : outputs;
            task.nodeChanged(nodeID, new NodeState(SUCCEEDED, context.getInputs(), outputs, null), "NODE_SUCCEEDED", "node succeeded");
            return outputs;
        } catch (Exception exception) {
            // Interrupts a node that is still running after a timeout; it has no effect on a node
            // that has already completed.
            future.cancel(true);
            // A TimeoutException becomes NODE_TIMEOUT. Anything else becomes NODE_FAILED with the
            // message of the cause that ExecutionException wraps, which is the executor's own
            // exception.
            FlowRuntimeException failure = exception instanceof TimeoutException
                    ? new FlowRuntimeException(NODE_TIMEOUT, "node " + nodeID + " ran longer than " + nodeTimeoutMs + " ms")
                    : new FlowRuntimeException(NODE_FAILED, (exception.getCause() == null ? exception : exception.getCause()).getMessage());
            task.nodeChanged(nodeID, new NodeState(FAILED, context.getInputs(), null, failure.getMessage()), "NODE_FAILED", failure.getMessage());
            throw failure;
        }
    }

    /**
     * Filters under the task lock, because logs and events are plain lists that the task thread
     * appends to.
     */
    private static <T> List<T> since(TaskRecord task, Function<TaskRecord, List<T>> all, ToLongFunction<T> sequence, long sinceSequence) {
        if (task == null) {
            return new ArrayList<>();
        }
        synchronized (task) {
            return all.apply(task).stream().filter(item -> sequence.applyAsLong(item) > sinceSequence).collect(Collectors.toList());
        }
    }

    /**
     * Finds a node by a linear scan of IDs. Returns null when the schema, its node list or a
     * matching ID is missing.
     */
    private static WorkflowNodeSchema node(WorkflowSchema schema, String nodeID) {
        return list(schema == null ? null : schema.getNodes()).stream()
                .filter(node -> node.getId() != null && node.getId().equals(nodeID)).findFirst().orElse(null);
    }

    /**
     * Treats a null list as empty, so schemas without nodes or edges need no separate null checks.
     */
    private static <T> List<T> list(List<T> items) {
        return items == null ? Collections.<T>emptyList() : items;
    }
}
