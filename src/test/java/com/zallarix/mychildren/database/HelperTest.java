/*
 * Checks Helper's children table on a database rebuilt from its asset before each test. Added
 * children are listed and found by id. Adding an existing id updates that row instead of adding
 * another.
 */
package com.zallarix.mychildren.database;

import android.app.Application;

import com.zallarix.mychildren.contents.MyChildren;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {
	private Application app;

	@Before
	public void createDatabase() {
		app = RuntimeEnvironment.getApplication();
		Helper.createFromAsset(app, false);
	}

	@Test
	public void addedChildrenAreListedAndFound() {
		assertTrue(Helper.addChildren(app, "child-1", "", "Tom", "010-1234", "push-1"));
		// The apostrophe in the name checks that quoted text is stored and read back unchanged.
		assertTrue(Helper.addChildren(app, "child-2", "", "Ann's", "", "push-2"));

		ArrayList<MyChildren> list = Helper.getChildrenList(app);
		assertEquals(2, list.size());

		MyChildren ann = Helper.getChildren(app, "child-2");
		assertEquals("Ann's", ann.childrenName);
		assertEquals("push-2", ann.pushRegistrationID);
		// An id that was never added returns null, not an empty MyChildren.
		assertNull(Helper.getChildren(app, "child-3"));
	}

	@Test
	public void addingTheSameChildAgainUpdatesIt() {
		Helper.addChildren(app, "child-1", "", "Tom", "010", "push-1");
		// This call uses the same id with a new name, phone and push id. The list still has one
		// row, holding the second call's values.
		Helper.addChildren(app, "child-1", "", "Tommy", "011", "push-9");

		ArrayList<MyChildren> list = Helper.getChildrenList(app);
		assertEquals(1, list.size());
		assertEquals("Tommy", list.get(0).childrenName);
		assertEquals("011", list.get(0).childrenTel);
		assertEquals("push-9", list.get(0).pushRegistrationID);
	}
}
