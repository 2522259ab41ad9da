/*
 * Process-wide values shared by all screens, tasks and services. currentLanguage is the two-letter
 * code of the language the app shows; it is chosen from availableLanguages by BaseActivity, the
 * login dialog and the push service, and changed in the settings screen. Localized rows from the
 * server are kept only for the languages listed here. isDBInitialization switches the app to
 * building its whole database from the server at every start instead of using the bundled copy.
 */
package be.torlenix.congres.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Global {
	/**
	 * Matches the config default-language default, so the value is usable before a screen has
	 * picked the language.
	 */
	public static String currentLanguage = "nl";

	public static final List<String> availableLanguages =
			Collections.unmodifiableList(Arrays.asList("en", "nl", "fr", "de"));

	public static boolean isDBInitialization = false;
}
