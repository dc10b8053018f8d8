/*
 * Starts a trial read of a magazine. It shows the activity's dialog 2 unless the activity is
 * finishing, then runs LoadTryReadPaperTask on the button's href. The XmlButton is fixed at
 * construction, so each button needs its own listener.
 */
package com.obvirio.epaper.activities;

import android.view.View;

import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.xmlparser.data.XmlButton;

class TryReadBtnOnClickListener implements View.OnClickListener {

    final SubMagazineInfoActivity activity;
    
    XmlButton xBtn;
    
    public TryReadBtnOnClickListener(SubMagazineInfoActivity activity, XmlButton xBtn) {
        this.activity = activity;
        this.xBtn = xBtn; 
    }
    
    @Override
    public void onClick(View v) {
        Log.d("---------try reader---------");
        // 试读中提示框
        if(!activity.isFinishing())
            activity.showDialog(2);
        
        String href = xBtn.getHref();
        LoadTryReadPaperTask loadPaperInfo = new LoadTryReadPaperTask(activity);
        loadPaperInfo.execute(new String[]{href});
    }
}
