/*
 * Backs a two-level expandable list in which each group is a category XmlItem and each child is a
 * paper XmlItem, and each item's element list carries its text and image parts. Callers supply
 * groups through init, each group's children through initChild, and bitmaps through addImage,
 * keyed by ImageUtil.getKeyFromSrc of an image's src. Both view methods derive the same key from
 * the item's image element and look up the bitmap; while none is stored they clear the icon and
 * show that row's progress bar. Flags set with setGroupLoading decide whether an expanded group
 * shows its category spinner.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.R;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.util.ImageUtil;
import com.obvirio.epaper.xmlparser.data.XmlImage;
import com.obvirio.epaper.xmlparser.data.XmlItem;
import com.obvirio.epaper.xmlparser.data.XmlObject;
import com.obvirio.epaper.xmlparser.data.XmlText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class PaperCategoryListAdapter extends BaseExpandableListAdapter {
	private LayoutInflater mInflater;
	public List mList = null;

	/**
	 * Maps a group position, as an Integer key, to that group's child list; a group with no entry
	 * reports zero children, and getChild returns null for it.
	 */
	public HashMap mAllChildList = null;
	/**
	 * Created on the first addImage call, so both view methods test it for null before any lookup.
	 */
	private Hashtable images = null;
	private HashMap<Integer, Boolean> mGroupLoadingList = null;
	private Context mContext;

	public PaperCategoryListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		if (mAllChildList == null) {
			mAllChildList = new HashMap();
		} 
		if (mGroupLoadingList == null) {
			mGroupLoadingList = new HashMap<Integer, Boolean>();
		}
	}

	/**
	 * Stores a bitmap under a key, replacing any earlier one; Hashtable throws
	 * NullPointerException for a null key or bitmap.
	 */
	public void addImage(String key, Bitmap image) {
		if (images == null) {
			images = new Hashtable();
		}
		images.put(key, image);
	}

	public Object getChild(int groupPosition, int childPosition) {
		// The int position is autoboxed to the same Integer key that initChild stored, so lookups
		// match.
		List childList = (List) mAllChildList.get(groupPosition);
		if (childList == null) {
			return null;
		} else {
			return childList.get(childPosition);
		}
	}

	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		List childList = (List) mAllChildList.get(groupPosition);
		// The white title colour is set only when a row is inflated, because a recycled view keeps
		// it.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.category_list_child, null);
			TextView tvTitle = (TextView) convertView
					.findViewById(R.id.category_list_child_title);
			tvTitle.setTextColor(Color.WHITE);

		}

		if(childPosition == -1){
			convertView.setBackgroundResource(R.drawable.paper_list_child_item_bg_selected);
		}else{
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.color_of_layout_purple));
		}
		if (childList != null) {
			XmlItem childItem = (XmlItem) childList.get(childPosition);
			if (childItem != null) {
				TextView tvTitle = (TextView) convertView
						.findViewById(R.id.category_list_child_title);
				tvTitle.setText(childItem.getTitle());
				// Puts the paper's href in the row's tag, so code that holds the view can read it
				// back.
				convertView.setTag(childItem.getHref());

				List<XmlObject> elements = childItem.getElements();
				if (elements == null || elements.isEmpty()) {
					Log.w("The paper list xml format unexcepted");
				} else {
					// A child row needs at least two elements, with a text at index 1; element 0
					// is used for the icon only if it is an XmlImage, and otherwise the key stays
					// null and the row shows its progress bar.
					if (elements.size() >= 2) {
						if (!(elements.get(1) instanceof XmlText)) {
							Log.w("The paper list xml format unexcepted");
						} else {
							ProgressBar loadingBar = (ProgressBar) convertView
									.findViewById(R.id.category_list_child_img_progressbar);
							XmlObject image = elements.get(0);
							String key = null;
							if (image instanceof XmlImage) {
								try {
									key = ImageUtil.getKeyFromSrc(((XmlImage) image).getSrc());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							Bitmap icon = null;
							if (images != null && !images.isEmpty() && key != null) {
								icon = (Bitmap) images.get(key);
							}

							// Both branches set the image and the bar, because a recycled row may
							// still show another row's icon.
							if (icon != null) {
								((ImageView) convertView.findViewById(R.id.category_list_child_img))
										.setBackgroundDrawable(new BitmapDrawable(icon));
								loadingBar.setVisibility(View.GONE);
							} else {
								((ImageView) convertView.findViewById(R.id.category_list_child_img))
										.setBackgroundDrawable(null);
								loadingBar.setVisibility(View.VISIBLE);
							}

						}
					} else {
						Log.w("The paper list xml format unexcepted");
					}
				}

			}
		}

		return convertView;
	}

	public int getChildrenCount(int groupPosition) {
		if (mAllChildList.containsKey(groupPosition)) {
			// The cast to ArrayList holds because initChild only accepts an ArrayList.
			return ((ArrayList) mAllChildList.get(groupPosition)).size();
		} else {
			return 0;
		}

	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public Object getGroup(int groupPosition) {
		// init must be called before the list asks for groups, since mList starts null.
		return mList.get(groupPosition);
	}

	public int getGroupCount() {
		return mList.size();
	}

	public long getGroupId(int groupPosition) {
		return 0;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater
					.inflate(R.layout.category_list_group, null);
		}

		ProgressBar loadingBar = null;
		TextView title = null;
		if (mList != null) {
			XmlItem item = (XmlItem) mList.get(groupPosition);
			if (item != null) {
				List<XmlObject> elements = item.getElements();
				if (elements == null || elements.isEmpty()) {
					Log.w("The paper category list xml format unexcepted");
				} else {
					if (elements.size() > 0) {
						// A group needs a text at index 0 for its title; an optional image at
						// index 1 gives its icon.
						XmlObject object = elements.get(0);
						if (!(object instanceof XmlText)) {
							Log.w("The paper category list xml format unexcepted");
						} else {
							title = (TextView) convertView
									.findViewById(R.id.category_list_group_title);
							title.setText(((XmlText) object).getText());
							
							ConfigureManager cm = new ConfigureManager(mContext);
							// Takes one 28th of the screen height in pixels, then divides by
							// density to get a scaled size: a 1120 px screen gives 40 px, and at
							// density 2 the size is 20.
							int textFontSize = cm.getHeightPixels() / 28;
							title.setTextSize(textFontSize / cm.getDensity());
							
							loadingBar = (ProgressBar) convertView
									.findViewById(R.id.category_list_group_categoryIcon_progressbar);
							// The category spinner shows only for an expanded group whose flag is
							// set.
							if (isExpanded && isGroupLoading(groupPosition)) {
								loadingBar.setVisibility(View.VISIBLE);
							} else {
								loadingBar.setVisibility(View.INVISIBLE);
							}
							// With no icon element, the icon is cleared and the icon's progress
							// bar is hidden.
							if (elements.size() < 2) {
								Log.w("The paper category list xml has no category icon");
								((ImageView) convertView
										.findViewById(R.id.category_list_group_categoryIcon))
										.setBackgroundDrawable(null);
								convertView.findViewById(R.id.category_list_group_img_progressbar)
										.setVisibility(View.GONE);
							} else {
								// loadingBar now points to the icon's progress bar; the category
								// spinner keeps the visibility set above.
								loadingBar = (ProgressBar) convertView
										.findViewById(R.id.category_list_group_img_progressbar);
								XmlObject image = elements.get(1);
								String key = null;
								if (image instanceof XmlImage) {
									try {
										key = ImageUtil
												.getKeyFromSrc(((XmlImage) image)
														.getSrc());
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								Bitmap icon = null;
								if (images != null && !images.isEmpty()
										&& key != null) {
									icon = (Bitmap) images.get(key);
								}

								if (icon != null) {
									((ImageView) convertView
											.findViewById(R.id.category_list_group_categoryIcon))
											.setBackgroundDrawable(new BitmapDrawable(
													icon));
									loadingBar.setVisibility(View.GONE);
								} else {
									((ImageView) convertView
											.findViewById(R.id.category_list_group_categoryIcon))
											.setBackgroundDrawable(null);
									loadingBar.setVisibility(View.VISIBLE);
								}
							}
						}
					} else {
						Log.w("The paper category list xml format unexcepted");
					}
				}
			}
		}

		return convertView;
	}

	public void setGroupLoading(int groupPos, boolean isLoading) {
		mGroupLoadingList.put(groupPos, isLoading);
	}

	/**
	 * Returns the flag stored by setGroupLoading; getGroupView calls this only for expanded
	 * groups, so a flag must be set for a group before it is expanded.
	 */
	public boolean isGroupLoading(int groupPos) {
		return mGroupLoadingList.get(groupPos);
	}

	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
	}

	/**
	 * All ids are 0, so ids cannot be stable.
	 */
	public boolean hasStableIds() {
		return false;
	}

	public void init(List list) {
		this.mList = list;
	}

	/**
	 * Replaces any list already stored for that group position.
	 */
	public void initChild(ArrayList list, int groupPosition) {
		this.mAllChildList.put(groupPosition, list);
	}

}
