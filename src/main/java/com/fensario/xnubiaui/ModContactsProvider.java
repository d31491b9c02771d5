package com.fensario.xnubiaui;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * T9 search of Cyrillic names in the contacts provider (built on AOSP ContactsProvider2): each name
 * put into the search index also goes in as its keypad digits, so a digit filter finds it.
 */
public class ModContactsProvider {
	static final String pkg = "com.android.providers.contacts";
	/**
	 * Letters of keys 2..9, the same as ModContacts' Char2Number. That map is private to ModContacts
	 * and filled only by its init in the contacts app, so the letters are copied here.
	 */
	static final String[] KeyLetters = { "ABCАБВГ", "DEFДЕЁЖЗ", "GHIИЙКЛ", "JKLМНОП", "MNOРСТУ", "PQRSФХЦЧ", "TUVШЩЪЫ", "WXYZЬЭЮЯ" };

	public static void initResources(final XSharedPreferences prefs, final XC_InitPackageResources.InitPackageResourcesParam resparam) {
		XposedBridge.log("XNubiaUI: ModContactsProvider->initResources()");
	}

	public static void init(final XSharedPreferences prefs, final XC_LoadPackage.LoadPackageParam lpparam) {
		XposedBridge.log("XNubiaUI: ModContactsProvider->init()");

		// The provider's start calls updateIndex(false), which keeps an index of the current version;
		// rebuilt with force, contacts that already exist get their digits too
		XposedHelpers.findAndHookMethod("com.android.providers.contacts.SearchIndexManager", lpparam.classLoader, "updateIndex", boolean.class, new XC_MethodHook() {
			@Override
			protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
				param.args[0] = true;
			}
		});

		// SearchIndexManager.IndexBuilder.appendName fills the search index's name column
		Class<?> IndexBuilder = XposedHelpers.findClass("com.android.providers.contacts.SearchIndexManager$IndexBuilder", lpparam.classLoader);
		XposedHelpers.findAndHookMethod(IndexBuilder, "appendName", String.class, new XC_MethodHook() {
			@Override
			protected void afterHookedMethod(MethodHookParam param) throws Throwable {
				String name = (String) param.args[0];
				if (name == null) return;
				// "Анна Smith" also goes in as "2552 76484"; letters without a key become spaces.
				// Only names with Cyrillic letters, so the digits appended here are not appended again.
				StringBuilder digits = new StringBuilder();
				boolean cyrillic = false;
				for (char c : name.toUpperCase().toCharArray()) {
					char d = ' ';
					for (int k = 0; k < KeyLetters.length; k++)
						if (KeyLetters[k].indexOf(c) >= 0) d = (char) ('2' + k);
					cyrillic |= Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CYRILLIC;
					digits.append(d);
				}
				if (cyrillic)
					XposedHelpers.callMethod(param.thisObject, "appendName", digits.toString());
			}
		});
	}
}
