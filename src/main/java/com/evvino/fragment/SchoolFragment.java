/*
 * Shows a study dashboard. Once the views are injected, a request returns this month's study time,
 * the values for each weekday and a notice list. These fill two text labels, a notice ListView, a
 * pie chart of the month's time against 28 hours, and a seven-day bar chart. The HTTP callbacks
 * are tied to the request by key 1. Drawing goes through mHandlerUI, which reads the shared fields
 * time and valuesArray when the WM_STUDY_TIME message runs, and RefreshChart posts that message
 * again once init has run. Tapping a notice opens MsgActivity with that row's fields.
 */
package com.evvino.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pc.ioc.app.Ioc;
import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectHttpErr;
import com.android.pc.ioc.inject.InjectHttpOk;
import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.FastHttpHander;
import com.android.pc.ioc.internet.InternetConfig;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnItemClick;
import com.android.pc.util.Handler_Inject;
import com.evvino.R;
import com.evvino.activity.MsgActivity;
import com.evvino.adapter.NoticeListAdapter;
import com.evvino.application.App;
import com.evvino.common.StudyWord;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolFragment extends BaseFragment {

	@InjectView
	BarChart chart1;

	@InjectView
	PieChart chart2;

	@InjectView
	TextView label_tip1;
	
	@InjectView
	TextView label_tip2;

	@InjectView(binders = { @InjectBinder(listeners = OnItemClick.class, method = "clicks") })
	ListView info_list;

	Typeface mTf;

	/**
	 * Notice rows keyed ID, Title, Picture and Time; clicks reads rows by list position, so the
	 * list must stay in step with the adapter built from it.
	 */
	public ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

	/**
	 * The month's study time from the response; the labels show time/60 as minutes and the pie
	 * uses time/3600 as hours, so it is handled as seconds. It stays 0 until a response arrives.
	 */
	public int time = 0;
	
	/**
	 * Per-weekday values, index 0 for Sunday to 6 for Saturday, matching the order of mWeeks;
	 * setData reads all seven.
	 */
	int[] valuesArray = new int[] { 0,0,0,0,0,0,0};

	/**
	 * Set to false by init; RefreshChart redraws only once it is false, that is after the request
	 * has been sent.
	 */
	private Boolean isFirstLoad=true;// 标识是否是第一次加载

	protected String[] mWeeks = new String[] { "Sun.", "Mon.", "Tues.", "Wed.","Thur.", "Fri.", "Sat." };

	public static final int WM_STUDY_TIME=100;

	// 使用message发送信息
	public Handler mHandlerUI = new Handler() {
		// Runs on the looper of the thread that created the fragment and draws both charts from
		// the current time and valuesArray; 28 is the pie target in hours, which the pie value
		// formatter also assumes.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WM_STUDY_TIME://时间
				PieData mPieData = getPieData(2, 28);// 28h饼图信息
				showChart(chart2, mPieData);
				InitBarChart(valuesArray);
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.inflater = inflater;

		View rootView = inflater
				.inflate(R.layout.fragment_school, container, false);

		// Injection binds the @InjectView fields and the list listener to rootView; those fields
		// stay null before this call.
		Handler_Inject.injectFragment(this, rootView);

		return rootView;
	}

	/**
	 * Runs after injection. It sends the GET whose answer comes back in resultOk or resultErr,
	 * then shows the local count of completed words in label_tip2.
	 */
	@InjectInit
	private void init() {
		isFirstLoad=false;
		Ioc.getIoc().getLogger().s("子类的初始化");

		InternetConfig config = new InternetConfig();
		config.setSave(false);
		// Key 1 routes the response to the @InjectHttpOk(1) and @InjectHttpErr(1) methods.
		config.setKey(1);

		// A LinkedHashMap keeps the query parameters in insertion order.
		LinkedHashMap<String, String> paHashMap = new LinkedHashMap<String, String>();
		paHashMap.put("flag", "1");
		paHashMap.put("uid", String.valueOf(App.app.getUserID()));
		paHashMap.put("school", "happy");
		FastHttpHander.ajaxGet(
				"http://api.eduapp.example/mobile/interface/notice.jsp?act=category",
				paHashMap, config, this);
		Log.e("FastHttpHander",
				"--------------------------" + String.valueOf(this.getClass()));

		StudyWord word = new StudyWord(getActivity());

		int wordCnt = word.GetAllCompleteWordCnt();
		// A count of 0 shows a prompt to start studying instead of a number.
		if (wordCnt == 0) {
			label_tip2.setText("还没背过单词，\n快去学习吧！");
		} else {
			label_tip2.setText(wordCnt + "个\n背单词总数");
		}

	}

	@InjectHttpOk(1)
	private void resultOk(ResponseEntity response) throws JSONException {
		JSONObject jsonObject = new JSONObject(response.getContentAsString());

		time = jsonObject.getInt("time");

		// The message is only queued here, so the charts are drawn later by mHandlerUI from
		// whatever time and valuesArray hold when it runs.
		Message msg = new Message();
		msg.what = WM_STUDY_TIME;
		mHandlerUI.sendMessage(msg);
		if (time==0) {
			label_tip1.setText("还没有积累学习时间，\n快去学习吧！");
		}else{
			// 100800 seconds is 28 hours, the pie's target, so at or past it the label text
			// changes; for example time 7200 shows 120 minutes.
			if (time >= 100800){
				label_tip1.setText(time/60 + "分钟\n本月学习时间已经突破天际");
			}else{
				label_tip1.setText(time/60 + "分钟\n本月学习时间");
			}
		}

		valuesArray[0] = jsonObject.getInt("sunday");
		valuesArray[1] = jsonObject.getInt("monday");
		valuesArray[2] = jsonObject.getInt("tuesday");
		valuesArray[3] = jsonObject.getInt("wednesday");
		valuesArray[4] = jsonObject.getInt("thursday");
		valuesArray[5] = jsonObject.getInt("friday");
		valuesArray[6] = jsonObject.getInt("saturday");

		JSONArray jsonArray = jsonObject.getJSONArray("data");

		// Cleared first so that a repeated response replaces the rows rather than appending to
		// them.
		list.clear();

		for (int i = 0; i < jsonArray.length(); i++) {
			HashMap<String, String> map = new HashMap<String, String>();

			map.put("ID", jsonArray.getJSONObject(i).getString("ID"));

			map.put("Title", jsonArray.getJSONObject(i).getString("Title"));

			map.put("Picture", jsonArray.getJSONObject(i).getString("Picture"));

			map.put("Time", jsonArray.getJSONObject(i).getString("Time"));

			list.add(map);
		}

		NoticeListAdapter adapter = new NoticeListAdapter(info_list, list,
				R.layout.notice_list);
		info_list.setAdapter(adapter);

	}

	/**
	 * Any failure of the request with key 1 only shows a toast; the labels and charts keep their
	 * last state.
	 */
	@InjectHttpErr(1)
	private void resultErr(ResponseEntity response) {
		Toast.makeText(activity, "通信失败！", Toast.LENGTH_SHORT).show();
	}

	/**
	 * position indexes list directly, so this relies on the adapter showing list in the same
	 * order; the Time field is not passed on.
	 */
	public void clicks(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), MsgActivity.class);
		intent.putExtra("ID", list.get(position).get("ID"));
		intent.putExtra("Title", list.get(position).get("Title"));
		intent.putExtra("Picture", list.get(position).get("Picture"));
		startActivity(intent);
	}

	/**
	 * Lets the host redraw the charts from stored values; before init has run, isFirstLoad is true
	 * and nothing is posted.
	 */
	public void RefreshChart()
	{
		if(isFirstLoad==false)
		{
			Message msg=new Message();
			msg.what=WM_STUDY_TIME;
			mHandlerUI.sendMessage(msg);
		}

	}
	/**
	 * Configures chart1 with no zoom, the x-axis at the bottom and labels on the left axis only,
	 * then loads the seven values through setData; it runs again on every WM_STUDY_TIME message
	 * and reloads the font asset each time.
	 */
	private void InitBarChart(int[] valuesArray) {
		chart1.setScaleEnabled(false);

		chart1.setDrawBarShadow(false);

		chart1.setDrawValueAboveBar(true);

		chart1.setDescription("");

		// 枚举柱状旁的值
		chart1.setMaxVisibleValueCount(60);

		chart1.setPinchZoom(false);

		// 背景线
		chart1.setDrawGridBackground(false);

		mTf = Typeface.createFromAsset(App.app.getAssets(), "font/courbd.ttf");

		XAxis xl = chart1.getXAxis();
		xl.setPosition(XAxis.XAxisPosition.BOTTOM);
		xl.setTypeface(mTf);
		xl.setDrawGridLines(false);
		xl.setSpaceBetweenLabels(2);

		ValueFormatter formater = new ValueFormatter() {

			@Override
			public String getFormattedValue(float value) {
				// Divides by 60 and rounds to two decimals: 150 becomes 2.5, and 100 becomes
				// round(166.67)/100 = 1.67.
				return String.valueOf(Math.round(value * 1.0 / 60 * 100) / 100f);
			}
		};

		YAxis leftAxis = chart1.getAxisLeft();
		leftAxis.setTypeface(mTf);
		leftAxis.setLabelCount(10, false);
		leftAxis.setValueFormatter(formater);
		leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
		leftAxis.setSpaceTop(15f);

		YAxis rightAxis = chart1.getAxisRight();
		rightAxis.setDrawLabels(false);
		rightAxis.setDrawGridLines(false);
		rightAxis.setTypeface(mTf);
		rightAxis.setLabelCount(10, false);
		rightAxis.setSpaceTop(15f);

		Legend l = chart1.getLegend();
		l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
		l.setForm(Legend.LegendForm.SQUARE);
		l.setFormSize(9f);
		l.setTextSize(11f);
		l.setXEntrySpace(4f);

		setData(7,valuesArray);
	}

	/**
	 * Builds one bar per day with x index i, labelled mWeeks[i % 7]; count must not exceed 7
	 * because valuesArray has seven slots.
	 */
	private void setData(int count, int[] valuesArray) {

		ArrayList<String> xVals = new ArrayList<String>();

		for (int i = 0; i < count; i++) {
			xVals.add(mWeeks[i % 7]);
		}

		ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();

		for (int i = 0; i < count; i++) {
			int val = (int) valuesArray[i];
			yVals1.add(new BarEntry(val, i));
		}

		ValueFormatter f = new ValueFormatter() {

			@Override
			public String getFormattedValue(float value) {
				// Uses the same scaling as the axis labels, so bar values and the axis agree; for
				// example 90 shows 1.5.
				return String.valueOf(Math.round(value / 60 * 100) / 100f);
			}
		};
		BarDataSet set1;

		// create a dataset and give it a type
		set1 = new BarDataSet(yVals1, "本周学习情况，单位（min）");
		set1.setBarSpacePercent(35f);
		set1.setValueFormatter(f);

		ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
		dataSets.add(set1);

		BarData data = new BarData(xVals, dataSets);
		data.setValueTextSize(10f);
		data.setValueTypeface(mTf);

		chart1.setData(data);
		chart1.animateXY(1000, 1000);
	}

	private void showChart(PieChart pieChart, PieData pieData) {
		pieChart.setHoleColorTransparent(true);
		pieChart.setHoleRadius(50f);
		pieChart.setTransparentCircleRadius(54f);
		// Calendar.MONTH counts from 0, so adding 1 gives 1 to 12 for the centre text.
		int m_nTodayMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
		pieChart.setDescription("");
		pieChart.setDrawCenterText(true);
		pieChart.setDrawHoleEnabled(true);
		pieChart.setRotationAngle(90);
		pieChart.setRotationEnabled(true);
		// With percent values on, the pie value formatter receives each slice's share in percent,
		// not its hours.
		pieChart.setUsePercentValues(true);
		pieChart.setCenterText(m_nTodayMonth + "月");
		pieChart.setData(pieData);
		Legend mLegend = pieChart.getLegend(); // 设置比例图
		mLegend.setPosition(Legend.LegendPosition.LEFT_OF_CHART);
		mLegend.setForm(Legend.LegendForm.LINE);
		mLegend.setFormSize(0f);
		mLegend.setXEntrySpace(15f);// 设置比例块之间的间距
		mLegend.setYEntrySpace(1f);
		pieChart.animateXY(1000, 1000);
	}

	/**
	 * Builds the pie data of this month's study time against a target of
	 * {@code range} hours.
	 */
	private PieData getPieData(int count, float range) {
		ArrayList<String> xValues = new ArrayList<String>();
		// Two blank labels, so the slices show no x text.
		xValues.add("");
		xValues.add("");
		ArrayList<Entry> yValues = new ArrayList<Entry>();
		// 目标完成情况
		double quater1, quarter2;
		// Clamps studied hours to range so the remainder slice never goes negative: with range 28,
		// time 36000 gives slices of 10 and 18, and time 108000 gives 28 and 0.
		if ((time / 3600.0) > range) {
			quater1 = range;
		} else {
			quater1 = (time / 3600.0);
		}
		quarter2 = range - quater1;
		yValues.add(new Entry((float) quater1, 0));
		yValues.add(new Entry((float) quarter2, 1));
		PieDataSet pieDataSet = new PieDataSet(yValues, "");
		pieDataSet.setSliceSpace(0f);
		ValueFormatter f = new ValueFormatter() {

			@Override
			public String getFormattedValue(float value) {
				// Turns the percent back into hours using 28, matching the range the handler
				// passes: 10 of 28 hours is 35.71%, and 35.71*28/100 rounds to 10.0h. The text is
				// empty when no time is stored or a slice is 0.
				return (time == 0 ? "" : (value == 0 ? "" : Math
						.round(value * 28.0 / 100.0 * 100.0) / 100f + "h"));
			}
		};
		pieDataSet.setValueFormatter(f);
		// Colours apply in entry order, so the first goes to the studied slice and the second to
		// the remainder.
		ArrayList<Integer> colors = new ArrayList<Integer>();

		// 饼图颜色
		colors.add(Color.rgb(248, 231, 28));
		colors.add(Color.rgb(95, 163, 242));

		pieDataSet.setColors(colors);
		final float mShiftPercent = 0f;
		// 按屏幕密度缩放选中偏移量
		float density = (getResources().getDisplayMetrics().densityDpi / 320f);
		// With mShiftPercent at 0 the product is 0 at any density, so a selected slice does not
		// move out.
		float selectionShift = mShiftPercent * density;
		pieDataSet.setSelectionShift(selectionShift);

		PieData pieData = new PieData(xValues, pieDataSet);
		return pieData;
	}

}
