/*
 * Rewrites an HTML fragment for display: init stores the markup, image base URL and screen size,
 * then filter rewrites img tags and then anchor spans. Each img tag's block_id attribute becomes a
 * src pointing at the base URL, its numeric id is collected into the list that getResources
 * returns, and oversized images are scaled to fit the screen. Anchor spans are handed to XebUtil,
 * and off Wi-Fi every "img" in the result is renamed to "ximg".
 */
package com.obvirio.epaper.html;

import com.obvirio.epaper.xeb.XebUtil;

import java.util.ArrayList;
import java.util.List;

public class DefaultHtmlFilter implements HtmlFilter {
    private String html;
    private String imageBaseUrl;
    private List mResources;
    private int screenH;
    private int screenW;

    /**
     * Text outside anchors is copied unchanged; each whole <a ...>...</a> span, including its
     * closing tag, is handed to XebUtil to rewrite. An anchor with no closing tag is copied
     * unchanged with the rest of the text.
     */
    private String doFilterA(String htmlContent) {
        StringBuffer sb = new StringBuffer();
        int idxStart = 0;
        int idxEnd = 0;
        while (true) {
            idxStart = htmlContent.indexOf("<a ", idxEnd);
            if (idxStart == -1) {
                sb.append(htmlContent.substring(idxEnd, htmlContent.length()));
                return sb.toString();
            }
            sb.append(htmlContent.substring(idxEnd, idxStart));
            idxEnd = htmlContent.indexOf("</a>", idxStart);
            if (idxEnd == -1) {
                sb.append(htmlContent.substring(idxStart, htmlContent.length()));
                return sb.toString();
            }
            idxEnd += "</a>".length();
            sb.append(XebUtil.buildInteractUrlProtocolFromHtml(htmlContent.substring(idxStart, idxEnd)));
        }
    }

    private String doFilterImg(String htmlContent) {
        StringBuffer sb = new StringBuffer();
        int idxStart = 0;
        int idxEnd = 0;
        int widthStart = 0;
        int widthEnd = 0;
        int heightStart = 0;
        int heightEnd = 0;
        while (true) {
            String head;
            idxStart = htmlContent.indexOf("<img", idxEnd);
            if (idxStart == -1) {
                break;
            }
            // A tag runs from "<img" to the first "/>" after it, so tags are expected to be
            // self-closing.
            int idxNext = htmlContent.indexOf("/>", idxStart) + 2;
            sb.append(htmlContent.substring(idxEnd, idxStart));
            String imgStr = htmlContent.substring(idxStart, idxNext);
            if (imgStr.length() > 0) {
                int idxBlock = imgStr.indexOf("block_id=\"");
                head = imgStr.substring(0, idxBlock);
                // The tail keeps the id and everything after it, so block_id="12" becomes src="
                // followed by imageBaseUrl and 12.
                String tail = imgStr.substring("block_id=\"".length() + idxBlock);
                int idxId = imgStr.indexOf("block_id=\"") + "block_id=\"".length();
                int idxIdEnd = imgStr.indexOf("\"", idxId);
                // The id must be a decimal integer, or parseInt throws NumberFormatException; ids
                // are added in the order their tags appear.
                mResources.add(Integer.valueOf(Integer.parseInt(imgStr.substring(idxId, idxIdEnd))));
                imgStr = new StringBuilder(String.valueOf(head)).append("src=\"").append(this.imageBaseUrl).append(tail).toString();
                widthStart = imgStr.indexOf("width=\"") + 7;
                widthEnd = imgStr.indexOf("\"", widthStart);
                // Width and height attributes must be present with plain integer values, or
                // parsing throws.
                int imgW = Integer.parseInt(imgStr.substring(widthStart, widthEnd));
                heightStart = imgStr.indexOf("height=\"") + 8;
                heightEnd = imgStr.indexOf("\"", heightStart);
                int imgH = Integer.parseInt(imgStr.substring(heightStart, heightEnd));
                // scale the image down to fit the screen, keeping its aspect ratio
                if (imgW > this.screenW || imgH > this.screenH) {
                    int destW;
                    int destH;
                    // Comparing cross products picks the tighter limit without dividing: with a
                    // 480x800 screen and a 960x600 image, 800*960 exceeds 480*600, so the width is
                    // bound and the result is 480x300, with integer division truncating.
                    if (this.screenH * imgW > this.screenW * imgH) {
                        destW = this.screenW;
                        destH = (imgH * this.screenW) / imgW;
                    } else {
                        destW = (imgW * this.screenH) / imgH;
                        destH = this.screenH;
                    }
                    head = imgStr.substring(0, widthStart);
                    tail = imgStr.substring(widthEnd, imgStr.length());
                    String resized = new StringBuilder(String.valueOf(head)).append(destW).append(tail).toString();
                    // the new width may have shifted the height attribute
                    heightStart = resized.indexOf("height=\"") + 8;
                    heightEnd = resized.indexOf("\"", heightStart);
                    tail = resized.substring(0, heightStart);
                    imgStr = new StringBuilder(String.valueOf(tail)).append(destH).append(resized.substring(heightEnd, resized.length())).toString();
                }
            }
            sb.append(imgStr);
            idxEnd = idxNext;
        }
        sb.append(htmlContent.substring(idxEnd, htmlContent.length()));
        return sb.toString();
    }

    @Override
    public String filter(boolean isWifi) {
        if (this.html == null) {
            return null;
        }
        // Images are processed before anchors, so an img tag inside an anchor reaches XebUtil
        // already rewritten.
        String result = doFilterImg(this.html);
        result = doFilterA(result);
        if (!isWifi) {
            // replaceAll replaces every occurrence of "img", including any in text or URLs, not
            // only tag names.
            return result.replaceAll("img", "ximg");
        }
        return result;
    }

    @Override
    public List getResources() {
        return this.mResources;
    }

    @Override
    public void init(String html, String imageBaseUrl, int screenW, int screenH) {
        this.html = html;
        this.imageBaseUrl = imageBaseUrl;
        this.screenW = screenW;
        this.screenH = screenH;
        // A new list per init means getResources reports only the ids from the fragment last
        // filtered; calling filter without init returns null because html is still null.
        this.mResources = new ArrayList();
    }
}
