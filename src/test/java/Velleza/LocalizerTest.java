/*
 * Checks how Localizer picks its language from a locale string, given directly or read from
 * microedition.locale, and falls back to English.
 */
package Velleza;

import static org.junit.Assert.*;

import org.junit.Test;

public class LocalizerTest {

	@Test
	public void eachSupportedLanguagePicksItsBundle() {
		// Each case is a locale, the expected language and that language's Exit label. FR-fr shows
		// that letter case does not matter, and es shows that a bare language code is enough.
		String[][] cases = { { "pt-BR", "pt", "Sair" }, { "en-US", "en", "Exit" }, { "FR-fr", "fr", "Sortir" },
				{ "es", "es", "Salir" }, { "it-IT", "it", "Uscire" }, { "de-DE", "de", "Ausgang" } };
		for (String[] c : cases) {
			Localizer strings = new Localizer(c[0]);
			assertEquals(c[1], strings.getLocale());
			assertEquals(c[2], strings.getString(strings.exitLabel));
		}
	}

	@Test
	public void otherLanguagesFallBackToEnglish() {
		Localizer strings = new Localizer("ja-JP");
		assertEquals("en", strings.getLocale());
		assertEquals("Exit", strings.getString(strings.exitLabel));
	}

	@Test
	public void theDeviceLocaleIsTheDefault() {
		System.setProperty("microedition.locale", "it-IT");
		assertEquals("it", new Localizer().getLocale());
	}

	@Test
	public void missingOrShortLocaleFallsBackToEnglish() {
		System.clearProperty("microedition.locale");
		assertEquals("en", new Localizer().getLocale());
		// A one-letter locale is too short to name a language, so English is used.
		assertEquals("en", new Localizer("p").getLocale());
	}
}
