/*
 * Rebuilds DownloadXebPaperTask objects from a Parcel through its Parcel constructor, and
 * allocates typed arrays of them, for Android's Parcelable mechanism.
 */
package com.obvirio.epaper.download.task;

import android.os.Parcel;
import android.os.Parcelable;

class DownloadXebPaperTaskCreator implements Parcelable.Creator {
    DownloadXebPaperTaskCreator() {
    }

    @Override
    public DownloadXebPaperTask createFromParcel(Parcel parcel) {
        return new DownloadXebPaperTask(parcel);
    }

    @Override
    public DownloadXebPaperTask[] newArray(int size) {
        return new DownloadXebPaperTask[size];
    }
}
