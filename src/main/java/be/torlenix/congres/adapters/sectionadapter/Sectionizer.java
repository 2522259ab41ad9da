/*
 * Maps a list item to the section title it is grouped under.
 */
package be.torlenix.congres.adapters.sectionadapter;

public interface Sectionizer<T>
{
	String getSectionTitleForItem(T instance);
}
