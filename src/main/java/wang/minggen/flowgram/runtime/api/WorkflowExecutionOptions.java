/*
 * Execution settings; a node timeout of zero or less runs nodes with no time limit.
 */
package wang.minggen.flowgram.runtime.api;

import lombok.*;

@Data
@Builder
public class WorkflowExecutionOptions {
    private long defaultNodeTimeoutMs;
}
