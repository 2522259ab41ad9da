/*
 * Drops from a list, in place, the models that have nothing to show in the current language.
 */
package be.torlenix.congres.utils;

import be.torlenix.congres.models.BaseLocalizableModel;

import java.util.Iterator;
import java.util.List;

public class LocalizationUtils {

	public static void filter(List<? extends BaseLocalizableModel> models) {
		Iterator<? extends BaseLocalizableModel> iterator = models.iterator();
		while (iterator.hasNext()) {
			if (!iterator.next().isVisible()) {
				iterator.remove();
			}
		}
	}
}
