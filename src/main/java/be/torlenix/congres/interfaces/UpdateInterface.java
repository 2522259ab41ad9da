/*
 * A single no-argument callback that asks the implementer to update itself.
 */
package be.torlenix.congres.interfaces;

public interface UpdateInterface {
    void update();
}
