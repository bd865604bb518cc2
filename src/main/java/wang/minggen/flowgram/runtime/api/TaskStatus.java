/*
 * States of a task or a node; RUNNING is the only unfinished one.
 */
package wang.minggen.flowgram.runtime.api;

public enum TaskStatus {
    RUNNING, SUCCEEDED, FAILED, CANCELLED
}
