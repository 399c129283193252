/*
 * Checks the small helpers one by one: the ringtone service plays until it is destroyed, PrefUtil
 * saves a value and reads it back or returns the default, StringUtil builds strings, and
 * CalllogListModel loads the shared call log list and finds an item by its id.
 */
package com.ElviVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.Utility.Calllog.CalllogListItem;
import com.Utility.Calllog.CalllogListModel;
import com.Utility.PrefUtil;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import app.text.StringUtil;

public class HelpersTest extends AppTest {

	@Test
	public void ringtoneServicePlaysUntilStopped() {
		ServiceController<RingtonePlayingService> service = ring();
		assertTrue(RingtonePlayingService.ringtone.isPlaying());
		service.destroy();
		assertFalse(RingtonePlayingService.ringtone.isPlaying());
	}

	@Test
	public void prefUtilSavesAndReadsBackOrDefault() {
		PrefUtil.saveToPreferences(app, "user", "ann");
		assertEquals("ann", PrefUtil.readFromPreferences(app, "user", "none"));
		assertEquals("none", PrefUtil.readFromPreferences(app, "missing", "none"));
	}

	@Test
	public void stringUtilBuildsStrings() {
		// The result must equal 7.0 exactly, since the tolerance is 0.
		assertEquals(7.0f, StringUtil.scaleAndOffset(5, 3, 2, 3), 0);
		assertEquals("a1", StringUtil.appendInt("a", 1));
		assertEquals("a2", StringUtil.appendLong("a", 2L));
		// A null fragment is written as "null".
		assertTrue(StringUtil.concatWithFragment("<", null, ">").matches("<null>"));
		assertEquals("ab", StringUtil.concat("a", "b"));
		assertEquals("abc", StringUtil.concat3("a", "b", "c"));
		assertEquals("xab", StringUtil.appendBoth(new StringBuilder("x"), "a", "b"));
		assertEquals("a", StringUtil.newBuilder("a").toString());
		assertEquals("a3c", StringUtil.newBuilderWithInt("a", 3, "c").toString());
		assertEquals("ab", StringUtil.newBuilderConcat("a", "b").toString());
	}

	@Test
	public void calllogModelLoadsAndFindsById() {
		// Cleared first, so the list holds only the one item added below.
		GlobalConfiguration.ItemsCallloglist.clear();
		GlobalConfiguration.ItemsCallloglist.add(new CalllogListItem(4, "Ann", "555", "", 0));
		CalllogListModel model = CalllogListModel.getInstance();
		model.LoadModel();
		// After LoadModel, Items is the same list object as GlobalConfiguration.ItemsCallloglist.
		assertSame(GlobalConfiguration.ItemsCallloglist, model.Items);
		assertEquals("Ann", model.GetbyId(4).name);
		// An id that no item has gives null.
		assertNull(model.GetbyId(5));
	}
}
