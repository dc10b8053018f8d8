/*
 * Shows one magazine's info page with its issues and runs the subscribe-and-pay flow for them.
 * onCreate builds the views; initData then starts the timer and the purchase SDK, reads the
 * magazine URL from the intent and calls loadMagInfo. loadMagInfo's LoadMagInfoTask feeds
 * renderView, which fills the header, queues the icon and starts one content-list load per fee
 * type. Each load ends in renderContentList, which merges all lists into one grid. A grid tap runs
 * through MagContentBtnOnClickListener, RequestOrder and initPayData, then PayHandler,
 * payFeedback, PayFeedbackTask and QueryDownloadTimerTask, all sharing the package-private fields
 * here.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.R;
import com.obvirio.epaper.activities.adapter.MagGridAdapter;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.cache.PublicationInfo;
import com.obvirio.epaper.core.AsyncTaskResult;
import com.obvirio.epaper.core.CacheImgAsyntaskQueue;
import com.obvirio.epaper.core.IAsyncTaskHandler;
import com.obvirio.epaper.core.OnMagBtnClickListener;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.paper.PaperShelfManager;
import com.obvirio.epaper.pay.IAPListener;
import com.obvirio.epaper.util.Common;
import com.obvirio.epaper.util.PaperSharePreference;
import com.obvirio.epaper.util.ToastUtil;
import com.obvirio.epaper.xmlparser.data.XmlBlock;
import com.obvirio.epaper.xmlparser.data.XmlButton;
import com.obvirio.epaper.xmlparser.data.XmlCanal;
import com.obvirio.epaper.xmlparser.data.XmlClass;
import com.obvirio.epaper.xmlparser.data.XmlContentList;
import com.obvirio.epaper.xmlparser.data.XmlEntity;
import com.obvirio.epaper.xmlparser.data.XmlImage;
import com.obvirio.epaper.xmlparser.data.XmlItem;
import com.obvirio.epaper.xmlparser.data.XmlObject;
import com.obvirio.epaper.xmlparser.data.XmlOrder;
import com.obvirio.epaper.xmlparser.data.XmlPage;
import com.obvirio.epaper.xmlparser.data.XmlRecommend;
import com.obvirio.epaper.xmlparser.data.XmlResponse;
import com.obvirio.epaper.xmlparser.data.XmlText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;

import mm.purchasesdk.Purchase;

public class SubMagazineInfoActivity extends Activity implements IAsyncTaskHandler {

    
    /**
     * Shown by LoadMagInfoTask and RequestOrder when they are created, and dismissed by them, by
     * handleResult and by PayHandler.
     */
    ProgressDialog mProgressDialog;
    private ImageView imgIcon;
    private TextView magName;
    private MagGridAdapter magContentGridAdapter;
    GridView mMagContentGrid;
    private TextView magIntro;
    private Button btnTryRead;
    private MagGridAdapter magRecommendGridAdapter;
    private PaperSharePreference prefs;
    
    public static final String CACHE_NAME_CONTENT_LIST = "mag_content_list_";
    /**
     * Maps a fee type, as a string, to its XmlClass; "-1" maps to null for the free list, which
     * renderContentList prices at 0.
     */
    private Map mapFeeClass;
    // the issues of each fee type's content list, shown together in one adapter
    private Map feeContentLists = new TreeMap();
    /**
     * The one list instance the grid adapter holds; renderContentList clears and refills it
     * instead of replacing it, so the adapter always sees the current items.
     */
    private List contentItems = new ArrayList();
    public static final String CACHE_NAME_MAG_INFO = "mag_info_";
    private ConfigureManager mConfigureManager;
    /**
     * Set by renderView from the info block; MagContentBtnOnClickListener sends its id as vpid, so
     * ordering needs the info page rendered first.
     */
    XmlItem magInfoItem;
    /**
     * Carries the QueryDownloadTimerTask chain; created in initData and cancelled in onDestroy.
     */
    Timer timer;
    private final int RETRY_TIMES = 3;
    /**
     * Counts feedback retries in PayFeedbackTask; PayHandler resets it to 0 for each successful
     * purchase result.
     */
    int retryTime = 0;

    // 用于区分是图片本地缓存的类型
    public static final int IMAGE_TYPE_ICON = 0;
    public static final int IMAGE_TYPE_CONTENT = 1;

    /**
     * The magazine being shown; only its href comes from the intent, and renderView fills in its
     * title.
     */
    private PublicationInfo item;
    PaperShelfManager mPaperShelfManager;

    /**
     * The issue the user last tapped, read by PayHandler to record it as paid.
     */
    PublicationInfo paiditem;
    /**
     * Query broadcasts sent by the current QueryDownloadTimerTask chain, which stops at 3. It is
     * reset on the main thread and incremented on the timer's thread.
     */
    int queryCount;
    
    private boolean selfCall = true;
    
    
    private IAPListener listener;
    private Purchase purchase;
    /**
     * Replaced in initPayData by the bid from RequestOrder's response; payFeedback sends it as bid
     * and includes it in the signature.
     */
    private String exOrderNo = "ex1101";
    String transid = ""; // （MM基地返回的）交易代码
    String waresid = ""; // （MM基地返回的）产品计费代码
    private View currentTradeBtn;
    /**
     * The fee class of the issue being bought; payFeedback reads its first canal for canalid.
     */
    XmlClass cuttentPayXmlClass;

    /**
     * 计费结果反馈到服务器
     * @param br - 交易结果码
     */
    final void payFeedback(String br) {
        String url = new StringBuilder("http://api.example/adapterif").append("/adapter/client_trans.do").toString();
        StringBuilder magUrlBuilder = new StringBuilder();
        magUrlBuilder.append(url);
        // The fixed URL has no "?", so "?" is always appended here.
        if(magUrlBuilder.indexOf("?") == -1) {
            magUrlBuilder.append("?");
        } else {
            magUrlBuilder.append("&");
        }

        // Without a fee class the query begins directly with "&transinfo=", e.g.
        // client_trans.do?&transinfo={...}.
        if(cuttentPayXmlClass != null) {
            XmlCanal xmlCanal = (XmlCanal)cuttentPayXmlClass.getElements().get(0);
            magUrlBuilder.append("canalid=");
            magUrlBuilder.append(xmlCanal.getId());
        }
        
        // The signature input joins exOrderNo, br, transid, waresid and then the app key in that
        // order, with no separator. If md5 throws, sign stays an empty string.
        String sbn = new StringBuilder(String.valueOf(exOrderNo)).append(br).append(transid).append(waresid).append("YOUR_APP_KEY").toString();
        String sign = "";
        try {
            sign = Common.md5(sbn);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        Log.d("sign = " + sign);
        // Builds a JSON object with bid, br, transid, waresid and sign from the same values that
        // were signed.
        String transInfo = new StringBuilder("{\"bid\":\"")
        .append(exOrderNo)
        .append("\",\"br\":\"").append(br)
        .append("\",\"transid\":\"").append(transid)
        .append("\",\"waresid\":\"").append(waresid)
        .append("\",\"sign\":\"").append(sign).append("\"}").toString();
        magUrlBuilder.append("&transinfo=").append(transInfo);

        // The response and any retries are handled by PayFeedbackTask.
        PayFeedbackTask payFeedbackTask = new PayFeedbackTask(this);
        payFeedbackTask.execute(new String[] { magUrlBuilder.toString() });
        
    }


    /**
     * MagContentBtnOnClickListener passes 4 and 5 to showDialog as plain numbers, so these values
     * must stay in step with it.
     */
    private final int DIALOG_SUBSCRIBLE_FAILURE = 1;
    private final int DIALOG_TRY_READ_PAPER_ING = 2;
    private final int DIALOG_SUBSCRIBLE_SUCCESSS = 3;
    private final int DIALOG_SUBSCRIBLE_EXIST = 4;
    private final int DIALOG_WAITING_IN_QUEUE = 5;
    /**
     * Builds each alert once per id, and Android's managed-dialog mechanism reuses it on later
     * showDialog calls. Each alert has the status title, one message and a confirm button that
     * only dismisses it. Unknown ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SUBSCRIBLE_FAILURE: // 验证不通过
                dialog = new AlertDialog.Builder(SubMagazineInfoActivity.this).setTitle(R.string.status_title)
                        .setMessage(R.string.mag_valitate_failure_info)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        }).create();
                break;
            case DIALOG_TRY_READ_PAPER_ING:
                dialog = new AlertDialog.Builder(SubMagazineInfoActivity.this).setTitle(R.string.status_title)
                .setMessage(R.string.mag_try_reading_info)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
                break;
            case DIALOG_SUBSCRIBLE_SUCCESSS:
                dialog = new AlertDialog.Builder(SubMagazineInfoActivity.this).setTitle(R.string.status_title)
                .setMessage(R.string.mag_valitate_ok)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
                break;
            case DIALOG_SUBSCRIBLE_EXIST:
                dialog = new AlertDialog.Builder(SubMagazineInfoActivity.this).setTitle(R.string.status_title)
                .setMessage(R.string.mag_local_info)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
                break;
            case DIALOG_WAITING_IN_QUEUE:
                dialog = new AlertDialog.Builder(SubMagazineInfoActivity.this).setTitle(R.string.status_title)
                .setMessage(R.string.mag_wait_for_downing)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Turns a result code into user feedback. -111, 110 and 111 show the failure, success and
     * already-present dialogs, skipping them if the activity is finishing, and return without a
     * toast. 100 and 101 toast and close the screen, while 102, 1000, -101 and any other code only
     * toast. Example: PayFeedbackTask passes 110 after response code 0.
     */
    final void handleSubscribleResult(int responseCode) {
        String message;
        switch (responseCode) {
            case 100:
                message = getResources().getString(R.string.paper_queued_for_downloading);
                // Sets ViewOnlinePaperActivity.isrefresh before this screen closes.
                ViewOnlinePaperActivity.isrefresh = true;
                finish();
                break;
            case 101:
                message = getResources().getString(R.string.mag_valitate_failure_exist_in_shelf);
                finish();
                break;
            case 102:
                message = getResources().getString(R.string.mag_valitate_failure_not_gsm_network);
                break;
            case 1000:
                message = getResources().getString(R.string.mag_valitate_valitating);
                break;
            case -111:
                if(!isFinishing()) {
                    showDialog(DIALOG_SUBSCRIBLE_FAILURE);
                }
                return;
            case -101:
                message = getResources().getString(R.string.mag_valitate_failure_no_enough_space);
                break;
            case 110:
                if(!isFinishing()) {
                    showDialog(DIALOG_SUBSCRIBLE_SUCCESSS);
                }
                return;
            case 111:
                if(!isFinishing()) {
                    showDialog(DIALOG_SUBSCRIBLE_EXIST);
                }
                return;
            default:
                message = getResources().getString(R.string.mag_valitate_failure);
                break;
        }
        // For codes 100 and 101 the toast is shown after finish() has been called, using the base
        // context.
        ToastUtil.ToastLong(getBaseContext(), message);
    }

    final void hideProgressDialog() {
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Order matters here: the handler and listener exist before purchase.init receives them,
     * setAppInfo runs before init, and the timer exists before any task can schedule on it. SDK
     * failures are only printed.
     */
    private void initData() {
        prefs = new PaperSharePreference(this);
        mConfigureManager = new ConfigureManager(this);
        timer = new Timer();
        
        PayHandler handler = new PayHandler(this, this);
        listener = new IAPListener(this, handler);
        purchase = Purchase.getInstance();
        try {
            purchase.setAppInfo("YOUR_APP_ID", "YOUR_APP_KEY");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            purchase.init(this, listener);
        }
        catch (Exception e1) {
            e1.printStackTrace();
        }
        
        Bundle extras = getIntent().getExtras();
        // finish() does not stop this method, so extras is checked again below; with no extras
        // item stays null and loadMagInfo calls finish again.
        if (extras == null) {
            Log.w("Exception when load the url from intent");
            finish();
        }

        if(extras != null) {
            if(item == null) {
                String url = extras.getString("url");
                item = new PublicationInfo();
                item.setHref(url);
            }
        }

        // Starts the first load; everything else on the screen follows from its result.
        loadMagInfo();
    }
    
    /**
     * Starts the SDK purchase for a fee class once the server has issued an order. The charge
     * point comes from the class's first canal, and notifyId is 1. The response's bid becomes
     * exOrderNo for the later feedback, with a fixed fallback when the response has none. The SDK
     * reports the outcome through listener to PayHandler.
     */
    final void initPayData(XmlResponse xmlResponse, XmlClass xmlClass) {
        
        if(xmlResponse == null) {
            Log.w("Init pay data XmlPage is null");
        }
        if(xmlClass == null) {
            Log.w("Init pay data XmlClass is null");
        }
        
        XmlCanal xmlCanal = (XmlCanal)(xmlClass.getElements().get(0));
        String ChargePoint = xmlCanal.getCanal_serviceId();
        int notifyId = 1;
        xmlCanal.getFee_factor();
        // exOrderNo must be set before the purchase completes, because the payFeedback call in
        // PayHandler reads it.
        exOrderNo = xmlResponse.getBid();
        
        Log.d("ChargePoint = " + ChargePoint + ", exOrderNo = " + exOrderNo);
        
        if(exOrderNo == null) {
            exOrderNo = "360";
        }
        
        try {
            purchase.order(this, ChargePoint, notifyId, true, listener);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initShow(String str)
    {
        Toast.makeText(this, "初始化：" + str, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Creates the progress dialog with the loading message and looks up the header and grid views,
     * then creates mapFeeClass and the shelf manager used by later taps.
     */
    private void initUI() {
        mProgressDialog = new ProgressDialog(this);
        // The dialog can be cancelled with back; the empty listener means cancelling only closes
        // it, and running tasks continue.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        mProgressDialog.setCancelable(true);
        mProgressDialog.setMessage(getResources().getString(R.string.data_loading));
        imgIcon = (ImageView)findViewById(R.id.imgIcon);
        magName = (TextView)findViewById(R.id.magName);
        magIntro = (TextView)findViewById(R.id.magIntro);
        btnTryRead = (Button)findViewById(R.id.btnTryRead);
        
        // Stays hidden unless renderView finds a button of type 1002.
        btnTryRead.setVisibility(View.INVISIBLE);

        mapFeeClass = new HashMap();
        mPaperShelfManager = new PaperShelfManager(this);
        mMagContentGrid = (GridView)findViewById(R.id.magContentGrid);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sub_magazine_info);
        // initUI must run before initData, because the loads started there render into the views
        // and the map that initUI creates.
        initUI();
        initData();
    }

    @Override
    protected void onDestroy() {
        // the timer's thread ends with the screen
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Starts loading the info page, but only when the UID is non-empty; otherwise nothing loads
     * and the screen stays empty.
     */
    private void loadMagInfo() {
        if(item != null) {
            if(!TextUtils.isEmpty(mConfigureManager.getUID())) {
                magName.setText(item.getTitle());
                magIntro.setText(item.getTitle());
                String url = item.getHref();
                Log.e("mag info url = " + url);
                int beginIndex = url.indexOf("pid=") + 4;
                String paperCacheFileName = url.substring(beginIndex); 
                
                Log.d("cache file name = " + paperCacheFileName);
                // Passed as url and then cache name, the order in which LoadMagInfoTask reads
                // them.
                LoadMagInfoTask loadMagInfoTask = new LoadMagInfoTask(this, this);
                loadMagInfoTask.execute(new String[] {url, paperCacheFileName});
                Log.d("item href = " + item.getHref());
            }
        } else {
            Log.w("The magazine info params exception.");
            finish();
        }
    }
   
    /**
     * Callback for the cache tasks. After the finishing check and closing the dialog, a successful
     * result's info is read in two ways. For an XML page it is the cache file name, routed as in
     * LoadMagInfoTask. For a bitmap it is the image key. One result may carry both.
     */
    @Override
    public void handleResult(AsyncTaskResult result) {
        if(isFinishing()) {
            Log.w(new StringBuilder(getClass().getName()).append(" is finishing.").toString());
            return;
        }
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if(result != null && result.isSuccess()) {
            String cacheFileName = result.getInfo();
            Log.d("-----------mag in paper cache file name = " + cacheFileName);
            Log.d("-----------result.getXmlObject() " + result.getXmlObject());
            if(result.getXmlObject() != null) {
                XmlPage xmlPage = (XmlPage)result.getXmlObject();
                if(cacheFileName.contains(CACHE_NAME_CONTENT_LIST)) {
                    renderContentList(xmlPage, cacheFileName);
                } else {
                    renderView(xmlPage);
                }
            }

            if(result.getBitmap() != null) {
                renderImageView(result.getType(), result.getInfo(), result.getBitmap());
            }
        }
    }

    /**
     * Icons go straight to the header view; content images are stored in the grid adapter under
     * their URL, and the grid is redrawn. Other types are ignored.
     */
    private void renderImageView(Integer type, String info, Bitmap bitmap) {
        switch (type) {
            case IMAGE_TYPE_ICON:
                imgIcon.setImageBitmap(bitmap);
                break;
            case IMAGE_TYPE_CONTENT:
                magContentGridAdapter.addImage(info, bitmap);
                magContentGridAdapter.notifyDataSetChanged();
                break;
            default:
                ;
        }
    }

    /**
     * Renders the magazine info page. A button of type 1002 enables the try-read button, and a
     * block of type 6 is walked item by item. An XmlItem fills the title and intro and queues the
     * icon. An XmlContentList starts the free list load, and an XmlOrder registers each fee class
     * in mapFeeClass and starts its list load. Other element and block types are only logged.
     */
    final void renderView(XmlPage xmlObject) {
        if(xmlObject == null) {
            Log.w("Unexpected XmlPage is null.");
        } else {
            // 期刊列表的缓存文件名带上杂志的pid, 与杂志信息的缓存一样
            String pid = item.getHref().substring(item.getHref().indexOf("pid=") + 4);
            List list = xmlObject.getElements();
            Log.e("list = " + list);
            if(list == null) {
                Log.w("The page list null");
                return;
            }
            for(int i = 0; i < list.size(); i++) {
                Log.d("list = " + list.get(i));
                XmlObject element = (XmlObject)list.get(i);
                if(element instanceof XmlButton) {
                    XmlButton button = (XmlButton)element;
                    Log.d("XmlButton = " + button.getButtonType() + ", href = " + button.getHref() + ", name=" + button.getName());
                    // 试读按钮
                    if(1002 == button.getButtonType()) {
                        btnTryRead.setVisibility(View.VISIBLE);
                        btnTryRead.setText(button.getName());
                        btnTryRead.setOnClickListener(new TryReadBtnOnClickListener(this, button));
                    }
                } else if(element instanceof XmlBlock) {
                    XmlBlock xmlBlock = (XmlBlock)element;
                    // 杂志信息块
                    if(xmlBlock.getBlockType() == 6) {
                        // One image queue per info block: images are only added during the walk,
                        // and the queue is started after it.
                        CacheImgAsyntaskQueue cacheimgAsyntaskQueue = new CacheImgAsyntaskQueue(this, this);
                        List blockList = xmlBlock.getElements();
                        List recommendList = new ArrayList();
                        for(int j = 0; j < blockList.size(); j++) {
                            XmlObject block = (XmlObject)blockList.get(j);
                            Log.e("mag info activity " + block);
                            if(block instanceof XmlItem) {
                                // Kept for ordering, and its title is copied into item.
                                this.magInfoItem = (XmlItem)block;
                                List items = magInfoItem.getElements();
                                item.setTitle(magInfoItem.getTitle());
                                
                                Log.d("xml item id = " + magInfoItem.getId() + ", title = " + magInfoItem.getTitle() + ", type = " + magInfoItem.getType());
                                for(int k = 0; k < items.size(); k++) {
                                    Log.d("-------mag item list = " + items.get(k));
                                    XmlObject blockItem = (XmlObject)items.get(k);
                                    if(blockItem instanceof XmlImage) {
                                        XmlImage iconImage = (XmlImage)blockItem;
                                        String imageUrlName = iconImage.getSrc();
                                        Log.e("url = " + imageUrlName);
                                        cacheimgAsyntaskQueue.addCacheImage(IMAGE_TYPE_ICON, imageUrlName);
                                    } else if(blockItem instanceof XmlText) {
                                        XmlText xmlText = (XmlText)blockItem;
                                        String textName = xmlText.getName();
                                        Log.d("name = " + xmlText.getName() + ", value = " + xmlText.getText());
                                        // Only the text whose name is exactly "简介" becomes the
                                        // intro.
                                        if(textName.equals("简介")) {
                                            magIntro.setText(xmlText.getText());
                                        }
                                    }
                                    
                                    magName.setText(magInfoItem.getTitle());
                                }
                            } else if(block instanceof XmlContentList) {
                                XmlContentList contentList = (XmlContentList)block;

                                // Registers the free list under "-1" with a null class, so
                                // renderContentList prices its issues at 0.
                                mapFeeClass.put("-1", null);
                                
                                String url = contentList.getUrl();
                                Log.e("content list url = " + url);
                                if(!TextUtils.isEmpty(url)) {
                                    LoadMagInfoTask loadMagInfoTask = new LoadMagInfoTask(this, this);
                                    // Example: pid 123 gives mag_content_list_123_fee_type=-1.xml,
                                    // and renderContentList reads -1 back from the text between
                                    // "=" and ".".
                                    loadMagInfoTask.execute(new String[] { url, CACHE_NAME_CONTENT_LIST + pid + "_fee_type=-1.xml" });
                                }
                            } else if(block instanceof XmlOrder) {
                                // 取得计费相关
                                XmlOrder xmlOrder = (XmlOrder)block;
                                List xmlOrderList = xmlOrder.getElements();
                                if(xmlOrder != null) {
                                    for(int xmlOrderIndex = 0; xmlOrderIndex < xmlOrderList.size(); xmlOrderIndex++) {
                                        XmlClass xmlClazz = (XmlClass)xmlOrderList.get(xmlOrderIndex);
                                        // The fee type is stored in its string form, e.g. 2 as
                                        // "2", the same key renderContentList reads from the cache
                                        // name built below.
                                        mapFeeClass.put(new StringBuilder().append(xmlClazz.getFee_type()).toString(), xmlClazz);
                                        String url = xmlClazz.getContent_list_url();
                                        Log.e("content list url = " + url);
                                        if(!TextUtils.isEmpty(url)) {
                                            LoadMagInfoTask loadMagInfoTask = new LoadMagInfoTask(this, this);
                                            loadMagInfoTask.execute(new String[] { url, CACHE_NAME_CONTENT_LIST + pid + "_fee_type=" + xmlClazz.getFee_type() + ".xml" });
                                        }
                                    }
                                    
                                }
                                
                            } else if(block instanceof XmlRecommend) {
                               
                                XmlRecommend xmlRecommend = (XmlRecommend)block;
                                List recommendXmlObjectList = xmlRecommend.getElements();
                                if(recommendXmlObjectList != null) {
                                    for(int recommendIndex = 0; recommendIndex < recommendXmlObjectList.size(); recommendIndex++) {
                                        XmlItem xmlItem = (XmlItem)recommendXmlObjectList.get(recommendIndex);
                                        LocalPaperInfo paperInfo = new LocalPaperInfo();
                                        paperInfo.setProductName(xmlItem.getTitle());
                                        paperInfo.setUrl(xmlItem.getHref());
                                        recommendList.add(paperInfo);
                                    }
                                }
                            } else if(block instanceof XmlEntity) {
                                // entities need no handling here
                            } else {
                                Log.w("The mag info xml block template is not supported");
                            }
                        }
                        
                        cacheimgAsyntaskQueue.execute(null);
                    } else {
                        Log.w("The block type is not expected in paper info xml");
                    }

                } else {
                    Log.w("The mag info xml page template is not supported");
                }
            }
        }
    }
    
    /**
     * 渲染内容列表
     * @param xmlPage
     * @param cacheFileName - 加载的是哪价费率的缓存文件
     */
    final void renderContentList(XmlPage xmlPage, String cacheFileName) {
        if(xmlPage == null) {
            Log.w("Unexpected XmlPage is null.");
            return;
        }
        
        // The key stays "-1", the free list, when no cache name is given.
        String key = "-1";
        
        if(!TextUtils.isEmpty(cacheFileName)) {
            // The key is the text between the first "=" and the first "."; e.g.
            // mag_content_list_123_fee_type=2.xml gives "2". The name, pid included, must have no
            // "=" or "." before these.
            key = cacheFileName.substring(cacheFileName.indexOf("=") + 1, cacheFileName.indexOf("."));
            Log.d("------type = " + key);
            Log.d("cls = " + mapFeeClass.get(key));
        }
        List list = xmlPage.getElements();

        for(int i = 0; i < list.size(); i++) {
            Log.d("content list list = " + list.get(i));
            // Every page element is cast to XmlBlock, and only blocks of type 23 are used.
            XmlBlock xmlBlock = (XmlBlock)list.get(i);
            // 内容列表块
            if(xmlBlock.getBlockType() != 23) {
                Log.w("The block type is not expected in paper info xml");
            } else {
                CacheImgAsyntaskQueue cacheimgAsyntaskQueue = new CacheImgAsyntaskQueue(this, this);
                
                List blockList = xmlBlock.getElements();
                if(blockList != null) {
                    List recommendList = new ArrayList();
                    XmlClass xmlClass = (XmlClass)mapFeeClass.get(key);
                    // The price is fee_factor times fee_price of the class's first canal, e.g. 0.5
                    // × 4.0 = 2.0; without a class every issue is priced at 0.
                    float price = 0f;
                    if(xmlClass != null) {
                        XmlCanal xmlCanal = (XmlCanal)(xmlClass.getElements().get(0));
                        float factor = xmlCanal.getFee_factor();
                        price = factor * xmlCanal.getFee_price();
                    }
                    
                    for(int j = 0; j < blockList.size(); j++) {
                        XmlObject block = (XmlObject)blockList.get(j);
                        Log.d("content list block item = " + block);
                        // Every block item is treated as an XmlItem.
                        XmlItem xmlItem = (XmlItem)block;
                        PublicationInfo publication = new PublicationInfo();
                        publication.setTitle(xmlItem.getName());
                        publication.setId(xmlItem.getId());
                        publication.setXmlClass(xmlClass);
                        if(xmlClass == null) {
                            publication.setPrice(0f);
                        } else {
                            publication.setPrice(price);
                        }
                        recommendList.add(publication);
                        String imageUrlName = xmlItem.getImg();
                        publication.setImgUrl(imageUrlName);
                        Log.e("content list url = " + imageUrlName);
                        // The image URL is the key renderImageView later uses to store the bitmap
                        // in the adapter.
                        cacheimgAsyntaskQueue.addCacheImage(IMAGE_TYPE_CONTENT, imageUrlName);
                    }
                    
                    cacheimgAsyntaskQueue.execute(null);
                    
                    // this fee type's list replaces its earlier one; the other fee types' lists stay
                    feeContentLists.put(key, recommendList);
                    // TreeMap orders keys as strings, so "-1" sorts before "1" and "2" and the
                    // free issues come first.
                    contentItems.clear();
                    for(Object feeList : feeContentLists.values()) {
                        contentItems.addAll((List)feeList);
                    }
                    // Once the adapter exists only a redraw is needed; continue moves on to the
                    // next block.
                    if(magContentGridAdapter != null) {
                        magContentGridAdapter.notifyDataSetChanged();
                        continue;
                    }
                    // For the first list, the adapter is created on contentItems, given the tap
                    // listener and the image key prefix, and attached to the grid.
                    magContentGridAdapter = new MagGridAdapter(this, contentItems);
                    OnMagBtnClickListener onMagBtnClickListener = new MagContentBtnOnClickListener(this);
                    magContentGridAdapter.setOnMagBtnClickListener(onMagBtnClickListener);
                    magContentGridAdapter.setKeyImgPrefix("key_content_");
                    mMagContentGrid.setAdapter(magContentGridAdapter);
                }
            }
        }
    }
    
    /**
     * Broadcasts the start action with productType "1"; QueryDownloadTimerTask calls it from the
     * timer's thread.
     */
    final void sendQueryDownloadCmd() {
        Intent intent = new Intent();
        intent.setAction("com.obvirio.epaper.docool.cssn.service.receiver.action.start");
        Bundle bundle = new Bundle();
        bundle.putString("productType", "1");
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }
    
    /**
     * Removes every occurrence of the code's digits from the SDK description, e.g. code 102
     * removes each "102". replaceAll reads the digits as a regular expression, where they match
     * only themselves.
     */
    public String getDescription(int eventId) {
        String description = Purchase.getDescription(eventId);
        return description.replaceAll(String.valueOf(eventId), "");
    }
    
    /**
     * Creates the dialog on first use and shows it only when it is not already showing, first
     * resetting it to indeterminate with the wait message.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage("请稍候.....");
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage("请稍候.....");
            mProgressDialog.show();
        }
    }
    
    /**
     * Gives other classes the same dialog instance that the tasks show and dismiss.
     */
    public ProgressDialog getProgressDialog() {
        return mProgressDialog;
    }
}
