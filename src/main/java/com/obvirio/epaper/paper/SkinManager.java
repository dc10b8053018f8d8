/*
 * Maps the current skin number to Android resource ids for themed UI parts: title header, dot,
 * toolbar media buttons, media text colour, navigation bar and news rows. setSkinId stores one int
 * that every getter switches on; 0 to 4 select blue, red, green, orange and brown, and any other
 * number yields the blue resources. Each getter is a plain lookup, so a skin change shows up the
 * next time a caller asks for a resource.
 */
package com.obvirio.epaper.paper;

import com.obvirio.epaper.R;

public final class SkinManager {
	
	/**
	 * Instance fields, but final with constant initializers, so they are compile-time constants
	 * usable as case labels.
	 */
	public final int SKIN_BLUE = 0;
	
	public final int SKIN_RED = 1;
	
	public final int SKIN_GREEN = 2;
	
	public final int SKIN_ORANGE = 3;
	
	public final int SKIN_BROWN = 4;
	
	/**
	 * Starts at 0, the blue skin, until setSkinId is called.
	 */
	private int skinId = 0;
	
	/**
	 * 获取当前皮肤下的标题头条图例的资源id
	 * @return
	 */
	public final int getHeadTitleBgResId(){
		// The switch overwrites this; its default branch also picks blue for unknown ids such as
		// 7.
		int resId = R.drawable.skin_head_title_bg_blue;
		switch(skinId){
		case SKIN_BLUE:
			resId = R.drawable.skin_head_title_bg_blue;
			break;
		case SKIN_RED:
			resId = R.drawable.skin_head_title_bg_red;
			break;
		case SKIN_GREEN:
			resId = R.drawable.skin_head_title_bg_green;
			break;
		case SKIN_ORANGE:
			resId = R.drawable.skin_head_title_bg_orange;
			break;
		case SKIN_BROWN:
			resId = R.drawable.skin_head_title_bg_brown;
			break;
		default:
			resId = R.drawable.skin_head_title_bg_blue;
		}
		return resId;
	}
	
	/**
	 * 获取当前皮肤里小点的资源芯
	 * @return
	 */
	public final int getLittlePointResId(){
		int resId = R.drawable.skin_point_blue;
		switch(skinId){
		case SKIN_BLUE:
			resId = R.drawable.skin_point_blue;
			break;
		case SKIN_RED:
			resId = R.drawable.skin_point_red;
			break;
		case SKIN_GREEN:
			resId = R.drawable.skin_point_green;
			break;
		case SKIN_ORANGE:
			resId = R.drawable.skin_point_orange;
			break;
		case SKIN_BROWN:
			resId = R.drawable.skin_point_brown;
			break;
		default:
			resId = R.drawable.skin_point_blue;
		}
		return resId;
	}
	
	/**
	 * mediaType 2, 3 and 4 pick the matching button and any other value, 0 or 1 included, picks
	 * the _5 one; skin 1 with mediaType 3 gives skin_toolbar_btn_red_3.
	 */
	public final int getMediaTypeSelector(int mediaType){
		// Every branch assigns it, so 0 is never returned.
		int resId = 0;
		switch(skinId){
		case SKIN_BLUE:
			resId = 
				mediaType == 2 ? R.drawable.skin_toolbar_btn_blue_2 :
				mediaType == 3 ? R.drawable.skin_toolbar_btn_blue_3 :
				mediaType == 4 ? R.drawable.skin_toolbar_btn_blue_4 :
				R.drawable.skin_toolbar_btn_blue_5;
			break;
		case SKIN_RED:
			resId = 
				mediaType == 2 ? R.drawable.skin_toolbar_btn_red_2 :
				mediaType == 3 ? R.drawable.skin_toolbar_btn_red_3 :
				mediaType == 4 ? R.drawable.skin_toolbar_btn_red_4 :
				R.drawable.skin_toolbar_btn_red_5;
			break;
		case SKIN_GREEN:
			resId = 
				mediaType == 2 ? R.drawable.skin_toolbar_btn_green_2 :
				mediaType == 3 ? R.drawable.skin_toolbar_btn_green_3 :
				mediaType == 4 ? R.drawable.skin_toolbar_btn_green_4 :
				R.drawable.skin_toolbar_btn_green_5;
			break;
		case SKIN_ORANGE:
			resId = 
				mediaType == 2 ? R.drawable.skin_toolbar_btn_orange_2 :
				mediaType == 3 ? R.drawable.skin_toolbar_btn_orange_3 :
				mediaType == 4 ? R.drawable.skin_toolbar_btn_orange_4 :
				R.drawable.skin_toolbar_btn_orange_5;
			break;
		case SKIN_BROWN:
			resId = 
				mediaType == 2 ? R.drawable.skin_toolbar_btn_brown_2 :
				mediaType == 3 ? R.drawable.skin_toolbar_btn_brown_3 :
				mediaType == 4 ? R.drawable.skin_toolbar_btn_brown_4 :
				R.drawable.skin_toolbar_btn_brown_5;
			break;
		default:
			resId = 
				mediaType == 2 ? R.drawable.skin_toolbar_btn_blue_2 :
				mediaType == 3 ? R.drawable.skin_toolbar_btn_blue_3 :
				mediaType == 4 ? R.drawable.skin_toolbar_btn_blue_4 :
				R.drawable.skin_toolbar_btn_blue_5;
		}
		return resId;
	}
	
	public final int getMediaTypeTextColor(){
		// No default branch: an unknown skin id keeps this blue initial value.
		int resId = R.color.skin_media_text_blue;
		switch(skinId){
		case SKIN_BLUE:
			resId = R.color.skin_media_text_blue;
			break;
		case SKIN_RED:
			resId = R.color.skin_media_text_red;
			break;
		case SKIN_GREEN:
			resId = R.color.skin_media_text_green;
			break;
		case SKIN_ORANGE:
			resId = R.color.skin_media_text_orange;
			break;
		case SKIN_BROWN:
			resId = R.color.skin_media_text_brown;
			break;
		}
		return resId;
	}
	
	public final int getNavigationBarBgResId(){
		int resId = R.drawable.skin_navbar_bg_blue;
		switch(skinId){
		case SKIN_BLUE:
			resId = R.drawable.skin_navbar_bg_blue;
			break;
		case SKIN_RED:
			resId = R.drawable.skin_navbar_bg_red;
			break;
		case SKIN_GREEN:
			resId = R.drawable.skin_navbar_bg_green;
			break;
		case SKIN_ORANGE:
			resId = R.drawable.skin_navbar_bg_orange;
			break;
		case SKIN_BROWN:
			resId = R.drawable.skin_navbar_bg_brown;
			break;
		}
		return resId;
	}
	
	/**
	 * 获取新闻媒体第一条选择器的资源id
	 * @return
	 */
	public final int getNewsFirstItemSelector(){
		int resId = R.drawable.skin_news_first_item_blue;
		switch(skinId){
		case SKIN_BLUE:
			resId = R.drawable.skin_news_first_item_blue;
			break;
		case SKIN_RED:
			resId = R.drawable.skin_news_first_item_red;
			break;
		case SKIN_GREEN:
			resId = R.drawable.skin_news_first_item_green;
			break;
		case SKIN_ORANGE:
			resId = R.drawable.skin_news_first_item_orange;
			break;
		case SKIN_BROWN:
			resId = R.drawable.skin_news_first_item_brown;
			break;
		}
		return resId;	
	}
	
	/**
	 * 获取新闻媒体条目的选择器资源ID
	 * @param index 条目索引
	 * @return
	 */
	public final int getNewsItemSelector(int index){
		// Parity picks the row drawable: index 4 is even, 5 odd; a negative odd index gives -1
		// from %, not 0, so it also takes the odd one. Unknown skin ids keep this blue value.
		int resId = index % 2 == 0 ? R.drawable.skin_news_item_even_blue : R.drawable.skin_news_item_odd_blue;
		switch(skinId){
		case SKIN_BLUE:
			resId = index % 2 == 0 ? R.drawable.skin_news_item_even_blue : R.drawable.skin_news_item_odd_blue;
			break;
		case SKIN_RED:
			resId = index % 2 == 0 ? R.drawable.skin_news_item_even_red : R.drawable.skin_news_item_odd_red;
			break;
		case SKIN_GREEN:
			resId = index % 2 == 0 ? R.drawable.skin_news_item_even_green : R.drawable.skin_news_item_odd_green;
			break;
		case SKIN_ORANGE:
			resId = index % 2 == 0 ? R.drawable.skin_news_item_even_orange : R.drawable.skin_news_item_odd_orange;
			break;
		case SKIN_BROWN:
			resId = index % 2 == 0 ? R.drawable.skin_news_item_even_brown : R.drawable.skin_news_item_odd_brown;
			break;
		}
		return resId;
		
	}
	
	public final int getSkinId(){
		
		return skinId;
	}
	
	/**
	 * No range check: any int is stored, and out-of-range values make every getter return blue
	 * resources.
	 */
	public final void setSkinId(int skinId){
		this.skinId = skinId;
	}
	
}
