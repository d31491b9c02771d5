package com.android.providers.contacts;

import java.util.ArrayList;
import java.util.List;

/** Fake of the contacts provider's search index: the names appended to it. */
public class SearchIndexManager {
	public static class IndexBuilder {
		public final List<String> names = new ArrayList<>();

		public void appendName(String name) {
			names.add(name);
		}
	}
}
