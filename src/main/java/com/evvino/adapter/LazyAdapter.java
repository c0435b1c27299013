package com.evvino.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.android.pc.util.Handler_Inject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * List adapter over dataList: each row is inflated from layout_id, its holder H (the subclass's ViewHolder, whose
 * @InjectView fields are found by name in the row) is kept in the row's tag, and deal() fills the row.
 */
public abstract class LazyAdapter<T, H> extends BaseAdapter {
	protected AbsListView listView;
	protected ArrayList<T> dataList;
	protected int layout_id;

	public LazyAdapter(AbsListView listView, ArrayList<T> dataList, int layout_id) {
		this.listView = listView;
		this.dataList = dataList;
		this.layout_id = layout_id;
	}

	public abstract void deal(T data, H viewHold, int position);

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		H holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(listView.getContext()).inflate(layout_id, parent, false);
			holder = newHolder();
			Handler_Inject.injectViews(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (H) convertView.getTag();
		}
		deal(dataList.get(position), holder, position);
		return convertView;
	}

	// a new H, the second type argument the subclass gives LazyAdapter; an inner class gets this adapter
	@SuppressWarnings("unchecked")
	private H newHolder() {
		Class<?> c = getClass();
		while (c.getSuperclass() != LazyAdapter.class) {
			c = c.getSuperclass();
		}
		Type h = ((ParameterizedType) c.getGenericSuperclass()).getActualTypeArguments()[1];
		Class<?> holderClass = (Class<?>) h;
		try {
			Class<?> outer = holderClass.getEnclosingClass();
			if (outer != null && !Modifier.isStatic(holderClass.getModifiers())) {
				Constructor<?> ctor = holderClass.getDeclaredConstructor(outer);
				ctor.setAccessible(true);
				return (H) ctor.newInstance(this);
			}
			Constructor<?> ctor = holderClass.getDeclaredConstructor();
			ctor.setAccessible(true);
			return (H) ctor.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
