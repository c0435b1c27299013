/*
 * Shows a learning report for the current chapter: once the views are injected, it posts a request
 * and fills the user header and the word and sentence statistics from the JSON response. The
 * response is turned into a ReportDataBean with Gson; drawUserInfo shows the name, avatar, score
 * and completion rate. The two statistics cards are hidden when the summary is empty and shown
 * with their counts otherwise. A failed request only shows a toast.
 */
package com.evvino.activity;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectListener;
import com.android.pc.ioc.inject.InjectMethod;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.view.listener.OnClick;
import com.bumptech.glide.Glide;
import com.evvino.R;
import com.evvino.application.App;
import com.evvino.common.ReportDataBean;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

@InjectLayer(com.evvino.R.layout.activity_report)
public class ReportActivity extends Activity {
    @InjectView(R.id.card_report_word)
    CardView card_report_word;
    @InjectView(R.id.card_report_sentence)
    CardView card_report_sentence;
    @InjectView(R.id.img_report_usericon)
    ImageView img_report_usericon;
    @InjectView(R.id.tv_report_username)
    TextView tv_report_username;
    @InjectView(R.id.tv_report_score)
    TextView tv_report_score;
    @InjectView(R.id.tv_report_performance)
    TextView tv_report_performance;
    @InjectView(R.id.tv_report_type_word)
    TextView tv_report_type_word;
    @InjectView(R.id.tv_report_type_sentence)
    TextView tv_report_type_sentence;
    @InjectView(R.id.tv_report_word_good_count)
    TextView tv_report_word_good_count;
    @InjectView(R.id.tv_report_word_mid_count)
    TextView tv_report_word_mid_count;
    @InjectView(R.id.tv_report_word_low_count)
    TextView tv_report_word_low_count;
    @InjectView(R.id.tv_report_sentence_good_count)
    TextView tv_report_sentence_good_count;
    @InjectView(R.id.tv_report_sentence_mid_count)
    TextView tv_report_sentence_mid_count;
    @InjectView(R.id.tv_report_sentence_low_count)
    TextView tv_report_sentence_low_count;
    /**
     * Taken from the application object, so this request shares that client with the rest of the
     * app.
     */
    private AsyncHttpClient httpClient;
    @InjectInit
    private void init() {
        httpClient = App.app.getHttpClient();
        // Only type 1 is requested here; the value is sent as functionid.
        loadReportData(1);
    }

    @InjectMethod({
            @InjectListener(ids = {R.id.ll_report_back}, listeners = {OnClick.class})
    })
    public void clicks(View v){
        switch (v.getId()){
            case R.id.ll_report_back:
                finish();
                break;
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    public void loadReportData(int type){
        RequestParams params = new RequestParams();
        params.put("action", "reportpress");
        // The chapter id comes from App's current content id, which must be set before this screen
        // opens.
        params.put("chapterid", App.app.getCurrentContentID());
        params.put("fromid", 1);
        params.put("functionid", type);
        // The response handler is created on the UI thread, so its callbacks can update views
        // directly.
        httpClient.post(this, "http://service.app-server.example/service/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is decoded with the platform default charset before Gson parses it.
                String json = new String(responseBody);
                Gson gson = new Gson();
                ReportDataBean bean = gson.fromJson(json, ReportDataBean.class);
                //用户信息展示
                ReportActivity.this.drawUserInfo(bean);
                //数据统计展示
                if (bean.getSummary().isEmpty()) {
                    //所有数据隐藏不展示
                    card_report_word.setVisibility(View.GONE);
                    card_report_sentence.setVisibility(View.GONE);
                }else {
                    ReportDataBean.SummaryBean summayBean = bean.getSummary();
                    card_report_word.setVisibility(View.VISIBLE);
                    card_report_sentence.setVisibility(View.VISIBLE);
                    // The word and sentence totals are written into their card titles, and the
                    // good, normal and bad counts go into separate labels.
                    tv_report_type_word.setText("单词总数（" + summayBean.getWordnum() + "个）");
                    tv_report_type_sentence.setText("句子总数（" + summayBean.getSentencenum() + "个）");
                    tv_report_word_good_count.setText("" + summayBean.getWordgood());
                    tv_report_word_mid_count.setText("" + summayBean.getWordnormal());
                    tv_report_word_low_count.setText("" + summayBean.getWordbad());
                    tv_report_sentence_good_count.setText("" + summayBean.getSentencegood());
                    tv_report_sentence_mid_count.setText("" + summayBean.getSentencenormal());
                    tv_report_sentence_low_count.setText("" + summayBean.getSentencebad());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(ReportActivity.this, "报告加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }
    public void drawUserInfo(ReportDataBean dataBean){
        //用户名
        tv_report_username.setText(dataBean.getTruename());
        //用户头像
        Glide.with(this).load(dataBean.getUsericon()).into(img_report_usericon);
        //用户得分
        tv_report_score.setText("" + dataBean.getScore());
        //完成率
        float value = Float.parseFloat(dataBean.getPerformance());
        String finishRate = 100 * (value) + "%";
        tv_report_performance.setText(finishRate);
    }
}
