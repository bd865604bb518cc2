/*
 * Holds component definitions by type, in registration order, and lists them filtered by an
 * optional category and bizType.
 */
package wang.minggen.flowgram.runtime.bridge;

import java.util.*;
import java.util.stream.Collectors;

public class ComponentRegistry {
    private final Map<String, ComponentDefinition> components = new LinkedHashMap<>();

    /**
     * A later definition with the same type replaces the earlier one but keeps its original
     * position.
     */
    public synchronized void register(ComponentDefinition definition) {
        components.put(definition.getType(), definition);
    }

    public void registerAll(List<ComponentDefinition> definitions) {
        definitions.forEach(this::register);
    }

    /**
     * Null arguments match everything, and a definition with no bizType appears for whatever
     * bizType is asked.
     */
    public synchronized List<ComponentDefinition> list(String category, String bizType) {
        return components.values().stream()
                .filter(definition -> category == null || category.equals(definition.getCategory()))
                .filter(definition -> bizType == null || definition.getBizType() == null || bizType.equals(definition.getBizType()))
                .collect(Collectors.toList());
    }
}
