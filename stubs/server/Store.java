/*
 * The stand-in server's store (part of the stand-in in stubs/server): named tables of rows,
 * each row a list of strings, kept in memory and written to one tab-separated file per table
 * in the store folder, so a restarted server keeps what it was told.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Store {
	private final File dir;
	private final Map<String, List<String[]>> tables = new HashMap<String, List<String[]>>();

	public Store(File dir) {
		this.dir = dir;
		dir.mkdirs();
	}

	/** All rows of a table (a copy). */
	public synchronized List<String[]> rows(String table) {
		return new ArrayList<String[]>(load(table));
	}

	/** The first row whose column col equals value, or null. */
	public synchronized String[] find(String table, int col, String value) {
		for (String[] row : load(table)) {
			if (col < row.length && row[col].equals(value)) return row;
		}
		return null;
	}

	public synchronized void add(String table, String... row) {
		load(table).add(row);
		save(table);
	}

	/** Removes the rows that match; returns how many went. */
	public synchronized int remove(String table, Predicate<String[]> match) {
		List<String[]> rows = load(table);
		int before = rows.size();
		rows.removeIf(match);
		save(table);
		return before - rows.size();
	}

	/** Rewrites the rows of a table after they were changed in place (rows from find()). */
	public synchronized void update(String table, String[] row, int col, String value) {
		row[col] = value;
		save(table);
	}

	private List<String[]> load(String table) {
		List<String[]> rows = tables.get(table);
		if (rows == null) {
			rows = new ArrayList<String[]>();
			File f = new File(dir, table + ".tsv");
			if (f.isFile()) {
				try {
					for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
						if (!line.isEmpty()) rows.add(line.split("\t", -1));
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			tables.put(table, rows);
		}
		return rows;
	}

	private void save(String table) {
		StringBuilder sb = new StringBuilder();
		for (String[] row : tables.get(table)) {
			sb.append(String.join("\t", Arrays.asList(row))).append('\n');
		}
		try {
			Files.write(new File(dir, table + ".tsv").toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
