/*
 * One task event; sequence starts at 1 and rises by one for each event.
 */
package wang.minggen.flowgram.runtime.observability;

import lombok.*;

@Data
@AllArgsConstructor
public class ExecutionEvent {
    private long sequence;
    private long timestamp;
    private String type;
    private String nodeID;
}
