/*
 * Shared singleton of the empty TaskHandler, used as TaskQueue's initial handler.
 */
package app.tasks;

public class NoOpHandler implements TaskHandler {
    public static final NoOpHandler INSTANCE = new NoOpHandler();

}
