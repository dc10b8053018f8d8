/*
 * Holds the smiley drawable ids and the smiley texts loaded from resources. init must run before
 * the shared instance exists.
 */
package com.obvirio.epaper.util;

import android.content.Context;

import com.obvirio.epaper.R;

/**
 * Smiley icons; DEFAULT_SMILEY_RES_IDS is index-matched to R.array.emoji_chinese and R.array.emoji_texts.
 */
public class SmileyParser {

	/**
	 * Eight entries; the resource arrays must stay in the same order and be at least as long, or
	 * the pairing shifts.
	 */
	public static final int[] DEFAULT_SMILEY_RES_IDS = {
		R.drawable.emoji_0,
		R.drawable.emoji_1,
		R.drawable.emoji_2,
		R.drawable.emoji_3,
		R.drawable.emoji_4,
		R.drawable.emoji_5,
		R.drawable.emoji_6,
		R.drawable.emoji_7,
	};

	private static SmileyParser sInstance;

	private final Context mContext;
	private final String[] mSmileyTexts;

	private SmileyParser(Context context) {
		mContext = context;
		// The texts are loaded once at construction, so resource changes show only after init is
		// called again.
		mSmileyTexts = context.getResources().getStringArray(R.array.emoji_texts);
	}

	public static void init(Context context) {
		// Each call replaces the instance and keeps whatever context is passed, so an application
		// context avoids holding an activity.
		sInstance = new SmileyParser(context);
	}
}
