/*
 * Polls for the download after a successful order: each run broadcasts the query command and
 * schedules a fresh copy 3000 ms later, until the activity's queryCount reaches 3. Example:
 * scheduled at 2 s, it sends at 2, 5 and 8 s and stops at 11 s.
 */
package com.obvirio.epaper.activities;

import com.obvirio.epaper.log.Log;

import java.util.TimerTask;

class QueryDownloadTimerTask extends TimerTask {
    final SubMagazineInfoActivity activity;
    
    QueryDownloadTimerTask(SubMagazineInfoActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void run() {
        if(activity.queryCount >= 3) {
            activity.timer.purge();
            Log.e("---------------timer purge---------------");
            return;
        }
        
        Log.e("-------------- send query cmd --------------");
        
        activity.sendQueryDownloadCmd();
        
        activity.queryCount += 1;
        // A new instance is needed each time, since a TimerTask cannot be scheduled twice.
        activity.timer.schedule(new QueryDownloadTimerTask(activity), 3000);
    }

}
