package net.vallara.internal.service.http;

/**
 * Base of a network task: holds the state it has reached.
 */
public class HttpTask {

    public enum State {
        INIT,
        RUNNING,
        FINISHED,
        FAILED,
        CANCELLED
    }

    /**
     * volatile because the request thread and cancel() write it while the main thread reads it.
     */
    volatile State state = State.INIT;

    public final State getState() {
        return state;
    }
}
