/*
 * Compiles each distinct script text once on the Nashorn engine and keeps the compiled scripts in
 * a least-recently-used cache of scriptCacheSize entries. Every run gets fresh bindings.
 */
package wang.minggen.flowgram.runtime.node;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.*;

import javax.script.*;

/** Runs data.script.content, which defines main(params), on Nashorn; values cross as JSON. */
public class CodeNodeExecutor implements NodeExecutor {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");
    private final Map<String, CompiledScript> scripts;

    public CodeNodeExecutor(int scriptCacheSize) {
        // Access order plus removeEldestEntry make an LRU cache. With a size of 2, using A, then
        // B, then A again and compiling C evicts B. A size of 0 keeps nothing.
        this.scripts = new LinkedHashMap<String, CompiledScript>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CompiledScript> eldest) {
                return size() > scriptCacheSize;
            }
        };
    }

    @Override
    public String getType() {
        return "code";
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> execute(NodeExecutionContext context) throws Exception {
        // A missing content becomes the text "null" via String.valueOf.
        String content = String.valueOf(((Map<?, ?>) context.getNode().getData().get("script")).get("content"));
        CompiledScript script;
        // A LinkedHashMap in access order changes even on get, so lookups and inserts share one
        // lock.
        synchronized (scripts) {
            script = scripts.get(content);
            if (script == null) {
                // The appended line makes the script's value the JSON of main's result. main must
                // therefore return an object, since that text is read back as a Map.
                script = ((Compilable) engine).compile(content + "\n;JSON.stringify(main(JSON.parse(flowgramParams)));");
                scripts.put(content, script);
            }
        }
        // Fresh bindings on each call keep one run's parameters apart from another's while the
        // compiled script is shared.
        Bindings bindings = engine.createBindings();
        bindings.put("flowgramParams", MAPPER.writeValueAsString(context.getInputs()));
        return MAPPER.readValue(String.valueOf(script.eval(bindings)), Map.class);
    }
}
