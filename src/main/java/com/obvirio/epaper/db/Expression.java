/*
 * Builds the where-clause that LocalPaperPersistence passes to SQLite as its selection, from
 * equality terms on columns.
 */
package com.obvirio.epaper.db;

import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A where-clause of equality terms joined by AND. With no terms it selects every row.
 */
public class Expression {

	private final List<String> terms = new ArrayList<String>();

	public Expression() {
	}

	/**
	 * Adds column=value; numbers as they are, booleans as 1/0, other values as escaped SQL strings.
	 */
	public Expression eq(String column, Object value) {
		String sqlValue;
		// A null value becomes IS NULL, because column=NULL never matches in SQL.
		if (value == null) {
			terms.add(column + " IS NULL");
			return this;
		} else if (value instanceof Number) {
			sqlValue = value.toString();
		} else if (value instanceof Boolean) {
			sqlValue = ((Boolean) value).booleanValue() ? "1" : "0";
		} else {
			// sqlEscapeString wraps the text in single quotes and doubles inner quotes: "a'b"
			// becomes 'a''b'.
			sqlValue = DatabaseUtils.sqlEscapeString(value.toString());
		}
		terms.add(column + "=" + sqlValue);
		// Returns this so terms chain: eq("msgId", "a'b").eq("isRead", true) gives msgId='a''b'
		// AND isRead=1.
		return this;
	}

	/**
	 * The where-clause, or null (all rows) when there are no terms.
	 */
	public String toSql() {
		if (terms.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < terms.size(); i++) {
			if (i > 0) {
				sb.append(" AND ");
			}
			sb.append(terms.get(i));
		}
		return sb.toString();
	}
}
