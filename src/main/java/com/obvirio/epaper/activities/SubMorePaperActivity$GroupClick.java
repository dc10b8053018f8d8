package com.obvirio.epaper.activities;

import android.view.View;
import android.widget.ExpandableListView;

import com.obvirio.epaper.activities.adapter.PaperCategoryListAdapter;

class SubMorePaperActivity$GroupClick implements ExpandableListView.OnGroupClickListener {
    final SubMorePaperActivity activity;

    SubMorePaperActivity$GroupClick(SubMorePaperActivity paramMorePaperCategoryActivity) {
        activity = paramMorePaperCategoryActivity;
    }

    /**
     * The first click on a group not yet loaded shows its loading indicator and starts the child
     * fetch. Returning false lets the list expand or collapse as usual.
     */
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        if (!this.activity.GroupLoaded
                .contains(Integer.valueOf(groupPosition))) {
            PaperCategoryListAdapter localPaperCategoryListAdapter = (PaperCategoryListAdapter) this.activity
                    .getExpandableListAdapter();
            if (localPaperCategoryListAdapter != null) {
                localPaperCategoryListAdapter.setGroupLoading(groupPosition, true);
            }
            this.activity.initChild(groupPosition);
        }
        return false;
    }
}
