package com.android.providers.contacts;

import java.util.ArrayList;
import java.util.List;

/** Fake of the contacts provider's search index: the names appended to it, and the force it was last updated with. */
public class SearchIndexManager {
	public Boolean force;

	public void updateIndex(boolean force) {
		this.force = force;
	}

	public static class IndexBuilder {
		public final List<String> names = new ArrayList<>();

		public void appendName(String name) {
			names.add(name);
		}
	}
}
