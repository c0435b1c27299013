/*
 * List adapter for live classes. Rows are recycled through a holder kept in the view's tag, and
 * each bind rewrites the four texts from the map at that position.
 */
package com.evvino.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvino.R;

import java.util.List;
import java.util.Map;

/**
 * Live class rows. Each map holds "name", "teacher", "datetime" (Strings) and "period" (Integer).
 */
public class LiveCourseAdapter extends BaseAdapter
{
	private Context						context;
	/**
	 * Values are Objects: "name" and "datetime" are cast to String, while "teacher" and "period"
	 * are joined into text.
	 */
	private List<Map<String, Object>>	list;

	public LiveCourseAdapter(Context context, List<Map<String, Object>> list)
	{
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			// Passing the parent with false gives the row the parent's layout parameters without
			// attaching it; the ListView attaches it.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_live_course, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.tv_live_course_name = (TextView) convertView.findViewById(R.id.tv_live_course_name);
			holder.tv_live_course_teacher = (TextView) convertView.findViewById(R.id.tv_live_course_teacher);
			holder.tv_live_course_datetime = (TextView) convertView.findViewById(R.id.tv_live_course_datetime);
			holder.tv_live_course_period = (TextView) convertView.findViewById(R.id.tv_live_course_period);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();

		Map<String, Object> course = list.get(position);
		// A non-String value under "name" or "datetime" makes the cast throw ClassCastException.
		holder.tv_live_course_name.setText((String) course.get("name"));
		holder.tv_live_course_teacher.setText("老师：" + course.get("teacher"));
		holder.tv_live_course_datetime.setText((String) course.get("datetime"));
		// String joining accepts any type, so a period of Integer 3 shows "课时：3".
		holder.tv_live_course_period.setText("课时：" + course.get("period"));

		return convertView;
	}

	class ViewHolder
	{
		public TextView	tv_live_course_name;
		public TextView	tv_live_course_teacher;
		public TextView	tv_live_course_datetime;
		public TextView	tv_live_course_period;
	}
}
