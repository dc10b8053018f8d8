package com.obvirio.epaper.xmlparser;

import android.text.TextUtils;

import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.xmlparser.data.XmlResponse;
import com.obvirio.epaper.xmlparser.data.XmlResponseItem;

import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ResponseTypeXmlParser extends XmlParser {
    private final String TAG_RESPONSE; //响应
    private final String TAG_ITEM; //元素项
    private final String TAG_TIME;

    private final String TAG_FREE;			//标记当前用户是否还在免费期
    private final String ATTR_SHOW_INFO;
    private final String ATTR_PHONE_NUMBER;
    private final String ATTR_RESULT; //响应码
    private final String ATTR_TIME; 
    private final String ATTR_NAME; //报纸杂志名称
    private final String ATTR_PRODUCT_ID;
    private final String ATTR_PRODUCT_NAME;
    private final String ATTR_MSG_ID; 
    private final String ATTR_HREF; //url
    private final String ATTR_VALUE;
    private final String ATTR_UID; //用户id
    private final String ATTR_FILE_SIZE; //文件大小
    private final String ATTR_SKIN_ID; //皮肤ID
    private final String ATTR_BID;
    
    private final String ATTR_PT;
    private final String ATTR_REPEAT;
    private final String ATTR_POINT;
    
    private final String ATTR_VTYPE;
    
    private final String ATTR_TITLE;
    private final String ATTR_UPDATE_TYPE;
    private final String ATTR_INFO;
    
    public ResponseTypeXmlParser(){
    	TAG_RESPONSE = "response";
    	TAG_ITEM = "item";
    	TAG_TIME = "time";
    	
    	TAG_FREE = "free";
    	
    	ATTR_SHOW_INFO = "show_info";
    	ATTR_PHONE_NUMBER = "phoneNum";
    	ATTR_RESULT = "result";
    	ATTR_TIME = "time";
    	ATTR_NAME = "name";
    	ATTR_PRODUCT_ID = "productId";
    	ATTR_PRODUCT_NAME = "productName";
    	ATTR_MSG_ID = "msgId";
    	ATTR_HREF = "href";
    	ATTR_VALUE = "value";
    	ATTR_UID = "user_id";
    	ATTR_FILE_SIZE = "filesize";
    	ATTR_SKIN_ID = "SkinId";
    	ATTR_BID = "bid";
    	
    	ATTR_PT = "pt";
    	ATTR_REPEAT = "repeat";
    	ATTR_POINT = "point";
    	
    	ATTR_VTYPE = "vType";
    	
    	ATTR_TITLE = "title";
    	ATTR_UPDATE_TYPE = "updateType";
    	ATTR_INFO = "info";
    }

	@Override
	public XmlResponse parse(InputStream in) {
		try{
			if(null == in){
				throw new RuntimeException();
			}
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(in, null);
			
			XmlResponse userV = new XmlResponse();
			int parserEvent = parser.getEventType();
			String currentTag = "";
			ArrayList<XmlResponseItem> list = new ArrayList<XmlResponseItem>();
			while(parserEvent != XmlPullParser.END_DOCUMENT){
				switch(parserEvent){
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					currentTag = parser.getName();
					Log.i("---xml currentTag = " + currentTag);
					if(currentTag.equalsIgnoreCase(TAG_RESPONSE)){
						String userElem = parser.getAttributeValue(null, ATTR_SHOW_INFO);
						userV.setShow_info(userElem);
						userElem = parser.getAttributeValue(null, ATTR_PHONE_NUMBER);
						userV.setPhoneNumber(userElem);
						userElem = parser.getAttributeValue(null, ATTR_RESULT);
						if(userElem != null){
							int retCode = Integer.parseInt(userElem);
							userV.setResponse_code(retCode);
						}
						userElem = parser.getAttributeValue(null, ATTR_UID);
						if(userElem != null){
							userV.setUid(userElem);
						}
						userElem = parser.getAttributeValue(null, ATTR_BID);
						userV.setBid(userElem);
						
					}else if(currentTag.equalsIgnoreCase(TAG_ITEM)){
						XmlResponseItem msg = new XmlResponseItem();
						String elemName = parser.getAttributeValue(null, ATTR_MSG_ID);
						msg.setMsgId(elemName);
						elemName = parser.getAttributeValue(null, ATTR_NAME);
						msg.setPaperTitle(elemName);
						elemName = parser.getAttributeValue(null,ATTR_HREF);
						msg.setPaperUrl(elemName);
						elemName = parser.getAttributeValue(null, ATTR_PRODUCT_ID);
						msg.setProductId(elemName);
						elemName = parser.getAttributeValue(null, ATTR_PRODUCT_NAME);
						msg.setProductName(elemName);
						elemName = parser.getAttributeValue(null, ATTR_TIME);
						msg.setPubTime(elemName);
						elemName = parser.getAttributeValue(null, ATTR_INFO);
						msg.setInfo(elemName);
						
						elemName = parser.getAttributeValue(null, ATTR_FILE_SIZE);
						if(!TextUtils.isEmpty(elemName))
							msg.setFileSize(Long.parseLong(elemName));
						
						elemName = parser.getAttributeValue(null, ATTR_TITLE);
						msg.setTitle(elemName);
						elemName = parser.getAttributeValue(null, ATTR_UPDATE_TYPE);
						if(elemName != null){
							int updateFlag = Integer.parseInt(elemName);
							msg.setUpdateType(updateFlag);
						}
						
						msg.setDownloadUrl(parser.getAttributeValue(null, ATTR_HREF));
						
						elemName = parser.getAttributeValue(null, ATTR_SKIN_ID);
						if(TextUtils.isEmpty(elemName)){
							msg.setSkinId(0);
						}else{
							msg.setSkinId(Integer.parseInt(elemName));
						}
						
						String ptStr = parser.getAttributeValue(null, ATTR_PT);
						if(!TextUtils.isEmpty(ptStr))
							msg.setPt(Integer.parseInt(ptStr));
						
						String reStr = parser.getAttributeValue(null, ATTR_REPEAT);
						if(!TextUtils.isEmpty(reStr))
							msg.setRepeat(Integer.parseInt(reStr));
						
						String poStr = parser.getAttributeValue(null, ATTR_POINT);
						if(!TextUtils.isEmpty(poStr))
							msg.setPoint(Integer.parseInt(poStr));
						
						Log.d("*********************pt = "+ptStr+", repeat = " + reStr + ", point = " + poStr);
						String vtStr = parser.getAttributeValue(null, ATTR_VTYPE);
						msg.setvType(vtStr);
						
						list.add(msg);
					}else if(currentTag.equalsIgnoreCase(TAG_TIME)){
						String elemName = parser.getAttributeValue(null,ATTR_VALUE);
						if(!TextUtils.isEmpty(elemName)){
							userV.setInterval(Long.parseLong(elemName));
						}
					}else if(currentTag.equalsIgnoreCase(TAG_FREE)){
						String elemName = parser.getAttributeValue(null,ATTR_VALUE);
						Log.i("---xml free = "+elemName);
						if(!TextUtils.isEmpty(elemName)){
							userV.setInFreeTime(true);
						}
						else
							userV.setInFreeTime(false);
					}
				case XmlPullParser.TEXT:
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				parserEvent = parser.nextToken();
			}
			userV.setElements(list);
			return userV;
		}catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

}
