/*
 * Interface with one method that switches ad display on or off.
 */
package app.core;

public interface AdController
{
    void setAdVisible(boolean isVisible);
}
