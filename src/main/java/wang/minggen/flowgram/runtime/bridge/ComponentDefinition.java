/*
 * Describes a node component; a null bizType matches every bizType in ComponentRegistry.list.
 */
package wang.minggen.flowgram.runtime.bridge;

import lombok.*;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ComponentDefinition {
    private String type;
    private String name;
    private String category;
    private String bizType;
}
