/*
 * A finished run's task ID and the outputs its end node produced.
 */
package wang.minggen.flowgram.runtime.bridge;

import java.util.Map;

import lombok.*;

@Data
@AllArgsConstructor
public class BridgeRunResult {
    private String taskID;
    private Map<String, Object> outputs;
}
