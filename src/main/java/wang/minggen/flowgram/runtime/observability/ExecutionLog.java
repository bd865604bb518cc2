/*
 * One log line; level is ERROR for types ending in FAILED and INFO otherwise.
 */
package wang.minggen.flowgram.runtime.observability;

import lombok.*;

@Data
@AllArgsConstructor
public class ExecutionLog {
    private long sequence;
    private long timestamp;
    private String level;
    private String nodeID;
    private String message;
}
