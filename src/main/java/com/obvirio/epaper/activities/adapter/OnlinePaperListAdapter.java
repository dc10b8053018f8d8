/*
 * Shows a list of papers parsed from XML, each with its title and a cover bitmap supplied later
 * through addImage. A cover is found by a key derived from the item's first element, which must be
 * an image, and a row shows it only when the second element is text. Until a cover arrives, a
 * progress bar stands in its place. init swaps in the list, while images build up across calls.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvirio.epaper.R;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.util.ImageUtil;
import com.obvirio.epaper.xmlparser.data.XmlImage;
import com.obvirio.epaper.xmlparser.data.XmlItem;
import com.obvirio.epaper.xmlparser.data.XmlObject;
import com.obvirio.epaper.xmlparser.data.XmlText;

import java.util.Hashtable;
import java.util.List;

/**
 * The list adapter for the online paper list
 *
 */
public class OnlinePaperListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List mList = null;

    private Hashtable images = null;

    public OnlinePaperListAdapter(Context ctx) {
        mInflater = LayoutInflater.from(ctx);
    }

    /**
     * Use the content information to get the key
     */
    private String getKeyFromItem(XmlItem item) {
        // Stays null when the item is null, has fewer than two elements or does not start with an
        // XmlImage, or when deriving the key throws.
        String key = null;
        if (item != null) {
            List elements = item.getElements();
            if (elements == null || elements.isEmpty() || elements.size() < 2) {
                Log.w("The paper list xml template is not supported");
            } else {
                XmlObject object = (XmlObject) elements.get(0);
                if (!(object instanceof XmlImage)) {
                    Log.w("The paper list xml template is not supported");
                } else {
                    String src = ((XmlImage) object).getSrc();
                    try {
                        // Must match the key the caller passed to addImage, or the row never finds
                        // its cover.
                        key = ImageUtil.getKeyFromSrc(src);
                    } catch (Exception e) {
                        e.printStackTrace();
                        key = null;
                    }

                }
            }
        }

        return key;
    }

    /**
     * Keys must come from ImageUtil.getKeyFromSrc on the cover's source, the same derivation
     * getKeyFromItem uses, or getView never finds the bitmap.
     */
    public void addImage(String key, Bitmap bm) {
        if (images == null) {
            images = new Hashtable();
        }
        images.put(key, bm);
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList == null ? null : mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // Reuses a recycled row when given one, so the code below resets the image and progress
        // bar for every item.
        if (convertView == null) {
            view = mInflater.inflate(R.layout.paper_list_item, null);
        } else {
            view = convertView;
        }

        //Set the related content information
        if (mList != null) {
            XmlItem item = (XmlItem) mList.get(position);
            if (item != null) {
                ((TextView) view.findViewById(R.id.paper_list_item_text)).setText(item.getTitle());

                // Cleared first, so an item without its image and text shows neither.
                ((ImageView) view.findViewById(R.id.paper_list_item_img)).setBackgroundDrawable(null);
                view.findViewById(R.id.paper_list_item_progress_bar).setVisibility(View.GONE);
                List contents = item.getElements();
                // An item with fewer than two elements keeps the cleared state: title only, no
                // cover and no progress bar.
                if (contents == null || contents.isEmpty() || contents.size() < 2) {
                    Log.w("The paper list xml format unexcepted");
                } else {
                    XmlObject obj = (XmlObject) contents.get(1);
                    // With text as the second element, the row is either loaded, with the cover
                    // shown and the progress hidden, or loading, with no cover and the progress
                    // showing.
                    if ((obj instanceof XmlText)) {
                        ProgressBar progress_bar = (ProgressBar) view.findViewById(R.id.paper_list_item_progress_bar);
                        Bitmap bitmap = null;
                        if (images != null && !images.isEmpty()) {
                            String key = getKeyFromItem(item);
                            // A null key skips the lookup and the row stays in the loading state.
                            bitmap = key == null ? null : (Bitmap) images.get(key);
                        }
                        if (bitmap != null) {
                            ((ImageView) view.findViewById(R.id.paper_list_item_img)).setBackgroundDrawable(new BitmapDrawable(bitmap));
                            progress_bar.setVisibility(View.GONE);
                        } else {
                            ((ImageView) view.findViewById(R.id.paper_list_item_img)).setBackgroundDrawable(null);
                            progress_bar.setVisibility(View.VISIBLE);
                        }

                    } else {
                        Log.w("The paper list xml format unexcepted");
                    }
                }
            }

        }
        return view;
    }

    /**
     * Keeps the caller's list, so changes to it show once the list is redrawn.
     */
    public void init(List list) {
        mList = list;
    }

}
