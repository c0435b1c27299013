// Stands in for xUtils 2's Selector (not served by any registry): the same query builder as the ioc framework's,
// which it extends.
package com.lidroid.xutils.db.sqlite;

public class Selector extends com.android.pc.ioc.db.sqlite.Selector {
	private Selector(Class<?> entity) {
		super(entity);
	}

	public static Selector from(Class<?> entity) {
		return new Selector(entity);
	}

	@Override
	public Selector where(String column, String op, Object value) {
		super.where(column, op, value);
		return this;
	}

	@Override
	public Selector and(String column, String op, Object value) {
		super.and(column, op, value);
		return this;
	}

	@Override
	public Selector orderBy(String column, boolean desc) {
		super.orderBy(column, desc);
		return this;
	}

	@Override
	public Selector limit(int limit) {
		super.limit(limit);
		return this;
	}
}
