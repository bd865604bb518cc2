package wang.minggen.flowgram.runtime.node;

import java.util.Map;

import lombok.*;

/** The start and end nodes: their outputs are their inputs. */
@Getter
@AllArgsConstructor
public class PassThroughNodeExecutor implements NodeExecutor {
    private final String type;

    @Override
    public Map<String, Object> execute(NodeExecutionContext context) {
        return context.getInputs();
    }
}
