package com.obvirio.epaper.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.xmlparser.data.XmlItem;

/**
 * Opens the detail screen for a clicked child. Media type 0 opens the paper screen, 1 opens the
 * magazine screen, and any other type is ignored.
 */
class SubMorePaperActivity$ChildClickListener
        implements ExpandableListView.OnChildClickListener {
    final SubMorePaperActivity activity;

    SubMorePaperActivity$ChildClickListener(SubMorePaperActivity paramMorePaperCategoryActivity) {
        activity = paramMorePaperCategoryActivity;
    }

    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition,
                                int childPosition, long id) {
        XmlItem localXmlItem = (XmlItem) parent.getExpandableListAdapter().getChild(groupPosition,
                childPosition);
        if (localXmlItem == null) {
            Log.w("Unexcepted click item when click the paper item");
            return false;
        }
        Intent intent = null;
        // Stays -1 when the launching intent has no extras. If extras exist but lack "from",
        // Bundle.getInt returns 0.
        int fromType = -1;
        Bundle localBundle1 = this.activity.getIntent().getExtras();
        if (localBundle1 != null) {
            fromType = localBundle1.getInt("from");
        }
        int type = localXmlItem.getMediaType();


        Bundle todoBundle = new Bundle();
        todoBundle.putString("url", localXmlItem.getHref());
        todoBundle.putString("disable", "1");
        todoBundle.putInt("from", fromType);
        todoBundle.putString("pid", localXmlItem.getId());


        switch (type) {
            case 0:
                intent = new Intent(this.activity, SubPaperInfoActivity.class);
                break;
            case 1:
                intent = new Intent(this.activity, SubMagazineInfoActivity.class);
                break;
            default:
                return false;
        }

        intent.putExtras(todoBundle);
        this.activity.startActivity(intent);
        // Always returns false, so the click is not reported as consumed.
        return false;
    }
}
