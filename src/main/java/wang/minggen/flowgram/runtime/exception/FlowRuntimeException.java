/*
 * Unchecked error carrying an ErrorCode, so callers such as result() and the bridge can tell kinds
 * of failure apart without parsing messages.
 */
package wang.minggen.flowgram.runtime.exception;

import lombok.Getter;

@Getter
public class FlowRuntimeException extends RuntimeException {
    private final ErrorCode errorCode;

    public FlowRuntimeException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public enum ErrorCode {
        VALIDATION_FAILED, NODE_NOT_FOUND, NODE_FAILED, NODE_TIMEOUT, MAX_STEPS_EXCEEDED,
        TASK_NOT_FOUND, TASK_NOT_FINISHED, TASK_CANCELLED, CANVAS_NOT_FOUND, RUN_TIMEOUT
    }
}
