/*
 * Pairs a component's description with the executor that runs nodes of its type.
 */
package wang.minggen.flowgram.runtime.bridge;

import wang.minggen.flowgram.runtime.node.NodeExecutor;

public interface ComponentExtension {
    ComponentDefinition definition();

    NodeExecutor executor();
}
