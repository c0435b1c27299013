// Stands in for xUtils 2's DbUtils (not served by any registry): the same database, tables and mapping as the ioc
// framework's DbUtils, to which it hands every call; failures come out as DbException.
package com.lidroid.xutils;

import android.content.Context;
import android.database.SQLException;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

public class DbUtils {
	private final com.android.pc.ioc.db.sqlite.DbUtils db;

	private DbUtils(com.android.pc.ioc.db.sqlite.DbUtils db) {
		this.db = db;
	}

	public static DbUtils create(Context context) {
		return new DbUtils(com.android.pc.ioc.db.sqlite.DbUtils.create(context));
	}

	public void createTableIfNotExist(Class<?> entity) throws DbException {
		try {
			db.createTableIfNotExist(entity);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	public <T> T findFirst(Selector selector) throws DbException {
		try {
			return db.findFirst(selector);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	public <T> List<T> findAll(Selector selector) throws DbException {
		try {
			return db.findAll(selector);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	/** Updates each entity's row; null is nothing to update. */
	public void updateAll(List<?> entities) throws DbException {
		try {
			db.updateAll(entities);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}
}
