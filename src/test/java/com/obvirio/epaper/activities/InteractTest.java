/*
 * Exercises the interactive tab against the data in stubs/server/data, with the main looper paused
 * so each step waits for its result. setUp starts a server on a fresh store, saves UID as the uid
 * preference and calls Host.init. openTopics builds MainActivity, taps the interactive tab and
 * waits for its 3 topics. It must run before badge, which reads the controller that openTopics
 * stores. openTopic starts the topic screen the way a link does, with only an id and an optional
 * title.
 */
package com.obvirio.epaper.activities;

import static com.obvirio.epaper.Host.started;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvirio.epaper.Host;
import com.obvirio.epaper.R;
import com.obvirio.epaper.common.InteractiveTopic;
import com.obvirio.epaper.common.TopicComment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import server.StubServer;

import static com.obvirio.epaper.activities.NewsTest.text;
import static com.obvirio.epaper.activities.NewsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The interactive tab, a topic's comments page by page, posting a comment. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class InteractTest {
	/**
	 * Every test runs as this uid. The comment seeded in the first test carries it, which makes
	 * topic 8 one of the user's own topics.
	 */
	static final String UID = "U7";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	StubServer server;
	Application app;
	ActivityController<MainActivity> main;

	@Before
	public void setUp() throws Exception {
		server = StubServer.startAndPoint(new File("stubs/server/data"), tmp.newFolder("store"));
		app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the uid is stored before any activity reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("uid", UID).commit();
		Host.init();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// topics with title, detail, latest time; unread marked and counted on the badge; menu: my topics
	@Test
	public void topicsWithUnreadBadgeAndTheMenuShowsMyTopics() throws Exception {
		// A comment on topic 8 that carries UID makes topic 8 the user's only own topic, so the
		// my-topics menu later lists it alone.
		server.store.add("topic_comments", "8", "2013-03-18 10:00", UID, "我也想", UID, UID, "");
		ViewInteractiveListActivity topics = openTopics();
		ListView list = topics.findViewById(R.id.interact_topic_listview);
		// getView with a null convertView inflates a fresh row, so the row's fields can be read
		// without a layout pass.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("城市绿道怎么建？", text(row, R.id.interact_topic_item_title));
		assertEquals("市里计划新建三条绿道，你希望经过哪里？", text(row, R.id.interact_topic_item_text));
		assertEquals("2013-03-16 21:00", text(row, R.id.interact_topic_item_time));
		assertEquals(View.VISIBLE, row.findViewById(R.id.interact_topic_item_unread).getVisibility());
		// Three topics are unread in the stub data, and the badge shows that count.
		assertEquals("3", badge());

		shadowOf(topics).clickMenuItem(R.id.menu_item_show_myown);
		// The menu reloads the list, so the test waits for the new count before checking it.
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("地铁末班车该延长吗", ((InteractiveTopic) list.getAdapter().getItem(0)).getTopicTitle());
		assertEquals(app.getString(R.string.view_interactive_my_list), text(topics.getWindow().getDecorView(), R.id.text_title_view));
	}

	// a tapped topic shows its title, brief and first 10 comments; the footer loads the rest
	@Test
	public void aTopicShowsItsCommentsPageByPage() throws Exception {
		ViewInteractiveListActivity topics = openTopics();
		ListView topicList = topics.findViewById(R.id.interact_topic_listview);
		// The list's item listener receives position 0 and starts the topic screen, and started
		// catches that start.
		topicList.performItemClick(null, 0, 0);
		SubInteractInfoActivity info = Robolectric.buildActivity(SubInteractInfoActivity.class, started(SubInteractInfoActivity.class)).setup().get();
		// The first page holds 10 comments. Topic 7 has 12 in all, as the footer load shows.
		waitFor(() -> info.mAdapter.getCount() == 10);
		assertEquals("城市绿道怎么建？", text(info.getWindow().getDecorView(), R.id.subinteract_info_title_id));
		assertEquals("市里计划新建三条绿道，你希望经过哪里？", text(info.getWindow().getDecorView(), R.id.subinteract_info_topic_brief_id));
		ListView list = info.findViewById(R.id.interact_info_comments_view_id);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("别占用人行道", text(row, R.id.interact_info_item_comment));
		assertEquals("138****0011", text(row, R.id.interact_info_item_mobile));
		assertEquals(1, list.getFooterViewsCount());

		HeaderViewListAdapter wrapper = (HeaderViewListAdapter) list.getAdapter();
		// The footer comes after the items in the wrapping adapter, so its position is getCount()
		// - 1. Clicking it fetches the next page.
		wrapper.getView(wrapper.getCount() - 1, null, list).performClick();
		waitFor(() -> info.mAdapter.getCount() == 12);
		assertEquals("支持", ((TopicComment) info.mAdapter.getItem(11)).getComment());
		// Once all 12 comments are loaded the footer is removed, so no further page can be
		// requested.
		assertEquals(0, list.getFooterViewsCount());
	}

	// menu → post with the smiley picker; an empty comment is refused; the posted one shows after the reload
	@Test
	public void aPostedCommentReachesTheServerAndTheListReloadsWithIt() throws Exception {
		SubInteractInfoActivity info = openTopic("7", "城市绿道怎么建？");
		shadowOf(info).clickMenuItem(R.id.interact_detail_options_post_comment_id);
		// peek leaves the start in the queue, and the same intent is later passed to
		// receiveResult.
		Intent postIntent = shadowOf(info).peekNextStartedActivityForResult().intent;
		SubPostCommentActivity post = Robolectric.buildActivity(SubPostCommentActivity.class, postIntent).setup().get();
		assertEquals("城市绿道怎么建？", text(post.getWindow().getDecorView(), R.id.sub_interact_header_textview));

		post.findViewById(R.id.comment_input_expression).performClick();
		AlertDialog smileys = ShadowAlertDialog.getLatestAlertDialog();
		// Position 1 of the smiley list inserts emoji_texts[1] into the input.
		smileys.getListView().performItemClick(null, 1, 1);
		EditText input = post.findViewById(R.id.post_comment_input);
		assertEquals(app.getResources().getStringArray(R.array.emoji_texts)[1], input.getText().toString());

		input.setText("");
		post.findViewById(R.id.btn_post_comment).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.comment_post_no_data_error), ShadowToast.getTextOfLatestToast());
		assertFalse(post.isFinishing());

		input.setText("沿途多设几个饮水点");
		post.findViewById(R.id.btn_post_comment).performClick();
		waitFor(post::isFinishing);
		assertEquals(app.getString(R.string.comment_sucess_toast), ShadowToast.getTextOfLatestToast());
		assertEquals(SubInteractInfoActivity.POST_RESULT_OK, shadowOf(post).getResultCode());
		// The stored row is found by its comment text in column 3. Column 0 holds the id of the
		// topic the post belongs to.
		String[] stored = server.store.find("topic_comments", 3, "沿途多设几个饮水点");
		assertEquals("7", stored[0]);

		// On POST_RESULT_OK the topic screen finishes and starts a new copy of itself, whose first
		// page lists the new comment first.
		shadowOf(info).receiveResult(postIntent, SubInteractInfoActivity.POST_RESULT_OK, null);
		assertTrue(info.isFinishing());
		SubInteractInfoActivity again = Robolectric.buildActivity(SubInteractInfoActivity.class, started(SubInteractInfoActivity.class)).setup().get();
		waitFor(() -> again.mAdapter.getCount() == 10);
		assertEquals("沿途多设几个饮水点", ((TopicComment) again.mAdapter.getItem(0)).getComment());
	}

	// the unread rule: a paper's topic link (only the topic id) opens the topic from the server,
	// which marks it read, so the tab's count drops when it shows again
	@Test
	public void aTopicOpenedByIdIsReadAndNoLongerCounted() throws Exception {
		ViewInteractiveListActivity topics = openTopics();
		assertEquals("3", badge());
		// Only the id is passed, so the title and the single comment of topic 8 come from the
		// server.
		SubInteractInfoActivity info = openTopic("8", null);
		waitFor(() -> "地铁末班车该延长吗".equals(text(info.getWindow().getDecorView(), R.id.subinteract_info_title_id)));
		assertEquals(1, info.mAdapter.getCount());

		// Taking the main screen through stop and restart shows it again, and the badge is
		// recounted without topic 8.
		main.pause().stop().restart().resume();
		waitFor(() -> "2".equals(badge()));
		ListView list = topics.findViewById(R.id.interact_topic_listview);
		// Topic 8 is row 1 and has lost its unread mark. Row 0 keeps its mark.
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.interact_topic_item_unread).getVisibility());
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.interact_topic_item_unread).getVisibility());
	}

	ViewInteractiveListActivity openTopics() throws Exception {
		// The controller is kept in main so that badge and the lifecycle calls in the tests reach
		// this same MainActivity.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = main.get();
		waitFor(() -> activity.findViewById(R.id.main_bar_button_interactive).isShown());
		activity.findViewById(R.id.main_bar_button_interactive).performClick();
		// The tab's child activity is looked up by its id, the class's simple name, once the tab
		// host has created it.
		waitFor(() -> activity.getLocalActivityManager().getActivity("ViewInteractiveListActivity") != null);
		ViewInteractiveListActivity topics = (ViewInteractiveListActivity) activity.getLocalActivityManager().getActivity("ViewInteractiveListActivity");
		ListView list = topics.findViewById(R.id.interact_topic_listview);
		waitFor(() -> list.getAdapter().getCount() == 3);
		return topics;
	}

	/** The topic screen as a link starts it: with the topic id (and title) only. */
	SubInteractInfoActivity openTopic(String id, String title) throws Exception {
		InteractiveTopic topic = new InteractiveTopic();
		topic.setTopicId(id);
		topic.setTopicTitle(title);
		Bundle bundle = new Bundle();
		// The topic travels as a Serializable under the extra key that the topic screen reads.
		bundle.putSerializable("key_interact_topic_info", topic);
		Intent intent = new Intent(app, SubInteractInfoActivity.class).putExtras(bundle);
		SubInteractInfoActivity info = Robolectric.buildActivity(SubInteractInfoActivity.class, intent).setup().get();
		waitFor(() -> info.mAdapter.getCount() > 0);
		return info;
	}

	String badge() {
		TextView dot = main.get().findViewById(R.id.update_dot_for_interactive);
		// A hidden dot reads as an empty string, so no badge and no count look the same to the
		// assertions.
		return dot.getVisibility() == View.VISIBLE ? dot.getText().toString() : "";
	}

}
