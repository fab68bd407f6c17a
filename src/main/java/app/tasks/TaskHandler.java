/*
 * Marker interface with no methods; TaskQueue holds one as handler.
 */
package app.tasks;

public interface TaskHandler {
}
