/*
 * Picks the outgoing branch of a condition node: the key of the first condition that holds, or
 * "else" when none does. It returns no outputs.
 */
package wang.minggen.flowgram.runtime.node;

import java.util.*;

public class ConditionNodeExecutor implements NodeExecutor {
    @Override
    public String getType() {
        return "condition";
    }

    @Override
    public Map<String, Object> execute(NodeExecutionContext context) {
        // Set first, so the branch stays "else" when no condition matches or the list is empty.
        context.setBranch("else");
        for (Object item : (List<?>) context.getNode().getData().get("conditions")) {
            Map<?, ?> value = (Map<?, ?>) ((Map<?, ?>) item).get("value");
            if (holds(context.resolve(value.get("left")), String.valueOf(value.get("operator")), context.resolve(value.get("right")))) {
                context.setBranch(String.valueOf(((Map<?, ?>) item).get("key")));
                break;
            }
        }
        return new HashMap<>();
    }

    /**
     * For contains, checks collection membership, or otherwise whether one string form contains
     * the other. Two numbers compare by value, so 2 and 2.0 are eq; other values compare with
     * equals. gt, gte, lt and lte hold only for two numbers, and an unknown operator is false.
     */
    private static boolean holds(Object left, String operator, Object right) {
        if ("contains".equals(operator)) {
            return left instanceof Collection ? ((Collection<?>) left).contains(right) : String.valueOf(left).contains(String.valueOf(right));
        }
        boolean numbers = left instanceof Number && right instanceof Number;
        int order = numbers ? Double.compare(((Number) left).doubleValue(), ((Number) right).doubleValue()) : Objects.equals(left, right) ? 0 : 1;
        return "eq".equals(operator) ? order == 0 : "neq".equals(operator) ? order != 0 : numbers && ("gt".equals(operator) ? order > 0
                : "gte".equals(operator) ? order >= 0 : "lt".equals(operator) ? order < 0 : "lte".equals(operator) && order <= 0);
    }
}
