/*
 * Keeps task records in memory and drops the oldest-inserted one once more than maxTasks are held.
 */
package wang.minggen.flowgram.runtime.store;

import java.util.*;

public class MemoryRuntimeStore implements RuntimeStore {
    private final Map<String, TaskRecord> tasks;

    public MemoryRuntimeStore(final int maxTasks) {
        // Uses insertion order, not access order, so reading a task does not keep it. With
        // maxTasks 2, saving a third task drops the first, even if it is still running.
        this.tasks = new LinkedHashMap<String, TaskRecord>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, TaskRecord> eldest) {
                return size() > maxTasks;
            }
        };
    }

    @Override
    public synchronized void save(TaskRecord task) {
        tasks.put(task.getTaskID(), task);
    }

    @Override
    public synchronized TaskRecord get(String taskID) {
        return tasks.get(taskID);
    }
}
