/*
 * Handles taps on an issue in the content grid and decides how that issue is obtained. The tapped
 * PublicationInfo is read from the grid adapter. If PaperShelfManager already holds a local copy,
 * dialog 4 is shown; if it holds a pay record, dialog 5 is shown; otherwise the subscribe URL is
 * built and RequestOrder is started. The item and its fee class are kept on the activity, because
 * PayHandler and payFeedback read them after the purchase completes.
 */
package com.obvirio.epaper.activities;

import android.text.TextUtils;
import android.view.View;

import com.obvirio.epaper.activities.adapter.MagGridAdapter;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.cache.PublicationInfo;
import com.obvirio.epaper.core.OnMagBtnClickListener;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.xmlparser.data.XmlCanal;
import com.obvirio.epaper.xmlparser.data.XmlClass;
import com.obvirio.register.personaldata.PersonalData;
import com.obvirio.register.personaldata.PersonalDataUtils;

class MagContentBtnOnClickListener implements OnMagBtnClickListener {

    final SubMagazineInfoActivity activity;
    
    MagContentBtnOnClickListener(SubMagazineInfoActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void OnClick(View v, int position) {
        Log.d("mMagContentGrid.getAdapter()=" + activity.mMagContentGrid.getAdapter());
        // position indexes the adapter's list, which renderContentList fills with PublicationInfo
        // objects only.
        PublicationInfo item = (PublicationInfo)((MagGridAdapter)activity.mMagContentGrid.getAdapter()).getItem(position);
        Log.d("adapter = " + item);
        Log.d("mag name = " + item.getTitle());

        // 确定是否已经订阅了
        // 在中杂志架中查询
        // 开始订阅
        activity.paiditem = item;
        // Only id, href and fee class are set; the two shelf lookups below are given just these.
        LocalPaperInfo lpapi = new LocalPaperInfo();
        lpapi.setMsgId(item.getId());
        lpapi.setUrl(item.getHref());
        lpapi.setXmlClass(item.getXmlClass());

        if(activity.mPaperShelfManager.queryLocalPaper(lpapi)) {
            activity.showDialog(4);
        } else {
            if(activity.mPaperShelfManager.queryPayInfo(lpapi)) {
                activity.showDialog(5);
            } else {
                XmlClass xmlClass = item.getXmlClass();
                Log.d("------------------ xmlClass = " + xmlClass);
                activity.cuttentPayXmlClass = xmlClass;
                StringBuilder magUrlBuilder = new StringBuilder();
                magUrlBuilder.append("http://api.example/orderif");
                magUrlBuilder.append("/orderif/sub.do");
                // The builder never holds a "?" at this point, so "?" is always appended.
                if(magUrlBuilder.indexOf("?") == -1) {
                    magUrlBuilder.append("?");
                } else {
                    magUrlBuilder.append("&");
                }
                
                PersonalData pd = PersonalDataUtils.getPersonalData(activity);
                String mode = pd.isOnline;
                String mobileNumber = pd.mobile;
                
                // Without an online mobile number, the next parameter starts with "&" right after
                // "?", e.g. sub.do?&vpid=7&cid=42.
                if(!TextUtils.isEmpty(mobileNumber) && mode.equals("1")) {
                    magUrlBuilder.append("mbe=").append(mobileNumber);
                }
                // magInfoItem is set by renderView, so this needs the info page to have been
                // rendered first.
                magUrlBuilder.append("&vpid=").append(activity.magInfoItem.getId());
                magUrlBuilder.append("&cid=").append(lpapi.getMsgId());
                
                if(xmlClass != null) {
                    // Only the first element of the fee class is used, and it must be an XmlCanal.
                    XmlCanal xmlCanal = (XmlCanal)(xmlClass.getElements().get(0));
                    magUrlBuilder.append("&canalid=").append(xmlCanal.getId());
                    magUrlBuilder.append("&sid=").append(xmlCanal.getServiceId());
                }
                
                // 先进行bid的申请，然后才能订购
                RequestOrder bidRequest = new RequestOrder(activity, xmlClass);
                // RequestOrder also gets the fee class. With a class, it starts a purchase;
                // without one, a response code 0 counts as a finished subscription.
                bidRequest.execute(new String[] { magUrlBuilder.toString() });

                
            }
        }
    
    }

}
