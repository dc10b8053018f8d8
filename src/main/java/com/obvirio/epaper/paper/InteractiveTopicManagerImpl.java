/*
 * Stores the read topic ids as one string set in a private SharedPreferences file; hasReadTopic
 * looks an id up in that set, and readTopic adds one to it.
 */
package com.obvirio.epaper.paper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the ids of the read topics in SharedPreferences, so a topic counts as unread until its
 * comments were opened once.
 */
public class InteractiveTopicManagerImpl implements IInteractiveTopicManager {

	private static final String PREFS_NAME = "interactive_topic";
	private static final String KEY_READ_TOPICS = "read_topics";

	private SharedPreferences mPreferences;

	public InteractiveTopicManagerImpl(Context context) {
		mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	@Override
	public boolean hasReadTopic(String topicId) {
		// A missing set reads as empty, so every topic starts unread.
		return mPreferences.getStringSet(KEY_READ_TOPICS, new HashSet<String>()).contains(topicId);
	}

	public void readTopic(String topicId) {
		// The returned set must not be changed in place, so a copy is stored.
		Set<String> read = new HashSet<String>(mPreferences.getStringSet(KEY_READ_TOPICS, new HashSet<String>()));
		// Adding an id twice changes nothing, since it is a set.
		read.add(topicId);
		// commit writes synchronously, so the id is stored before the method returns.
		mPreferences.edit().putStringSet(KEY_READ_TOPICS, read).commit();
	}
}
