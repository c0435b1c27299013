// Stands in for the android-pc ioc framework's Selector (not served by any registry): a query on one entity
// class, built up as where/and conditions, order and limit; the values are bound as SQL parameters.
package com.android.pc.ioc.db.sqlite;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class Selector {
	final Class<?> entity;
	private final StringBuilder where = new StringBuilder();
	private final List<String> args = new ArrayList<String>();
	private String orderBy;
	private int limit;

	protected Selector(Class<?> entity) {
		this.entity = entity;
	}

	public static Selector from(Class<?> entity) {
		return new Selector(entity);
	}

	/** column op value, e.g. ("book_id", "=", 3); op "in" takes an array of values. */
	public Selector where(String column, String op, Object value) {
		return condition(column, op, value);
	}

	public Selector and(String column, String op, Object value) {
		return condition(column, op, value);
	}

	/** desc true: highest first. */
	public Selector orderBy(String column, boolean desc) {
		orderBy = column + (desc ? " DESC" : " ASC");
		return this;
	}

	public Selector limit(int limit) {
		this.limit = limit;
		return this;
	}

	private Selector condition(String column, String op, Object value) {
		if (where.length() > 0) {
			where.append(" AND ");
		}
		where.append(column).append(' ').append(op).append(' ');
		if ("in".equalsIgnoreCase(op)) {
			where.append('(');
			for (int i = 0; i < Array.getLength(value); i++) {
				where.append(i == 0 ? "?" : ",?");
				args.add(String.valueOf(Array.get(value, i)));
			}
			where.append(')');
		} else {
			where.append('?');
			args.add(String.valueOf(value));
		}
		return this;
	}

	/** The SELECT on table; a max above 0 caps the rows below the selector's own limit. */
	String toSql(String table, int max) {
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table);
		if (where.length() > 0) {
			sql.append(" WHERE ").append(where);
		}
		if (orderBy != null) {
			sql.append(" ORDER BY ").append(orderBy);
		}
		int n = max > 0 && (limit <= 0 || max < limit) ? max : limit;
		if (n > 0) {
			sql.append(" LIMIT ").append(n);
		}
		return sql.toString();
	}

	String[] args() {
		return args.toArray(new String[args.size()]);
	}
}
