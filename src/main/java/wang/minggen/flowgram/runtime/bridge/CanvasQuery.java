/*
 * Filters for listing canvases; a null field matches all, and name matches by substring.
 */
package wang.minggen.flowgram.runtime.bridge;

import lombok.*;

@Data
@Builder
public class CanvasQuery {
    private String bizType;
    private String bizId;
    private String name;
}
