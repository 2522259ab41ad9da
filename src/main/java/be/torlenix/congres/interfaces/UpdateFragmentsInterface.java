/*
 * A single callback that asks the implementer to refresh its fragments.
 */
package be.torlenix.congres.interfaces;

public interface UpdateFragmentsInterface {
    void updateFragments();
}
