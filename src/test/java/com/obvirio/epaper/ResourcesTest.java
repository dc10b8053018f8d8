package com.obvirio.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.res.Resources;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The base resources: the ids the code holds as numeric literals, and the values the code relies on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

	private final Resources res = RuntimeEnvironment.getApplication().getResources();

	@Test
	public void numericIdsInTheCodeNameResourcesOfTheirType() throws Exception {
		Pattern literal = Pattern.compile("\\b21[0-9]{8}\\b");
		Set<Integer> ids = new HashSet<Integer>();
		collect(new File("src/main/java"), literal, ids);
		assertFalse(ids.isEmpty());
		String[] types = { null, null, "drawable", "layout", null, null, null, "array", "color", null, "string", null, "id" };
		for (int id : ids) {
			assertEquals(Integer.toHexString(id), types[(id >> 16) & 0xff], res.getResourceTypeName(id));
		}
		assertEquals(R.array.fonts_setting, 0x7f070005);
		PopupMenu popup = new PopupMenu(RuntimeEnvironment.getApplication(), new View(RuntimeEnvironment.getApplication()));
		Menu menu = popup.getMenu();
		new MenuInflater(RuntimeEnvironment.getApplication()).inflate(R.menu.online_news_menu, menu);
		assertNotNull(menu.findItem(2131493201));
	}

	@Test
	public void valuesTheCodeReliesOn() {
		assertEquals("false", res.getString(R.string.paper_login_support));
		assertEquals("uid", res.getString(R.string.app_uid));
		assertEquals(res.getString(R.string.settings_autp_save_days_key), res.getString(R.string.app_save_days));
		// [1] is ConfigureManager.getFontSettingValue's default
		assertEquals("1", res.getStringArray(R.array.fonts_setting)[1]);
		assertEquals(Arrays.asList(res.getString(R.string.str_sort_by_newpaper), res.getString(R.string.str_sort_by_received),
				res.getString(R.string.str_sort_by_title)), Arrays.asList(res.getStringArray(R.array.entries_sort_by)));
		Set<String> actions = new HashSet<String>(Arrays.asList(res.getString(R.string.str_delete), res.getString(R.string.str_lock),
				res.getString(R.string.str_unlock), res.getString(R.string.str_restart), res.getString(R.string.str_stop)));
		assertEquals(5, actions.size());
		assertFalse(res.getString(R.string.download_btn_pause).equals(res.getString(R.string.download_btn_resume)));
	}

	private static void collect(File f, Pattern p, Set<Integer> ids) throws Exception {
		if (f.isDirectory()) {
			for (File c : f.listFiles()) {
				collect(c, p, ids);
			}
		} else if (f.getName().endsWith(".java")) {
			Matcher m = p.matcher(new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8"));
			while (m.find()) {
				ids.add(Integer.valueOf(m.group()));
			}
		}
	}
}
