/*
 * Checks that the Accept-Language value from LocaleHeaders follows the default locale, with a dash
 * only when a country is set, and ends in en-US in both cases.
 */
package com.pv.twonkybeam.common;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class LocaleHeadersTest {

	@Test
	public void aLanguageWithoutCountryHasNoDash() {
		Locale saved = Locale.getDefault();
		try {
			Locale.setDefault(Locale.GERMANY);
			assertEquals("de-DE, en-US", LocaleHeaders.getAcceptLanguage());
			Locale.setDefault(new Locale("de"));
			assertEquals("de, en-US", LocaleHeaders.getAcceptLanguage());
		} finally {
			// The default locale is JVM-wide, so it is restored even when an assertion fails.
			Locale.setDefault(saved);
		}
	}
}
