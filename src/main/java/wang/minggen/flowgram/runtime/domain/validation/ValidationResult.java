/*
 * Outcome of schema validation; validate sets valid exactly when the error list is empty.
 */
package wang.minggen.flowgram.runtime.domain.validation;

import java.util.List;

import lombok.*;

@Data
@AllArgsConstructor
public class ValidationResult {
    private boolean valid;
    private List<String> errors;
}
