/*
 * Names a saved canvas by bizType and bizId and gives the inputs for its run.
 */
package wang.minggen.flowgram.runtime.bridge;

import java.util.Map;

import lombok.*;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BridgeRunRequest {
    private String bizType;
    private String bizId;
    private Map<String, Object> inputs;
}
