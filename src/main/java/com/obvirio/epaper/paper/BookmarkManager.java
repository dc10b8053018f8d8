/*
 * Stores, deletes and looks up reading bookmarks for local papers through BookmarkPersistence.
 * Each method builds its own persistence object, opens it, runs one insert, delete or query and
 * closes it, so no connection is held between calls. Queries are Expression equality conditions on
 * bookmark columns; the list methods funnel into the private getBookmarks(Expression).
 */
package com.obvirio.epaper.paper;

import android.content.Context;

import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.db.BookmarkPersistence;
import com.obvirio.epaper.db.DatabaseHelper.BookmarkColumns;
import com.obvirio.epaper.db.Expression;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.reader.Bookmark;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BookmarkManager {
	
	/**
	 * Handed to each new BookmarkPersistence; the only state the manager keeps.
	 */
	private Context context;
	
	public BookmarkManager(Context context){
		this.context = context;
	}
	
	/**
	 * 添加指定的书签
	 * @param bookmark 书签
	 * @return
	 */
	private boolean addBookmark(Bookmark bookmark){
		// A null bookmark is logged and reported as not added, without touching the database.
		if(bookmark == null){
			Log.w("Unexception bookmark null object when add bookmark");
			return false;
		}
		BookmarkPersistence bookmarkPersistence = new BookmarkPersistence(context);
		bookmarkPersistence.open();
		// insert gives the new row id; only an id above zero counts as success.
		long id = bookmarkPersistence.insert(bookmark);
		bookmarkPersistence.close();
		return id > 0;
	}
	
	/**
	 * 根据查询表达式查询书签列表
	 * @param expression 查询表达式
	 * @return
	 */
	private ArrayList getBookmarks(Expression expression){
		// A null expression returns null rather than an empty list, so callers must check for
		// null.
		if(expression == null){
			Log.w("Unexcepted null query expression");
			return null;
		}
		BookmarkPersistence bookmarkPersistence = new BookmarkPersistence(context);
		bookmarkPersistence.open();
		List bookmarkList = bookmarkPersistence.query(expression);
		bookmarkPersistence.close();
		ArrayList<Bookmark> arraylist = null;
		// A null query result stays null and an empty one gives an empty list; each element is
		// cast to Bookmark while copying, so the query must yield Bookmark objects.
		if(bookmarkList != null){
			arraylist = new ArrayList<Bookmark>();
			for(Iterator i = bookmarkList.iterator();i.hasNext();){
				arraylist.add((Bookmark)i.next());
			}
		}
		return arraylist;
	}
	
	/**
	 * 添加指定的书签
	 * @param paper 书籍
	 * @param position 页码位置
	 * @param description 描述
	 * @return
	 */
	public boolean addBookmark(LocalPaperInfo paper, int position, String description){
		Bookmark bookmark = new Bookmark();
		// The paper uuid stored here is the value getBookmarks(paper) and isExistBookmark later
		// match on; percent starts at 0 and the creation time is epoch milliseconds.
		bookmark.setPaperId(paper.getUuid());
		bookmark.setPosition(position);
		bookmark.setPercent(0);
		bookmark.setDescription(description);
		bookmark.setCreateTime(System.currentTimeMillis());
		return addBookmark(bookmark);
	}
	
	/**
	 * 删除指定的书签
	 * @param bookmark 书签
	 * @return
	 */
	public boolean deleteBookmark(Bookmark bookmark){
		if(bookmark == null){
			Log.w("Unexception bookmark null object when delete bookmark");
			return false;
		}
		BookmarkPersistence bookmarkPersistence = new BookmarkPersistence(context);
		bookmarkPersistence.open();
		Expression expression = new Expression();
		// Only the id column is matched, so the passed bookmark must carry the id it was stored
		// with.
		expression.eq(BookmarkColumns.id.toString(), bookmark.getId());
		int effect = bookmarkPersistence.delete(expression);
		bookmarkPersistence.close();
		// effect is the count of deleted rows; zero, as for an id no longer stored, gives false.
		return effect > 0;
	}
	
	/**
	 * 返回所有书签列表
	 * @return
	 */
	public ArrayList getBookmarks(){
		// An Expression with no conditions added is passed, so no column narrows the query.
		return getBookmarks(new Expression());
	}
	
	/**
	 * 根据指定的书籍返回所有的书签列表
	 * @param paper 书籍
	 */
	public ArrayList getBookmarks(LocalPaperInfo paper){
		if(paper == null){
			Log.w("Unexception LocalPaperInfo null object when get bookmark list");
			return null;
		}
		Expression expression = new Expression();
		expression.eq(BookmarkColumns.paperId.toString(), paper.getUuid());
		return getBookmarks(expression);
	}
	
	/**
	 * 判断指定的书签是否存在
	 * @param paper 书籍
	 * @param position 书签所在的页码
	 * @return
	 */
	public boolean isExistBookmark(LocalPaperInfo paper, int position){
		BookmarkPersistence bookmarkPersistence = new BookmarkPersistence(context);
		bookmarkPersistence.open();
		Expression expression = new Expression();
		expression.eq(BookmarkColumns.paperId.toString(), paper.getUuid());
		// Both conditions apply together: a bookmark at position 12 of this paper does not count
		// for position 13.
		expression.eq(BookmarkColumns.position.toString(), position);
		List bookmarkList = bookmarkPersistence.query(expression);
		bookmarkPersistence.close();
		// A null query result counts as no bookmark.
		return bookmarkList == null ? false : bookmarkList.size() > 0;
	}
	
}
