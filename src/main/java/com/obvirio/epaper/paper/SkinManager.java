package com.obvirio.epaper.paper;

/**
 * Maps the current skin id to drawable and color resource ids. Each getter picks one of five
 * variants, and any id outside 0..4 gets the blue variant.
 */
public final class SkinManager {
	
	/**
	 * These final fields are compile-time constants, so they can serve as case labels even though
	 * they are not static.
	 */
	public final int SKIN_BLUE = 0;
	
	public final int SKIN_RED = 1;
	
	public final int SKIN_GREEN = 2;
	
	public final int SKIN_ORANGE = 3;
	
	public final int SKIN_BROWN = 4;
	
	private int skinId = 0;
	
	/**
	 * 获取当前皮肤下的标题头条图例的资源id
	 * @return
	 */
	public final int getHeadTitleBgResId(){
		int resId = 2130837530;
		switch(skinId){
		case SKIN_BLUE:
			resId = 2130837530;
			break;
		case SKIN_RED:
			resId = 2130837534;
			break;
		case SKIN_GREEN:
			resId = 2130837532;
			break;
		case SKIN_ORANGE:
			resId = 2130837533;
			break;
		case SKIN_BROWN:
			resId = 2130837531;
			break;
		default:
			resId = 2130837530;
		}
		return resId;
	}
	
	/**
	 * 获取当前皮肤里小点的资源芯
	 * @return
	 */
	public final int getLittlePointResId(){
		int resId = 2130837589;
		switch(skinId){
		case SKIN_BLUE:
			resId = 2130837589;
			break;
		case SKIN_RED:
			resId = 2130837593;
			break;
		case SKIN_GREEN:
			resId = 2130837591;
			break;
		case SKIN_ORANGE:
			resId = 2130837592;
			break;
		case SKIN_BROWN:
			resId = 2130837590;
			break;
		default:
			resId = 2130837589;
		}
		return resId;
	}
	
	/**
	 * mediaType 2, 3 and 4 each have their own selector. Any other value, 0 and 1 included, gets
	 * the skin's fourth one.
	 */
	public final int getMediaTypeSelector(int mediaType){
		int resId = 0;
		switch(skinId){
		case SKIN_BLUE:
			resId = 
				mediaType == 2 ? 2130837621 :
				mediaType == 3 ? 2130837622 :
				mediaType == 4 ? 2130837623 :
				2130837624;
			break;
		case SKIN_RED:
			resId = 
				mediaType == 2 ? 2130837637 :
				mediaType == 3 ? 2130837638 :
				mediaType == 4 ? 2130837639 :
				2130837640;
			break;
		case SKIN_GREEN:
			resId = 
				mediaType == 2 ? 2130837629 :
				mediaType == 3 ? 2130837630 :
				mediaType == 4 ? 2130837631 :
				2130837632;
			break;
		case SKIN_ORANGE:
			resId = 
				mediaType == 2 ? 2130837633 :
				mediaType == 3 ? 2130837634 :
				mediaType == 4 ? 2130837635 :
				2130837636;
			break;
		case SKIN_BROWN:
			resId = 
				mediaType == 2 ? 2130837625 :
				mediaType == 3 ? 2130837626 :
				mediaType == 4 ? 2130837627 :
				2130837628;
			break;
		default:
			resId = 
				mediaType == 2 ? 2130837621 :
				mediaType == 3 ? 2130837622 :
				mediaType == 4 ? 2130837623 :
				2130837624;
		}
		return resId;
	}
	
	/**
	 * Like getNavigationBarBgResId and getNewsFirstItemSelector, this has no default branch. The
	 * initial value is the blue resource, so unknown skins still get blue.
	 */
	public final int getMediaTypeTextColor(){
		int resId = 2131230733;
		switch(skinId){
		case SKIN_BLUE:
			resId = 2131230733;
			break;
		case SKIN_RED:
			resId = 2131230737;
			break;
		case SKIN_GREEN:
			resId = 2131230741;
			break;
		case SKIN_ORANGE:
			resId = 2131230745;
			break;
		case SKIN_BROWN:
			resId = 2131230749;
			break;
		}
		return resId;
	}
	
	public final int getNavigationBarBgResId(){
		int resId = 2130837525;
		switch(skinId){
		case SKIN_BLUE:
			resId = 2130837525;
			break;
		case SKIN_RED:
			resId = 2130837529;
			break;
		case SKIN_GREEN:
			resId = 2130837527;
			break;
		case SKIN_ORANGE:
			resId = 2130837528;
			break;
		case SKIN_BROWN:
			resId = 2130837526;
			break;
		}
		return resId;
	}
	
	/**
	 * 获取新闻媒体第一条选择器的资源id
	 * @return
	 */
	public final int getNewsFirstItemSelector(){
		int resId = 2130837692;
		switch(skinId){
		case SKIN_BLUE:
			resId = 2130837692;
			break;
		case SKIN_RED:
			resId = 2130837696;
			break;
		case SKIN_GREEN:
			resId = 2130837694;
			break;
		case SKIN_ORANGE:
			resId = 2130837695;
			break;
		case SKIN_BROWN:
			resId = 2130837693;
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
		// Alternates resources by row parity: index 4 takes the first and index 5 the second. A
		// negative odd index such as -3 gives -1, so it takes the second.
		int resId = index % 2 == 0 ? 2130837697 : 2130837702;
		switch(skinId){
		case SKIN_BLUE:
			resId = index % 2 == 0 ? 2130837697 : 2130837702;
			break;
		case SKIN_RED:
			resId = index % 2 == 0 ? 2130837701 : 2130837706;
			break;
		case SKIN_GREEN:
			resId = index % 2 == 0 ? 2130837699 : 2130837704;
			break;
		case SKIN_ORANGE:
			resId = index % 2 == 0 ? 2130837700 : 2130837705;
			break;
		case SKIN_BROWN:
			resId = index % 2 == 0 ? 2130837698 : 2130837703;
			break;
		}
		return resId;
		
	}
	
	public final int getSkinId(){
		
		return skinId;
	}
	
	/**
	 * No range check is done; an unknown id makes every getter return the blue resources.
	 */
	public final void setSkinId(int skinId){
		this.skinId = skinId;
	}
	
}
