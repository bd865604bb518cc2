/*
 * Runs one node type; getType is the key that node types are matched against.
 */
package wang.minggen.flowgram.runtime.node;

import java.util.Map;

public interface NodeExecutor {
    String getType();

    Map<String, Object> execute(NodeExecutionContext context) throws Exception;
}
