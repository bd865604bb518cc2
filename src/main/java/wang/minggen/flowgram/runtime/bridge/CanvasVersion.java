/*
 * History entry for one canvas version, without its schema.
 */
package wang.minggen.flowgram.runtime.bridge;

import lombok.*;

@Data
@AllArgsConstructor
public class CanvasVersion {
    private String version;
    private String name;
    private long savedAt;
}
