/*
 * Parses an XML response stream into one XmlResponse by walking pull-parser events until
 * END_DOCUMENT. Attributes of the response tag fill the response header. Each item tag becomes an
 * XmlResponseItem, kept in document order and attached to the response only after the whole stream
 * is read. Attributes of the time and free tags set the interval and the free-period flag. All
 * attribute names come from the string fields set in the constructor. Any failure surfaces as a
 * RuntimeException, and no partial response is returned.
 */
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
    	// Tag names are compared with equalsIgnoreCase in parse, so "Response" or "ITEM" in the
    	// stream match these values too.
    	TAG_RESPONSE = "response";
    	TAG_ITEM = "item";
    	TAG_TIME = "time";
    	
    	TAG_FREE = "free";
    	
    	ATTR_SHOW_INFO = "show_info";
    	ATTR_PHONE_NUMBER = "phoneNum";
    	ATTR_RESULT = "result";
    	// Shares the text "time" with TAG_TIME, but this one is read as an attribute of an item
    	// tag, while TAG_TIME names a separate tag whose value attribute holds the interval.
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
			// A null stream fails at once; the exception thrown here is caught by the outer catch
			// and wrapped again like any other failure.
			if(null == in){
				throw new RuntimeException();
			}
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			// A null encoding leaves the parser to work out the encoding from the stream itself.
			parser.setInput(in, null);
			
			XmlResponse response = new XmlResponse();
			int parserEvent = parser.getEventType();
			String currentTag = "";
			ArrayList<XmlResponseItem> list = new ArrayList<XmlResponseItem>();
			// Events are advanced with nextToken, so comments, whitespace and similar tokens also
			// arrive here; they match no case and are skipped.
			while(parserEvent != XmlPullParser.END_DOCUMENT){
				switch(parserEvent){
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					currentTag = parser.getName();
					Log.i("---xml currentTag = " + currentTag);
					// If the stream holds more than one response tag, each later one overwrites
					// the header values set by the earlier ones.
					if(currentTag.equalsIgnoreCase(TAG_RESPONSE)){
						String value = parser.getAttributeValue(null, ATTR_SHOW_INFO);
						response.setShow_info(value);
						value = parser.getAttributeValue(null, ATTR_PHONE_NUMBER);
						response.setPhoneNumber(value);
						value = parser.getAttributeValue(null, ATTR_RESULT);
						// A missing result leaves the response code at whatever XmlResponse starts
						// with; a non-numeric value such as "ok" throws NumberFormatException and
						// ends the parse.
						if(value != null){
							int retCode = Integer.parseInt(value);
							response.setResponse_code(retCode);
						}
						value = parser.getAttributeValue(null, ATTR_UID);
						if(value != null){
							response.setUid(value);
						}
						value = parser.getAttributeValue(null, ATTR_BID);
						response.setBid(value);
						
					}else if(currentTag.equalsIgnoreCase(TAG_ITEM)){
						// Each item start tag produces a new item that is appended to list in
						// document order.
						XmlResponseItem item = new XmlResponseItem();
						String value = parser.getAttributeValue(null, ATTR_MSG_ID);
						item.setMsgId(value);
						value = parser.getAttributeValue(null, ATTR_NAME);
						item.setPaperTitle(value);
						value = parser.getAttributeValue(null,ATTR_HREF);
						item.setPaperUrl(value);
						value = parser.getAttributeValue(null, ATTR_PRODUCT_ID);
						item.setProductId(value);
						value = parser.getAttributeValue(null, ATTR_PRODUCT_NAME);
						item.setProductName(value);
						value = parser.getAttributeValue(null, ATTR_TIME);
						item.setPubTime(value);
						value = parser.getAttributeValue(null, ATTR_INFO);
						item.setInfo(value);
						
						value = parser.getAttributeValue(null, ATTR_FILE_SIZE);
						// File size is set only for a non-empty value, so "2048" gives 2048L,
						// while an absent or empty attribute leaves the item's default.
						if(!TextUtils.isEmpty(value))
							item.setFileSize(Long.parseLong(value));
						
						value = parser.getAttributeValue(null, ATTR_TITLE);
						item.setTitle(value);
						value = parser.getAttributeValue(null, ATTR_UPDATE_TYPE);
						if(value != null){
							int updateFlag = Integer.parseInt(value);
							item.setUpdateType(updateFlag);
						}
						
						// The href attribute is read a second time, so paperUrl and downloadUrl
						// always hold the same value.
						item.setDownloadUrl(parser.getAttributeValue(null, ATTR_HREF));
						
						value = parser.getAttributeValue(null, ATTR_SKIN_ID);
						// A missing or empty SkinId gives 0, while "12" gives 12.
						if(TextUtils.isEmpty(value)){
							item.setSkinId(0);
						}else{
							item.setSkinId(Integer.parseInt(value));
						}
						
						String ptStr = parser.getAttributeValue(null, ATTR_PT);
						if(!TextUtils.isEmpty(ptStr))
							item.setPt(Integer.parseInt(ptStr));
						
						String reStr = parser.getAttributeValue(null, ATTR_REPEAT);
						if(!TextUtils.isEmpty(reStr))
							item.setRepeat(Integer.parseInt(reStr));
						
						String poStr = parser.getAttributeValue(null, ATTR_POINT);
						if(!TextUtils.isEmpty(poStr))
							item.setPoint(Integer.parseInt(poStr));
						
						Log.d("*********************pt = "+ptStr+", repeat = " + reStr + ", point = " + poStr);
						String vtStr = parser.getAttributeValue(null, ATTR_VTYPE);
						item.setvType(vtStr);
						
						list.add(item);
					}else if(currentTag.equalsIgnoreCase(TAG_TIME)){
						String value = parser.getAttributeValue(null,ATTR_VALUE);
						if(!TextUtils.isEmpty(value)){
							// The interval is set only for a non-empty value; value="300" gives
							// 300L.
							response.setInterval(Long.parseLong(value));
						}
					}else if(currentTag.equalsIgnoreCase(TAG_FREE)){
						String value = parser.getAttributeValue(null,ATTR_VALUE);
						Log.i("---xml free = "+value);
						// Any non-empty value counts as free, so value="0" also sets true; only a
						// missing or empty value sets false.
						if(!TextUtils.isEmpty(value)){
							response.setInFreeTime(true);
						}
						else
							response.setInFreeTime(false);
					}
				// START_TAG has no break of its own, so it falls through to this case, whose break
				// ends the switch.
				case XmlPullParser.TEXT:
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				parserEvent = parser.nextToken();
			}
			// The list is attached only after END_DOCUMENT, and it is empty, not null, when the
			// stream held no item tags.
			response.setElements(list);
			return response;
		}catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

}
