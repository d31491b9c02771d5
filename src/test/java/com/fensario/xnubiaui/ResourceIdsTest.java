/*
 * Walks every nested class of R except styleable and resolves each field's id through the app's
 * resources. Each resolved name must match package:type/field. Ids the resources cannot resolve
 * are skipped, and the final count stops the test from passing when almost nothing was checked.
 */
package com.fensario.xnubiaui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every R field whose resource ships resolves to the name R.java gives it: the pins hold. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
	@Test
	public void everyShippedResourceKeepsItsCompiledId() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		for (Class<?> type : R.class.getClasses()) {
			// R.styleable holds int arrays and attribute indexes rather than resource ids, so
			// getInt and name lookup do not apply to it.
			if (type == R.styleable.class) continue;
			for (Field f : type.getFields()) {
				int id = f.getInt(null);
				String name;
				try {
					name = res.getResourceName(id);
				} catch (Resources.NotFoundException e) {
					continue; // this resource does not ship
				}
				assertEquals(R.class.getPackage().getName() + ":" + type.getSimpleName() + "/" + f.getName(), name);
				checked++;
			}
		}
		// A low count would mean most lookups were skipped, which the per-field assertion alone
		// would not catch.
		assertTrue("resources checked: " + checked, checked > 200);
	}
}
