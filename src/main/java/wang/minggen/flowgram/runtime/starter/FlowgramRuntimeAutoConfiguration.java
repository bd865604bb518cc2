/*
 * Spring Boot auto-configuration that, when WorkflowRuntime is on the classpath, builds default
 * runtime beans from FlowgramRuntimeProperties; each bean backs off when the application defines
 * its own bean of that type. The store feeds the runtime, and the canvas repository and component
 * registry feed the bridge. ComponentExtension beans are split: their definitions go into the
 * ComponentRegistry and their executors into the WorkflowRuntime, so one extension contributes to
 * both. The bridge wraps runtime, repository and registry, and the two REST controllers plus the
 * optional editor index controller sit on top.
 */
package wang.minggen.flowgram.runtime.starter;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

import wang.minggen.flowgram.runtime.api.WorkflowExecutionOptions;
import wang.minggen.flowgram.runtime.api.WorkflowRuntime;
import wang.minggen.flowgram.runtime.bridge.CanvasRepository;
import wang.minggen.flowgram.runtime.bridge.ComponentDefinition;
import wang.minggen.flowgram.runtime.bridge.ComponentExtension;
import wang.minggen.flowgram.runtime.bridge.ComponentRegistry;
import wang.minggen.flowgram.runtime.bridge.FlowRuntimeBridge;
import wang.minggen.flowgram.runtime.bridge.InMemoryCanvasRepository;
import wang.minggen.flowgram.runtime.node.NodeExecutor;
import wang.minggen.flowgram.runtime.store.MemoryRuntimeStore;
import wang.minggen.flowgram.runtime.store.RuntimeStore;

@AutoConfiguration
@ConditionalOnClass(WorkflowRuntime.class)
@EnableConfigurationProperties(FlowgramRuntimeProperties.class)
public class FlowgramRuntimeAutoConfiguration {
    @Bean
    @ConditionalOnMissingBean
    public RuntimeStore runtimeStore(FlowgramRuntimeProperties properties) {
        // Task capacity of the default in-memory store comes from the store section of the
        // properties.
        return new MemoryRuntimeStore(properties.getStore().getMaxTasks());
    }

    @Bean
    @ConditionalOnMissingBean
    public CanvasRepository canvasRepository() {
        return new InMemoryCanvasRepository();
    }

    @Bean
    @ConditionalOnMissingBean
    public ComponentRegistry componentRegistry(ObjectProvider<List<ComponentDefinition>> componentsProvider,
                                               ObjectProvider<List<ComponentExtension>> extensionsProvider) {
        ComponentRegistry registry = new ComponentRegistry();
        // getIfAvailable may return null when no matching beans exist. The checks then leave the
        // registry without entries from that source instead of failing.
        List<ComponentDefinition> components = componentsProvider.getIfAvailable();
        if (components != null) {
            registry.registerAll(components);
        }
        List<ComponentExtension> extensions = extensionsProvider.getIfAvailable();
        if (extensions != null) {
            for (ComponentExtension extension : extensions) {
                // Extension definitions are registered after plain ComponentDefinition beans.
                // Whether a duplicate replaces or is rejected is ComponentRegistry's rule.
                registry.register(extension.definition());
            }
        }
        return registry;
    }

    /**
     * Spring calls shutdown on the runtime when the context closes.
     */
    @Bean(destroyMethod = "shutdown")
    @ConditionalOnMissingBean
    public WorkflowRuntime workflowRuntime(RuntimeStore store,
                                           FlowgramRuntimeProperties properties,
                                           ObjectProvider<List<NodeExecutor>> executorsProvider,
                                           ObjectProvider<List<ComponentExtension>> extensionsProvider) {
        FlowgramRuntimeProperties.Runtime runtime = properties.getRuntime();
        // Limits come from the runtime section of the properties, and the debug server settings
        // come from the security section.
        WorkflowRuntime.Builder builder = WorkflowRuntime.builder()
                .store(store)
                .maxExecutionSteps(runtime.getMaxExecutionSteps())
                .scriptCacheSize(runtime.getScriptCacheSize())
                .executionOptions(WorkflowExecutionOptions.builder()
                        .defaultNodeTimeoutMs(runtime.getDefaultNodeTimeoutMs())
                        .build())
                .debugServerEnabled(properties.getSecurity().isDebugServerEnabled())
                .debugServerHost(properties.getSecurity().getDebugServerHost())
                .debugServerPort(properties.getSecurity().getDebugServerPort())
                .debugServerContextPath(properties.getSecurity().getDebugServerContextPath())
                .debugServerAwaitTimeoutMs(properties.getSecurity().getDebugServerAwaitTimeoutMs());
        List<NodeExecutor> executors = executorsProvider.getIfAvailable();
        if (executors != null) {
            builder.registerExecutors(executors);
        }
        List<ComponentExtension> extensions = extensionsProvider.getIfAvailable();
        if (extensions != null) {
            for (ComponentExtension extension : extensions) {
                // Each extension's executor is registered after standalone NodeExecutor beans,
                // keeping every extension's component and executor paired across registry and
                // runtime.
                builder.registerExecutor(extension.executor());
            }
        }
        return builder.build();
    }

    @Bean(destroyMethod = "shutdown")
    @ConditionalOnMissingBean
    public FlowRuntimeBridge flowRuntimeBridge(WorkflowRuntime runtime,
                                               CanvasRepository canvasRepository,
                                               ComponentRegistry componentRegistry,
                                               FlowgramRuntimeProperties properties) {
        return FlowRuntimeBridge.builder()
                .runtime(runtime)
                .canvasRepository(canvasRepository)
                .componentRegistry(componentRegistry)
                .runTimeoutMs(properties.getRuntime().getRunTimeoutMs())
                .build();
    }

    @Bean
    @ConditionalOnMissingBean
    public FlowgramRuntimeController flowgramRuntimeController(FlowRuntimeBridge bridge, WorkflowRuntime runtime) {
        return new FlowgramRuntimeController(bridge, runtime);
    }

    @Bean
    @ConditionalOnMissingBean
    public FlowgramEmbeddedRuntimeController flowgramEmbeddedRuntimeController(WorkflowRuntime runtime,
                                                                               FlowRuntimeBridge bridge) {
        // The embedded controller gets a new ObjectMapper rather than the application's configured
        // one, so Jackson customizations in the application do not affect schema parsing there.
        return new FlowgramEmbeddedRuntimeController(runtime, bridge, new ObjectMapper());
    }

    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(prefix = "flowgram.editor", name = "enabled", havingValue = "true", matchIfMissing = true)
    public FlowgramEditorIndexController flowgramEditorIndexController(FlowgramRuntimeProperties properties) {
        return new FlowgramEditorIndexController(properties);
    }
}
