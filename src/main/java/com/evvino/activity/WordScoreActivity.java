/*
 * Shows a learner's results after a word group: a star rating and word counts for the group just
 * studied, and on request a day or month report with a combined line and column chart fetched from
 * the server. initScores reads the word list and the mastered count from the launching intent's
 * extras. Both initScores and the tab click handler call getTodayReport, which fetches the report
 * once and caches it in jsonTodayReport. List and chart changes go through mHandler messages: 1
 * and 2 switch the word list's adapter between the group words and the report words, and 3 and 4
 * draw the day or month chart through loadDayScore and initDataLine. Leaving ends the activity
 * with RESULT_CANCELED (back) or RESULT_OK (next group), and both results carry the "result"
 * extra.
 */
package com.evvino.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectListener;
import com.android.pc.ioc.inject.InjectMethod;
import com.android.pc.ioc.inject.InjectResume;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.view.listener.OnClick;
import com.evvino.R;
import com.evvino.adapter.WordListAdapter;
import com.evvino.application.App;
import com.evvino.application.StringHandler;
import com.evvino.common.WordData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.ComboLineColumnChartData;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.view.ComboLineColumnChartView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分组成绩
 */

@InjectLayer(R.layout.activity_word_score)
public class WordScoreActivity extends CustomActivity {

    public String id;
    public String img;
    public String m_strSavePath;
    /**
     * Format templates that String.format fills with a word count in initScores.
     */
    private static final String WORD_HINT_FAMILIAR = "您已掌握%d个单词";
    private static final String WORD_HINT_UNFAMILIAR = "%d个单词不熟悉";
    private static final String WORD_HINT_CUR_GROUP  = "本组%d个单词";

    /**
     * Words of the group just studied, filled from the intent extras by WordData.bundleToMapList
     * and shown by message 1.
     */
    public ArrayList<HashMap<String, String>> groupList = new ArrayList<HashMap<String, String>>();
    /**
     * Words from the server report, rebuilt by loadWordList and shown by message 2.
     */
    public ArrayList<HashMap<String, String>> todayList = new ArrayList<HashMap<String, String>>();

    @InjectView(R.id.group_score) TextView   group_score;
    @InjectView(R.id.today_score) TextView   today_score;
    @InjectView(R.id.month_score) TextView   month_score;
    @InjectView(R.id.layout_next_group) RelativeLayout  layout_next_group;
    @InjectView(R.id.layout_score)  LinearLayout layout_score;
    @InjectView(R.id.layout_chat)   LinearLayout layout_chat;
    @InjectView(R.id.img_score_3)   ImageView    img_score_3;
    @InjectView(R.id.img_score_2)   ImageView    img_score_2;
    @InjectView(R.id.img_score_1)   ImageView    img_score_1;
    @InjectView(R.id.tv_score_3)    TextView     tv_score_3;
    @InjectView(R.id.tv_score_2)    TextView     tv_score_2;
    @InjectView(R.id.tv_score_1)    TextView     tv_score_1;
    @InjectView(R.id.info_list)     ListView     info_list;
    @InjectView(R.id.line_chart)    ComboLineColumnChartView line_chart;
    @InjectView(R.id.tv_chart_hint_1)   TextView tv_chart_hint_1;
    @InjectView(R.id.tv_chart_hint_2)   TextView tv_chart_hint_2;
    @InjectView(R.id.tv_chart_hint_3)   TextView tv_chart_hint_3;

    /**
     * Study mode read from the extra "(t)" (default 1); sent as the "option" request parameter and
     * copied into each report word item.
     */
    private int typeMode =1;

    /**
     * X-axis labels, rebuilt by initDataLine on each chart draw; loadDayScore attaches them to the
     * bottom axis only after initDataLine has filled them.
     */
    private List<AxisValue> mAxisXValues = new ArrayList<AxisValue>();
    /**
     * Cached server report, null until the first response arrives; the day chart and the month
     * chart both read it.
     */
    private JSONObject jsonTodayReport = null;

    /**
     * 0 means never requested, 1 means a request is in flight, 2 means the report is loaded and
     * cached.
     */
    private int reportState = 0;
    /**
     * Message code of the chart to draw once data is available: 3 for day, 4 for month.
     */
    private int reportId = 0;

    /**
     * 处理线程，根据消息内容升级界面
     */
    public Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Phonetic font loaded from assets on every message and passed to the list adapter for
            // the word rows.
            Typeface type = Typeface.createFromAsset(getAssets(), "font/kingsoft_phonetic_ue.ttf");

            // Codes 1 and 2 swap the list between group words and report words; 3 and 4 draw the
            // day or month chart; other codes are ignored.
            switch (msg.what) {
                case 1:
                    WordListAdapter adapter = new WordListAdapter(info_list, groupList, R.layout.word_list, type);
                    info_list.setAdapter(adapter);
                    break;
                case 2: {
                    WordListAdapter adapter1 = new WordListAdapter(info_list, todayList, R.layout.word_list, type);
                    info_list.setAdapter(adapter1);
                    break;
                }
                case 3: {    // 当日报告
                    try {
                        // The day chart uses day_score and latest_day with month-day labels;
                        // pre_date seeds the values plotted for days with no entry.
                        loadDayScore(jsonTodayReport.getJSONArray("day_score"), jsonTodayReport.getJSONArray("latest_day"), "M-dd", jsonTodayReport.getString("pre_date"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 4: {    // 当月报告
                    try {
                        // The month chart uses the month arrays with month labels; pre_month seeds
                        // the values for months with no entry.
                        loadDayScore(jsonTodayReport.getJSONArray("month_score"), jsonTodayReport.getJSONArray("latest_month"), "M月", jsonTodayReport.getString("pre_month"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };


    @InjectInit
    private void init()
    {
        initScores();
    }

    @InjectResume
    private void resume()
    {

    }

    /**
     * Pairs the words and meanings arrays by the same outer and inner index. Outer indices 0 and 1
     * are skipped, and a null or unmatched entry on either side is dropped.
     */
    private void loadWordList(JSONArray jsonWords, JSONArray jsonMeans) throws JSONException{
        HashMap<String, String> wordItem;
        todayList.clear();
        for (int i=2; i < jsonWords.length(); i++) {
            String state;
            if (jsonMeans.length() > i && jsonWords.isNull(i) == false && jsonMeans.isNull(i)==false) {
                JSONArray arrayWust = jsonWords.getJSONArray(i);
                JSONArray arrayMeans = jsonMeans.getJSONArray(i);
                for (int j=0; j < arrayWust.length(); j++){
                    if (arrayMeans.length() > j && arrayWust.isNull(j) == false && arrayMeans.isNull(j)==false){
                        wordItem = new HashMap<String, String>();
                        wordItem.put("eng",arrayWust.getString(j));
                        wordItem.put("chi",arrayMeans.getString(j));
                        wordItem.put("pho","");
                        wordItem.put("mp3","");
                        wordItem.put("content", "");
                        // The state falls as the outer index rises: i=2 gives 24, i=5 gives 12,
                        // i=8 gives 0.
                        state = "" + (8-i)*4;
                        wordItem.put("state", state);
                        wordItem.put("option", "" + typeMode);
                        todayList.add(wordItem);
                    }
                }
            }
        }
    }

    /**
     * initDataLine must run first because it fills the lines, the columns and mAxisXValues; only
     * then are the axes attached and the data handed to the chart view.
     */
    private void loadDayScore(JSONArray jsonDayScore, JSONArray jsonLatestDay, String dateFormat, String preDate) throws JSONException{

        final ComboLineColumnChartData data = new ComboLineColumnChartData();

        initDataLine(jsonDayScore, jsonLatestDay, data, dateFormat, preDate);
        //设置数值标签的字体颜色为黑色
        data.setValueLabelsTextColor(Color.BLACK);
        //设置数值标签的字体大小
        data.setValueLabelTextSize(25);
        //设置x、y轴
        Axis axisX = new Axis().setHasLines(true);
        Axis axisY = new Axis().setHasLines(true);
        axisX.setValues(mAxisXValues);
        axisY.setTextColor(getResources().getColor(R.color.color_text6));
        axisY.setTextColor(Color.BLACK);
        data.setAxisYLeft(axisY);
        data.setAxisXBottom(axisX);

        line_chart.setComboLineColumnChartData(data);

        // Drawing a chart always swaps the score panel for the chart panel.
        layout_score.setVisibility(View.GONE);
        layout_chat.setVisibility(View.VISIBLE);
    }

    /**
     * Wraps the given lines in line chart data with grid-lined axes named for time and word count.
     */
    public static LineChartData initLineCharData(List<Line> dataLine) {
        LineChartData lineCharData = new LineChartData(dataLine);
        Axis axisX = new Axis().setHasLines(true);
        Axis axisY = new Axis().setHasLines(true);
        axisX.setName("时间");
        axisY.setName("单词数");

        lineCharData.setAxisYLeft(axisY);
        lineCharData.setAxisXBottom(axisX);
        lineCharData.setLines(dataLine);
        return lineCharData;
    }

    /**
     * 组装折线、柱状图数据及 X 轴标签
     */
    private List<Line> initDataLine(JSONArray jsonDayScore, JSONArray jsonLatestDay, final ComboLineColumnChartData comboLineColumnChartData, String dateFormat, String preDate) throws JSONException{

        // Two line series and one stacked column per x position. Each score entry is a
        // comma-separated string whose fields 0 to 3 are the selected count, the total, a start
        // value and a selected-day value.
        List<Line> lineList = new ArrayList<Line>();
        List<PointValue> pointValueList = new ArrayList<PointValue>();
        List<PointValue> pointValueList1 = new ArrayList<PointValue>();
        List<Column> listColumn = new ArrayList<Column>();

        // Cleared so that labels from an earlier day or month draw do not pile up.
        mAxisXValues.clear();
        // At most six points, and never more than the shorter of the score and date arrays.
        int score_items= jsonDayScore.length();
        if (score_items > jsonLatestDay.length()) {
            score_items = jsonLatestDay.length();
        }
        if (score_items>6){
            score_items=6;
        }
        String[] strArray;
        int start = 0;
        int day_select =0;
        // Seeded from fields 2 and 3 of preDate, so a null entry in the first position still has
        // values to plot. A later null entry reuses the last parsed values.
        strArray  = preDate.split(",");
        start = Integer.valueOf(strArray[2]);
        day_select = Integer.valueOf(strArray[3]);
        // Runs backwards so that array index 0 ends up on the right: with 3 items, i=2 goes to
        // x=0, i=1 to x=1 and i=0 to x=2.
        for (int i = score_items-1; i >=0; --i) {
            List<SubcolumnValue> subColumnValueList = new ArrayList<SubcolumnValue>();
            if (jsonDayScore.isNull(i)==false){
                strArray = jsonDayScore.getString(i).split(",");
                int style_select = Integer.valueOf(strArray[0]);
                int style_total = Integer.valueOf(strArray[1]);
                start = Integer.valueOf(strArray[2]);
                day_select = Integer.valueOf(strArray[3]);
                pointValueList.add(new PointValue(score_items-i-1, start));
                pointValueList1.add(new PointValue(score_items-i-1, day_select));
                // The total is stacked first, then the selected count, each in its own colour.
                subColumnValueList.add(new SubcolumnValue(style_total,getResources().getColor(R.color.color_column1)));
                subColumnValueList.add(new SubcolumnValue(style_select,getResources().getColor(R.color.color_column2)));
                listColumn.add(new Column(subColumnValueList).setHasLabelsOnlyForSelected(true));
            } else {
                pointValueList.add(new PointValue(score_items - i - 1, start));
                pointValueList1.add(new PointValue(score_items - i - 1, day_select));
                // An empty column is still added so that column positions stay aligned with the x
                // positions.
                listColumn.add(new Column(subColumnValueList).setHasLabelsOnlyForSelected(true));
            }
            try {
                // Dates arrive as yyyy-MM-dd and are reformatted with the caller's pattern. If
                // parsing fails, that x position gets no label.
                String day_str = jsonLatestDay.getString(i);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                long lcc_time = sdf.parse(day_str).getTime();
                String showTimeStr =  new SimpleDateFormat(dateFormat).format(new Date(lcc_time));
                mAxisXValues.add(new AxisValue(score_items-i-1).setLabel(showTimeStr));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        //组装折线
        Line line1 = new Line(pointValueList1);
        // The orange series plots the selected-day values (field 3).
        line1.setColor(getResources().getColor(R.color.color_orange));
        //设置折线图形为圆圈（其他-SQUARE(方点)、DIAMOND()）
        line1.setShape(ValueShape.CIRCLE);
        //设置折线的厚度
        line1.setStrokeWidth(1);
        // Value labels appear only for the point the user selects.
        line1.setHasLabelsOnlyForSelected(true);
        //改变点的半径
        line1.setPointRadius(3);
        lineList.add(line1);

        //组装折线
        Line line6 = new Line(pointValueList);
        // The black series holds the start values (field 2).
        line6.setColor(Color.BLACK);
        //设置折线图形为圆圈（其他-SQUARE(方点)、DIAMOND()）
        line6.setShape(ValueShape.CIRCLE);
        //设置折线的厚度
        line6.setStrokeWidth(1);
        line6.setHasLabelsOnlyForSelected(true);

        // The columns fill 60% of each slot's width.
        ColumnChartData columnChartData = initColumnCharData(listColumn);
        columnChartData.setColumns(listColumn);
        columnChartData.setFillRatio(0.6f);

        // The columns and the lines share one combo data object, which loadDayScore then gives its
        // axes.
        comboLineColumnChartData.setColumnChartData(columnChartData);

        LineChartData lineCharData = initLineCharData(lineList);
        comboLineColumnChartData.setLineChartData(lineCharData);

        return lineList;
    }

    //柱状图
    public ColumnChartData initColumnCharData(List<Column> dataLine) {
        ColumnChartData columnData = new ColumnChartData(dataLine);
        return columnData;
    }

    /**
     * Only the first call sends a request. While it is in flight, a call only updates reportId, so
     * the response draws whichever chart was asked for last. Once the report is loaded, a call
     * replays message 2 and reportId against the cached report.
     */
    private void getTodayReport(int re){
        reportId = re;
        if (reportState > 0){
            if (reportState==2) {  // 今日报告已获取
                mHandler.sendEmptyMessage(2);
                mHandler.sendEmptyMessage(reportId);
            }
        } else {
            reportState = 1;
            App.getHttp("http://words.example/service/", new StringHandler() {
                @Override
                public void onJSONObject(JSONObject jsonObject) throws JSONException {

                    // The report word list is built before message 2 is sent, so the adapter has
                    // data when the message is handled.
                    loadWordList(jsonObject.getJSONArray("words"), jsonObject.getJSONArray("means"));
                    Log.i("com.evvino", "get_today_report=" + jsonObject);
                    mHandler.sendEmptyMessage(2);
                    mHandler.sendEmptyMessage(reportId);
                    jsonTodayReport = jsonObject;
                    Log.i("com.evvino", "jsonTodayReport=" + jsonTodayReport);
                    reportState = 2;
                }
            }, "action", "user_today_report", "option", "" + typeMode);
        }
    }

    /**
     * The star images and count texts are set only when the group has words. An empty group
     * returns early into the day report.
     */
    private void initScores() {
        Bundle bundle = null;
        Intent intent = getIntent();
        bundle = intent.getExtras();
        groupList.clear();
        int score_1=0,score_3=0;
        if (bundle != null) {
            // "(c)" is the mastered count, and the unfamiliar count is the list size minus it.
            // With no extras both counts stay 0.
            typeMode = bundle.getInt("(t)", 1);
            WordData.bundleToMapList(bundle, groupList, typeMode);
            score_3 = groupList.size();
            score_1 = bundle.getInt("(c)");    // 掌握个数
            score_3 = score_3-score_1;  // 不熟悉个数
            // With no group words, the group tab is hidden and the day report is opened directly.
            if (groupList.size() <= 0){
                layout_next_group.setVisibility(View.GONE);
                group_score.setVisibility(View.GONE);

                getTodayReport(3);
                setTagView(today_score.getId());

                layout_score.setVisibility(View.GONE);
                layout_chat.setVisibility(View.VISIBLE);

                return;
            }
        }

        // The third star is lit when nothing is unfamiliar, the second when unfamiliar ≤ mastered,
        // the first when at least one word is mastered. For example, 10 words with 6 mastered
        // gives 4 unfamiliar: the third star is dark, the second and first are lit.
        if(score_3==0){
            img_score_3.setImageResource(R.drawable.level_star);
        }else img_score_3.setImageResource(R.drawable.level_star_e);

        if(score_3<=score_1){
            img_score_2.setImageResource(R.drawable.level_star);
        }else img_score_2.setImageResource(R.drawable.level_star_e);

        if(score_1>0){
            img_score_1.setImageResource(R.drawable.level_star);
        }else img_score_1.setImageResource(R.drawable.level_star_e);

        // The total is mastered plus unfamiliar, which equals the group size when extras are
        // present.
        tv_score_1.setText(String.format(WORD_HINT_CUR_GROUP, (score_1+score_3)));
        tv_score_2.setText(String.format(WORD_HINT_FAMILIAR, score_1));
        // Each hint is shown only when its count is above zero.
        tv_score_2.setVisibility((score_1>0)?View.VISIBLE:View.GONE);
        tv_score_3.setText(String.format(WORD_HINT_UNFAMILIAR, score_3));
        tv_score_3.setVisibility((score_3>0)?View.VISIBLE:View.GONE);
        mHandler.sendEmptyMessage(1);
    }

    @InjectMethod({
            @InjectListener(ids = {
                     R.id.btn_back,
                    R.id.group_score,
                    R.id.today_score,
                    R.id.month_score,
                    R.id.next_group,
            }, listeners = OnClick.class)
    })
    private void click(View v)
    {
        // The group tab shows the group words and the score panel. The today and month tabs
        // request the report with chart code 3 or 4 and highlight their tab.
        switch (v.getId()) {
            case R.id.btn_back:
                OnBack();
                break;

            case R.id.group_score:
                mHandler.sendEmptyMessage(1);
                setTagView(v.getId());
                layout_score.setVisibility(View.VISIBLE);
                layout_chat.setVisibility(View.GONE);
                break;
            case R.id.today_score:
                getTodayReport(3);
                setTagView(v.getId());
                layout_score.setVisibility(View.GONE);
                layout_chat.setVisibility(View.VISIBLE);
                break;
           case R.id.month_score:

                getTodayReport(4);
                setTagView(v.getId());
                layout_score.setVisibility(View.VISIBLE);
                layout_chat.setVisibility(View.GONE);
                break;
            case R.id.next_group:
                OnNextGroup();
                break;
        }
    }

    /**
     * The tab whose view id matches is disabled and orange; the others are enabled in the normal
     * text colour. The chart hints use day wording only for the today tab, and any other id gets
     * month wording.
     */
    private void setTagView(int id)
    {
        today_score.setEnabled( id != today_score.getId() );
        group_score.setEnabled( id != group_score.getId() );
        month_score.setEnabled( id != month_score.getId());

        today_score.setTextColor( id != today_score.getId() ? getResources().getColor(R.color.color_text1)
                : getResources().getColor(R.color.color_orange));
        group_score.setTextColor( id != group_score.getId() ? getResources().getColor(R.color.color_text1)
                : getResources().getColor(R.color.color_orange) );
        month_score.setTextColor( id != month_score.getId() ? getResources().getColor(R.color.color_text1)
                : getResources().getColor(R.color.color_orange) );

       tv_chart_hint_1.setText(id == today_score.getId() ? "当日掌握单词数" : "当月掌握单词数");
        tv_chart_hint_2.setText(id == today_score.getId() ? "当日未熟练单词数" : "当月未熟练单词数");

    }


    /**
     * Back returns RESULT_CANCELED and next group returns RESULT_OK with the same "result" extra,
     * so the caller tells them apart by the result code.
     */
    public void OnBack() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("result", "new group");
        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }

    public void OnStudy() {
    }

    public void OnNextGroup(){
        Intent resultIntent = new Intent();
        resultIntent.putExtra("result", "new group");
        // RESULT_OK with the "result" extra tells the caller to continue with a new group.
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registers this activity with App as the one currently on screen, on every resume.
        App.setCurrentShownActivity(this);
    }
}
