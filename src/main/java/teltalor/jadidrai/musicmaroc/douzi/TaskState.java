/*
 * Lifecycle steps of a background task, from waiting, through running, to one outcome.
 */
package teltalor.jadidrai.musicmaroc.douzi;

/**
 * The state of a playlist store or expander task.
 */
public enum TaskState {
    PENDING, RUNNING, DONE, ERROR, CANCELLED
}
