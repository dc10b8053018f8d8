/*
 * Builds an XmlPage tree from page XML in one pass of a pull parser. A stack holds the chain of
 * open nodes. Each recognized start tag becomes a node from buildObject, is appended to the node
 * on top of the stack and is then pushed; its end tag pops it. Character data is kept only while
 * an XmlText is on top. While an unrecognized subtree is being passed over, a depth counter takes
 * the place of the stack.
 */
package com.obvirio.epaper.xmlparser;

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
import com.obvirio.epaper.xmlparser.data.XmlText;

import java.io.InputStream;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 页面类型的xml解析: &lt;page&gt; → XmlPage → XmlBlock → XmlItem/XmlText/XmlImage/...
 * 标签名 = 类名去掉"Xml"后小写, 属性名 = getter名去掉get/is后首字母小写。
 * 未知的标签连同其子节点一起跳过。任何错误都包装成ParserException抛出。
 */
public class PageTypeXmlParser extends XmlParser {
	private static final String TAG_PAGE = "page";
	private static final String TAG_BLOCK = "block";
	private static final String TAG_ITEM = "item";
	private static final String TAG_TEXT = "text";
	private static final String TAG_IMAGE = "image";
	private static final String TAG_BUTTON = "button";
	private static final String TAG_CONTENT_LIST = "contentlist";
	private static final String TAG_ORDER = "order";
	private static final String TAG_CLASS = "class";
	private static final String TAG_CANAL = "canal";
	private static final String TAG_RECOMMEND = "recommend";
	private static final String TAG_ENTITY = "entity";

	public PageTypeXmlParser() {
	}

	/**
	 * Every call returns a new XmlPage. If the root element is not page, the whole document is
	 * skipped and the page comes back with no elements and isResponse false. For example, a root
	 * of error gives an empty page whose lastModify is null.
	 */
	@Override
	public XmlObject parse(InputStream in) {
		if (null == in) {
			throw new ParserException("input stream is null");
		}
		XmlPage page = new XmlPage();
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(in, null);

			Stack<XmlObject> stack = new Stack<XmlObject>();
			// Depth inside a skipped subtree. For foo containing an empty bar, the count goes 1,
			// 2, 1, 0, and normal handling resumes only at 0.
			int skipDepth = 0;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					if (skipDepth > 0) {
						skipDepth++;
					} else if (stack.isEmpty()) {
						if (TAG_PAGE.equalsIgnoreCase(parser.getName())) {
							// This flag is set only here, so it tells callers that a page root was
							// actually found.
							page.setResponse(true);
							page.setLastModify(attr(parser, "lastModify"));
							stack.push(page);
						} else {
							skipDepth = 1;
						}
					} else {
						XmlObject obj = buildObject(parser);
						if (obj == null) {
							skipDepth = 1;
						} else {
							// The node is attached before it is pushed, so each parent keeps its
							// children in document order.
							stack.peek().addElement(obj);
							stack.push(obj);
						}
					}
					break;
				case XmlPullParser.TEXT:
					// Text outside text elements is dropped. Text is appended rather than
					// replaced: a text element holding a, then an empty image, then b ends with
					// text ab, and the image becomes a child of the text node.
					if (skipDepth == 0 && !stack.isEmpty() && stack.peek() instanceof XmlText) {
						XmlText text = (XmlText) stack.peek();
						text.setText(text.getText() == null ? parser.getText() : text.getText() + parser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					if (skipDepth > 0) {
						skipDepth--;
					} else if (!stack.isEmpty()) {
						XmlObject obj = stack.pop();
						// An empty text element gets an empty string, so parsed text nodes never
						// report null text.
						if (obj instanceof XmlText && ((XmlText) obj).getText() == null) {
							((XmlText) obj).setText("");
						}
					}
					break;
				}
				event = parser.next();
			}
			return page;
		} catch (ParserException e) {
			throw e;
		} catch (Exception e) {
			throw new ParserException(e);
		}
	}

	/**
	 * Maps a tag, compared ignoring case, to a fresh node filled from its attributes. A null
	 * result marks an unknown tag, which the caller skips along with its children. The order,
	 * recommend and entity nodes take no attributes and only collect children.
	 */
	private XmlObject buildObject(XmlPullParser parser) {
		String tag = parser.getName();
		if (TAG_BLOCK.equalsIgnoreCase(tag)) {
			XmlBlock block = new XmlBlock();
			block.setBlockType(intAttr(parser, "blockType"));
			block.setType(attr(parser, "type"));
			block.setTitle(attr(parser, "title"));
			block.setNum(intAttr(parser, "num"));
			block.setTotalnum(intAttr(parser, "totalnum"));
			block.setTopicBrief(attr(parser, "topicBrief"));
			return block;
		} else if (TAG_ITEM.equalsIgnoreCase(tag)) {
			XmlItem item = new XmlItem();
			item.setId(attr(parser, "id"));
			item.setTitle(attr(parser, "title"));
			item.setHref(attr(parser, "href"));
			item.setImg(attr(parser, "img"));
			item.setTopImg(attr(parser, "topImg"));
			item.setSubTitle(attr(parser, "subTitle"));
			item.setPubTime(attr(parser, "pubTime"));
			item.setProductName(attr(parser, "productName"));
			item.setName(attr(parser, "name"));
			item.setType(attr(parser, "type"));
			item.setMediaType(intAttr(parser, "mediaType"));
			item.setNum(intAttr(parser, "num"));
			item.setSubscribe(boolAttr(parser, "subscribe"));
			item.setTop(boolAttr(parser, "top"));
			return item;
		} else if (TAG_TEXT.equalsIgnoreCase(tag)) {
			XmlText text = new XmlText();
			text.setName(attr(parser, "name"));
			text.setSize(intAttr(parser, "size"));
			return text;
		} else if (TAG_IMAGE.equalsIgnoreCase(tag)) {
			XmlImage image = new XmlImage();
			image.setSrc(attr(parser, "src"));
			return image;
		} else if (TAG_BUTTON.equalsIgnoreCase(tag)) {
			XmlButton button = new XmlButton();
			button.setButtonType(intAttr(parser, "buttonType"));
			button.setHref(attr(parser, "href"));
			button.setName(attr(parser, "name"));
			return button;
		} else if (TAG_CONTENT_LIST.equalsIgnoreCase(tag)) {
			XmlContentList contentList = new XmlContentList();
			contentList.setUrl(attr(parser, "url"));
			return contentList;
		} else if (TAG_ORDER.equalsIgnoreCase(tag)) {
			return new XmlOrder();
		} else if (TAG_CLASS.equalsIgnoreCase(tag)) {
			XmlClass xmlClass = new XmlClass();
			xmlClass.setFee_type(intAttr(parser, "fee_type"));
			xmlClass.setContent_list_url(attr(parser, "content_list_url"));
			return xmlClass;
		} else if (TAG_CANAL.equalsIgnoreCase(tag)) {
			XmlCanal canal = new XmlCanal();
			canal.setId(attr(parser, "id"));
			canal.setServiceId(attr(parser, "serviceId"));
			canal.setCanal_serviceId(attr(parser, "canal_serviceId"));
			canal.setFee_factor(floatAttr(parser, "fee_factor"));
			canal.setFee_price(floatAttr(parser, "fee_price"));
			return canal;
		} else if (TAG_RECOMMEND.equalsIgnoreCase(tag)) {
			return new XmlRecommend();
		} else if (TAG_ENTITY.equalsIgnoreCase(tag)) {
			return new XmlEntity();
		}
		return null;
	}

	private static String attr(XmlPullParser parser, String name) {
		return parser.getAttributeValue(null, name);
	}

	/**
	 * A missing or blank value gives 0, and surrounding spaces are trimmed, so " 12 " gives 12. A
	 * non-numeric value such as "12a" throws and fails the whole parse.
	 */
	private static int intAttr(XmlPullParser parser, String name) {
		String value = attr(parser, name);
		if (value == null || value.trim().length() == 0) {
			return 0;
		}
		return Integer.parseInt(value.trim());
	}

	/**
	 * Follows the same rules as intAttr using Float.parseFloat: " 1.5 " gives 1.5f and a blank
	 * value gives 0f.
	 */
	private static float floatAttr(XmlPullParser parser, String name) {
		String value = attr(parser, name);
		if (value == null || value.trim().length() == 0) {
			return 0f;
		}
		return Float.parseFloat(value.trim());
	}

	/**
	 * Returns true only for exactly "1", or "true" in any case. The values "yes", "0", " 1" and a
	 * missing attribute all give false.
	 */
	private static boolean boolAttr(XmlPullParser parser, String name) {
		String value = attr(parser, name);
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}
}
