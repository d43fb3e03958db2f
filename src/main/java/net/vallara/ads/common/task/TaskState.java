package net.vallara.ads.common.task;

/**
 * Life of a Task: waiting in its queue, running, then finished (done, failed or cancelled).
 */
public enum TaskState {
    /**
     * A task cancelled while waiting goes straight from WAITING to FINISHED.
     */
    WAITING, RUNNING, FINISHED
}
