/*
 * A table of Cache rows: open, query by Expression, insert, update by key, merge and delete.
 */
package com.obvirio.epaper.db;

import com.obvirio.epaper.cache.Cache;

import java.util.List;

/**
 * A table of Cache objects.
 */
public interface CachePersistence {

	void open();

	void close();

	String getTableName();

	long insert(Cache cache);

	int delete(Expression expression);

	List query(Expression expression);

	int update(String key, Cache cache);

	int update(String key, Cache cache, String[] fields);

	int merge(Cache cache);
}
