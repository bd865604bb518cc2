package wang.minggen.flowgram.runtime.starter;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Configuration entry point for Flowgram Runtime in Spring Boot,
 * grouping runtime-specific properties under flowgram.*.
 */
@ConfigurationProperties(prefix = "flowgram")
@Data
public class FlowgramRuntimeProperties {

    /**
     * Lombok generates only getters for these final fields. Spring Boot therefore binds
     * flowgram.editor.*, flowgram.runtime.* and the other groups by calling setters on these
     * existing instances, so the initializers must stay.
     */
    private final Editor editor = new Editor();
    private final Runtime runtime = new Runtime();
    private final Store store = new Store();
    private final Security security = new Security();
    private final Api api = new Api();

    @Data
    public static class Editor {
        /** Whether the editor is enabled */
        private boolean enabled = true;
        /** Base path for the editor */
        private String path = "/flow";
    }

    @Data
    public static class Runtime {
        /** Run timeout (ms) */
        private long runTimeoutMs = 5000;
        /** Maximum number of execution steps */
        private int maxExecutionSteps = 1000;
        /** Size of the script cache */
        private int scriptCacheSize = 256;
        /** Default timeout (ms) for individual nodes */
        private long defaultNodeTimeoutMs = 0;
    }

    @Data
    public static class Store {
        /** Type of task store to use ('memory' etc) */
        private String type = "memory";
        /** Maximum number of tasks to keep */
        private int maxTasks = 1000;
    }

    @Data
    public static class Security {
        /** Whether to enable the built-in debug server */
        private boolean debugServerEnabled = false;
        /** Host to bind the debug server to */
        private String debugServerHost = "127.0.0.1";
        /** Port to bind the debug server to */
        private int debugServerPort = 0;
        /** Context path for the debug server */
        private String debugServerContextPath = "/api/runtime";
        /** Await timeout (ms) for the debug server */
        private long debugServerAwaitTimeoutMs = 5000;
    }

    @Data
    public static class Api {
        /** Base path for REST APIs */
        private String basePath = "/flowgram/api";
    }
}
