/*
 * Checks that the base resources hold the exact strings and arrays the code compares against. It
 * runs under a plain Application, so the app's own Application class is never created.
 */
package com.obvirio.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.res.Resources;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The base resources: the values the code relies on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

	private final Resources res = RuntimeEnvironment.getApplication().getResources();

	@Test
	public void valuesTheCodeReliesOn() {
		assertEquals("false", res.getString(R.string.paper_login_support));
		assertEquals("uid", res.getString(R.string.app_uid));
		// The save-days preference key and app_save_days must read the same.
		assertEquals(res.getString(R.string.settings_autp_save_days_key), res.getString(R.string.app_save_days));
		// [1] is ConfigureManager.getFontSettingValue's default
		assertEquals("1", res.getStringArray(R.array.fonts_setting)[1]);
		// The sort entries must be exactly these three labels in this order, so that an entry's
		// position matches its label.
		assertEquals(Arrays.asList(res.getString(R.string.str_sort_by_newpaper), res.getString(R.string.str_sort_by_received),
				res.getString(R.string.str_sort_by_title)), Arrays.asList(res.getStringArray(R.array.entries_sort_by)));
		Set<String> actions = new HashSet<String>(Arrays.asList(res.getString(R.string.str_delete), res.getString(R.string.str_lock),
				res.getString(R.string.str_unlock), res.getString(R.string.str_restart), res.getString(R.string.str_stop)));
		// A set of the five action labels has size 5 only if no two labels are equal.
		assertEquals(5, actions.size());
		// Pause and resume must differ, since the same button shows one or the other.
		assertFalse(res.getString(R.string.download_btn_pause).equals(res.getString(R.string.download_btn_resume)));
	}
}
