/*
 * Serves the configured editor path, with or without a trailing slash, by forwarding to that
 * path's index.html after trimming the configured value and forcing one leading slash.
 */
package wang.minggen.flowgram.runtime.starter;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class FlowgramEditorIndexController {
    private final FlowgramRuntimeProperties properties;

    public FlowgramEditorIndexController(FlowgramRuntimeProperties properties) {
        this.properties = properties;
    }

    @GetMapping({"${flowgram.editor.path:/flow}", "${flowgram.editor.path:/flow}/"})
    public String index() {
        return "forward:" + normalizedEditorPath() + "/index.html";
    }

    /**
     * A null or blank path falls back to /flow, and " editor/ " becomes /editor. Only one trailing
     * slash is removed, so "/a//" yields "/a/".
     */
    private String normalizedEditorPath() {
        String path = properties.getEditor().getPath();
        if (path == null || path.trim().length() == 0) {
            return "/flow";
        }
        String trimmed = path.trim();
        String withLeadingSlash = trimmed.startsWith("/") ? trimmed : "/" + trimmed;
        return withLeadingSlash.endsWith("/") ? withLeadingSlash.substring(0, withLeadingSlash.length() - 1) : withLeadingSlash;
    }
}
