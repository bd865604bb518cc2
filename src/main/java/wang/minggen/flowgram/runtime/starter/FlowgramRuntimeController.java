/*
 * REST endpoints under the API base path wrap bridge and runtime calls in a BridgeApiResponse
 * envelope: components, canvas load, save, list, history, version and delete, task run,
 * single-node run, cancel, result, incremental report, logs, events and canvas state. Canvas
 * operations and whole-flow runs go through FlowRuntimeBridge, while node runs and every call
 * keyed by a task ID go directly to WorkflowRuntime. Only saveCanvas, runTask, runNode and
 * taskResult catch exceptions and turn them into failure envelopes through failure. Exceptions
 * from the other endpoints propagate to Spring's error handling.
 */
package wang.minggen.flowgram.runtime.starter;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import wang.minggen.flowgram.runtime.api.NodeRunInput;
import wang.minggen.flowgram.runtime.api.TaskReport;
import wang.minggen.flowgram.runtime.api.WorkflowRuntime;
import wang.minggen.flowgram.runtime.bridge.BridgeApiResponse;
import wang.minggen.flowgram.runtime.bridge.BridgeCanvas;
import wang.minggen.flowgram.runtime.bridge.BridgeRunRequest;
import wang.minggen.flowgram.runtime.bridge.BridgeRunResult;
import wang.minggen.flowgram.runtime.bridge.CanvasQuery;
import wang.minggen.flowgram.runtime.bridge.CanvasVersion;
import wang.minggen.flowgram.runtime.bridge.ComponentDefinition;
import wang.minggen.flowgram.runtime.bridge.FlowRuntimeBridge;
import wang.minggen.flowgram.runtime.exception.FlowRuntimeException;
import wang.minggen.flowgram.runtime.observability.CanvasState;
import wang.minggen.flowgram.runtime.observability.ExecutionEvent;
import wang.minggen.flowgram.runtime.observability.ExecutionLog;

@RestController
@RequestMapping("${flowgram.api.base-path:/flowgram/api}")
public class FlowgramRuntimeController {
    private final FlowRuntimeBridge bridge;
    private final WorkflowRuntime runtime;

    public FlowgramRuntimeController(FlowRuntimeBridge bridge, WorkflowRuntime runtime) {
        this.bridge = bridge;
        this.runtime = runtime;
    }

    @GetMapping("/components")
    public BridgeApiResponse<List<ComponentDefinition>> components(@RequestParam(value = "category", required = false) String category,
                                                                    @RequestParam(value = "bizType", required = false) String bizType) {
        // Null category or bizType is passed through unchanged, and listComponents decides how it
        // filters.
        return BridgeApiResponse.success(bridge.listComponents(category, bizType));
    }

    @GetMapping("/canvas")
    public BridgeApiResponse<BridgeCanvas> loadCanvas(@RequestParam("bizType") String bizType,
                                                      @RequestParam("bizId") String bizId) {
        return BridgeApiResponse.success(bridge.loadCanvas(bizType, bizId));
    }

    @PostMapping("/canvas")
    public BridgeApiResponse<Void> saveCanvas(@RequestBody BridgeCanvas canvas) {
        try {
            bridge.saveCanvas(canvas);
            // A successful save returns an envelope whose payload is null.
            return BridgeApiResponse.<Void>success(null);
        } catch (Exception exception) {
            return failure(exception);
        }
    }

    @GetMapping("/canvas/list")
    public BridgeApiResponse<List<BridgeCanvas>> listCanvases(@RequestParam(value = "bizType", required = false) String bizType,
                                                              @RequestParam(value = "bizId", required = false) String bizId,
                                                              @RequestParam(value = "name", required = false) String name) {
        // Each filter is optional, and absent parameters reach the builder as null.
        return BridgeApiResponse.success(bridge.listCanvases(CanvasQuery.builder()
                .bizType(bizType)
                .bizId(bizId)
                .name(name)
                .build()));
    }

    @GetMapping("/canvas/history")
    public BridgeApiResponse<List<CanvasVersion>> canvasHistory(@RequestParam("bizType") String bizType,
                                                                @RequestParam("bizId") String bizId) {
        return BridgeApiResponse.success(bridge.canvasHistory(bizType, bizId));
    }

    @GetMapping("/canvas/version")
    public BridgeApiResponse<BridgeCanvas> loadCanvasVersion(@RequestParam("bizType") String bizType,
                                                             @RequestParam("bizId") String bizId,
                                                             @RequestParam("version") String version) {
        // The version is passed as a string, exactly as sent.
        return BridgeApiResponse.success(bridge.loadCanvasVersion(bizType, bizId, version));
    }

    @DeleteMapping("/canvas")
    public BridgeApiResponse<Boolean> deleteCanvas(@RequestParam("bizType") String bizType,
                                                   @RequestParam("bizId") String bizId) {
        return BridgeApiResponse.success(bridge.deleteCanvas(bizType, bizId));
    }

    @PostMapping("/tasks/run")
    public BridgeApiResponse<BridgeRunResult> runTask(@RequestBody BridgeRunRequest request) {
        try {
            return BridgeApiResponse.success(bridge.runCanvas(request));
        } catch (Exception exception) {
            return failure(exception);
        }
    }

    @PostMapping("/tasks/run-node")
    public BridgeApiResponse<String> runNode(@RequestBody NodeRunInput input) {
        try {
            return BridgeApiResponse.success(runtime.runNode(input));
        } catch (Exception exception) {
            return failure(exception);
        }
    }

    @PostMapping("/tasks/{taskID}/cancel")
    public BridgeApiResponse<Boolean> cancelTask(@PathVariable("taskID") String taskID) {
        // The boolean from cancel becomes the payload, and an unknown task ID reaches
        // runtime.cancel unchanged.
        return BridgeApiResponse.success(runtime.cancel(taskID));
    }

    @GetMapping("/tasks/{taskID}/result")
    public BridgeApiResponse<Map<String, Object>> taskResult(@PathVariable("taskID") String taskID) {
        try {
            // Uses runtime.result, which takes no timeout, unlike the 5000 ms awaitResult in the
            // embedded controller. Any exception it throws becomes a failure envelope.
            return BridgeApiResponse.success(runtime.result(taskID));
        } catch (Exception exception) {
            return failure(exception);
        }
    }

    @GetMapping("/tasks/{taskID}/report")
    public BridgeApiResponse<TaskReport> taskReport(@PathVariable("taskID") String taskID,
                                                     @RequestParam(value = "sinceVersion", defaultValue = "-1") long sinceVersion,
                                                     @RequestParam(value = "sinceSequence", defaultValue = "-1") long sinceSequence) {
        return BridgeApiResponse.success(runtime.report(taskID, sinceVersion, sinceSequence));
    }

    @GetMapping("/tasks/{taskID}/logs")
    public BridgeApiResponse<List<ExecutionLog>> taskLogs(@PathVariable("taskID") String taskID,
                                                           @RequestParam(value = "sinceSequence", defaultValue = "-1") long sinceSequence) {
        // Logs and events each take their own sequence cursor with the same -1 default.
        return BridgeApiResponse.success(runtime.logs(taskID, sinceSequence));
    }

    @GetMapping("/tasks/{taskID}/events")
    public BridgeApiResponse<List<ExecutionEvent>> taskEvents(@PathVariable("taskID") String taskID,
                                                               @RequestParam(value = "sinceSequence", defaultValue = "-1") long sinceSequence) {
        return BridgeApiResponse.success(runtime.events(taskID, sinceSequence));
    }

    @GetMapping("/tasks/{taskID}/canvas-state")
    public BridgeApiResponse<CanvasState> taskCanvasState(@PathVariable("taskID") String taskID,
                                                           @RequestParam(value = "sinceVersion", defaultValue = "-1") long sinceVersion) {
        // Canvas state takes only a version cursor, defaulting to -1.
        return BridgeApiResponse.success(runtime.canvasState(taskID, sinceVersion));
    }

    /**
     * FlowRuntimeException contributes the name of its error-code enum, and any other exception
     * becomes BRIDGE_ERROR. The message is getMessage(), which may be null. For example, a
     * NullPointerException without a message gives code BRIDGE_ERROR and a null message.
     */
    private <T> BridgeApiResponse<T> failure(Exception exception) {
        String code = exception instanceof FlowRuntimeException ? ((FlowRuntimeException) exception).getErrorCode().name() : "BRIDGE_ERROR";
        return BridgeApiResponse.failure(code, exception.getMessage());
    }
}
