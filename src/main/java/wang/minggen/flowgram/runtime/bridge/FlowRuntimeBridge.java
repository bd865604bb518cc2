/*
 * Links saved canvases to the runtime. It stores numbered canvas versions in a CanvasRepository,
 * lists components from a ComponentRegistry, and runs the newest version of a canvas on a
 * WorkflowRuntime, blocking until the task ends or runTimeoutMs passes. Every read of a canvas
 * goes through versions, which the repository returns newest first.
 */
package wang.minggen.flowgram.runtime.bridge;

import java.util.*;
import java.util.stream.Collectors;

import lombok.Builder;
import wang.minggen.flowgram.runtime.api.*;
import wang.minggen.flowgram.runtime.exception.FlowRuntimeException;
import wang.minggen.flowgram.runtime.exception.FlowRuntimeException.ErrorCode;

@Builder
public class FlowRuntimeBridge {
    private final WorkflowRuntime runtime;
    private final CanvasRepository canvasRepository;
    private final ComponentRegistry componentRegistry;
    private final long runTimeoutMs;

    public List<ComponentDefinition> listComponents(String category, String bizType) {
        return componentRegistry.list(category, bizType);
    }

    /**
     * Synchronized so that two saves of one canvas through this bridge cannot read the same count
     * and share a version number. The version is the count of existing versions plus one, for
     * example "3" after two saves, and savedAt is the current time.
     */
    public synchronized void saveCanvas(BridgeCanvas canvas) {
        if (canvas.getBizType() == null || canvas.getBizId() == null) {
            throw new IllegalArgumentException("bizType and bizId are required");
        }
        canvasRepository.save(new BridgeCanvas(canvas.getBizType(), canvas.getBizId(), canvas.getName(), canvas.getSchema(),
                String.valueOf(canvasRepository.versions(canvas.getBizType(), canvas.getBizId()).size() + 1), System.currentTimeMillis()));
    }

    /**
     * Takes the first entry because versions come newest first; returns null when nothing is
     * saved.
     */
    public BridgeCanvas loadCanvas(String bizType, String bizId) {
        return canvasRepository.versions(bizType, bizId).stream().findFirst().orElse(null);
    }

    /**
     * The name filter matches by substring, and a canvas with no name never matches it.
     */
    public List<BridgeCanvas> listCanvases(CanvasQuery query) {
        return canvasRepository.latest().stream().filter(canvas -> (query.getBizType() == null || query.getBizType().equals(canvas.getBizType()))
                && (query.getBizId() == null || query.getBizId().equals(canvas.getBizId()))
                && (query.getName() == null || canvas.getName() != null && canvas.getName().contains(query.getName()))).collect(Collectors.toList());
    }

    public List<CanvasVersion> canvasHistory(String bizType, String bizId) {
        return canvasRepository.versions(bizType, bizId).stream()
                .map(canvas -> new CanvasVersion(canvas.getVersion(), canvas.getName(), canvas.getSavedAt())).collect(Collectors.toList());
    }

    /**
     * Calls getVersion on each stored canvas, so every stored canvas needs a version, as
     * saveCanvas ensures.
     */
    public BridgeCanvas loadCanvasVersion(String bizType, String bizId, String version) {
        return canvasRepository.versions(bizType, bizId).stream().filter(canvas -> canvas.getVersion().equals(version)).findFirst().orElse(null);
    }

    public boolean deleteCanvas(String bizType, String bizId) {
        return canvasRepository.delete(bizType, bizId);
    }

    /**
     * Runs the newest version of the canvas. If the task is still RUNNING after runTimeoutMs, it
     * is cancelled and RUN_TIMEOUT is thrown; failures and cancellations keep their own codes.
     * With a runTimeoutMs of 0, any task not already done is cancelled. Validation errors from run
     * propagate before any task exists.
     */
    public BridgeRunResult runCanvas(BridgeRunRequest request) throws InterruptedException {
        BridgeCanvas canvas = loadCanvas(request.getBizType(), request.getBizId());
        if (canvas == null) {
            throw new FlowRuntimeException(ErrorCode.CANVAS_NOT_FOUND, "no canvas " + request.getBizType() + "/" + request.getBizId());
        }
        String taskID = runtime.run(new TaskRunInput(canvas.getSchema(), request.getInputs()));
        try {
            return new BridgeRunResult(taskID, runtime.awaitResult(taskID, runTimeoutMs));
        } catch (FlowRuntimeException exception) {
            if (exception.getErrorCode() != ErrorCode.TASK_NOT_FINISHED) {
                throw exception;
            }
            runtime.cancel(taskID);
            throw new FlowRuntimeException(ErrorCode.RUN_TIMEOUT, "task " + taskID + " ran longer than " + runTimeoutMs + " ms");
        }
    }

    public void shutdown() {
        // the runtime bean shuts itself down
    }
}
