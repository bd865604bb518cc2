/*
 * Stores task records by task ID for WorkflowRuntime's lookups.
 */
package wang.minggen.flowgram.runtime.store;

public interface RuntimeStore {
    void save(TaskRecord task);

    TaskRecord get(String taskID);
}
