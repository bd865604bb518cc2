/*
 * Gives a running node its inputs, the branch it chose and a resolver for values that point at
 * earlier nodes' outputs.
 */
package wang.minggen.flowgram.runtime.node;

import java.util.*;

import lombok.*;
import wang.minggen.flowgram.runtime.schema.WorkflowNodeSchema;

@Getter
public class NodeExecutionContext {
    private final WorkflowNodeSchema node;
    private final Map<String, Object> inputs;
    @Getter(AccessLevel.NONE)
    private final Map<String, Map<String, Object>> outputs;
    @Setter
    private String branch;

    /** Inputs null: the node's data.inputsValues, resolved. */
    public NodeExecutionContext(WorkflowNodeSchema node, Map<String, Object> inputs, Map<String, Map<String, Object>> outputs) {
        this.node = node;
        this.outputs = outputs;
        this.inputs = inputs != null ? inputs : new HashMap<>();
        // Read only when no inputs were given. Each value is resolved here, so later outputs do
        // not change it.
        Object values = inputs == null && node.getData() != null ? node.getData().get("inputsValues") : null;
        if (values instanceof Map) {
            ((Map<?, ?>) values).forEach((key, value) -> this.inputs.put(String.valueOf(key), resolve(value)));
        }
    }

    /**
     * A map of type constant yields its content. A map of type ref with a non-empty content list
     * walks the outputs by those keys, so ["n1", "x"] gives n1's output x, and any missing step
     * gives null. Anything else, including a ref with empty content, comes back unchanged.
     */
    public Object resolve(Object value) {
        Object type = value instanceof Map ? ((Map<?, ?>) value).get("type") : null;
        Object content = type == null ? null : ((Map<?, ?>) value).get("content");
        if (!"ref".equals(type) || !(content instanceof List) || ((List<?>) content).isEmpty()) {
            return "constant".equals(type) ? content : value;
        }
        Object current = outputs;
        for (Object key : (List<?>) content) {
            current = current instanceof Map ? ((Map<?, ?>) current).get(String.valueOf(key)) : null;
        }
        return current;
    }
}
