/*
 * Checks that, with the Russian T9 setting on and a Russian default locale, the hooked provider
 * follows each name that holds Cyrillic letters with its keypad-digit form, and leaves Latin-only
 * names alone. It also checks that the hooked updateIndex turns a non-forced update into a forced
 * one. Hooks and the default locale are process-wide, so reset undoes both after each test.
 */
package com.fensario.xnubiaui;

import static org.junit.Assert.assertEquals;

import com.android.providers.contacts.SearchIndexManager;
import de.robv.android.xposed.XposedBridge;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModContactsProviderTest {
	/**
	 * Captured when the test instance is built, before the test changes the default, so reset can
	 * put it back.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void reset() {
		XposedBridge.unhookAll();
		Locale.setDefault(locale);
	}

	@Test
	public void rusT9IndexesCyrillicNamesAlsoAsKeypadDigits() throws Throwable {
		Locale.setDefault(new Locale("ru"));
		XNubiaUITest.load(XNubiaUITest.start("pref_cat_contacts_fix_rus_t9", true), "com.android.providers.contacts");
		Method appendName = SearchIndexManager.IndexBuilder.class.getMethod("appendName", String.class);
		SearchIndexManager.IndexBuilder index = new SearchIndexManager.IndexBuilder();
		// Cyrillic and Latin letters share one digit form: Анна gives 2552 and Smith gives 76484
		// (S7 m6 i4 t8 h4), with the space kept between words.
		XposedBridge.invokeHooked(appendName, index, "Анна Smith");
		// A Latin-only name is appended once with no digit entry.
		XposedBridge.invokeHooked(appendName, index, "John");
		assertEquals(Arrays.asList("Анна Smith", "2552 76484", "John"), index.names);
		// the provider's start rebuilds the whole index, so contacts that already exist get their digits
		SearchIndexManager manager = new SearchIndexManager();
		// Called with force false; the hook is expected to leave the manager's force flag at true.
		XposedBridge.invokeHooked(SearchIndexManager.class.getMethod("updateIndex", boolean.class), manager, false);
		assertEquals(Boolean.TRUE, manager.force);
	}
}
