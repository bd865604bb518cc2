/*
 * One workflow node: type picks its executor, and data holds its settings, such as inputsValues.
 */
package wang.minggen.flowgram.runtime.schema;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkflowNodeSchema {
    private String id;
    private String type;
    private Map<String, Object> data;
}
