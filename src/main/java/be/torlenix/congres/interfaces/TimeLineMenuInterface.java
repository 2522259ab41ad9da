/*
 * Callbacks for a timeline item menu: flag, edit at a position, and delete.
 */
package be.torlenix.congres.interfaces;

public interface TimeLineMenuInterface {
    void flag();

    void edit(int position);

    void delete();
}
