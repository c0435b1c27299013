/*
 * Shows the current chapter's ranking in two pager tabs, by time and by score, plus the user's own
 * rank, score and share beaten, a playable recording and WeChat sharing. init requests the "time"
 * list; its success adds a page and chains the "score" request, whose success adds the second
 * page, fills the user info and sets the pager adapter, so page 0 is time and page 1 is score.
 * Playback is prepared on a background thread in playMedia; mediaPlayer is shared with the UI
 * thread and guarded by the activity's monitor, while playing is volatile. The handler swaps the
 * record icon between still and animated images, and closeMedia releases the player on every exit
 * path.
 */
package com.evvino.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.evvino.common.Common;
import com.evvino.common.RankDataBean;
import com.evvino.common.SharePopupWindow;
import com.evvino.common.WXUtil;
import com.evvino.fragment.RankStudyFragment;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

@InjectLayer(R.layout.activity_rank)
public class RankActivity extends FragmentActivity {
	/**
	 * Sent as functionid and also used by drawUserInfo to hide sharing and playback; being static,
	 * the value is shared by all instances of this activity.
	 */
	public static int Rank_Type = 1;
	private ViewPager pager_rank;
	@InjectView(R.id.img_rank_usericon)
	ImageView img_rank_usericon;
	@InjectView(R.id.img_rank_share)
	ImageView img_rank_share;
	@InjectView(R.id.tv_rank_username)
	TextView tv_rank_username;
	@InjectView(R.id.tv_rank_order)
	TextView tv_rank_order;
	@InjectView(R.id.tv_rank_score)
	TextView tv_rank_score;
	@InjectView(R.id.tv_rank_rate)
	TextView tv_rank_rate;
	@InjectView(R.id.rl_rank_playmyrecord)
	RelativeLayout rl_rank_playmyrecord;
	@InjectView(R.id.img_rank_my_record)
	ImageView img_rank_my_record;
	@InjectView(R.id.rl_rank_orderbytime)
	RelativeLayout rl_rank_orderbytime;
	@InjectView(R.id.view_rank_tag_time)
	View view_rank_tag_time;
	@InjectView(R.id.view_rank_tag_score)
	View view_rank_tag_score;
	@InjectView(R.id.tv_rank_tmp_score)
	TextView tv_rank_tmp_score;
	@InjectView(R.id.tv_rank_tmp_time)
	TextView tv_rank_tmp_time;
	
	private RelativeLayout rl_rank_title;
	
	private AsyncHttpClient httpClient;
	
	/**
	 * Filled in response order (time, then score), and the adapter is given this same list object.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();

	/**
	 * Both stay empty until drawUserInfo runs on a successful "score" response.
	 */
	private String mediaUrl = "";
	private String shareUrl = "";
	
	/**
	 * Replaced by each successful playMedia and set to null once released; every read and write
	 * happens under the activity's lock.
	 */
	private MediaPlayer mediaPlayer = new MediaPlayer();
	private final int PLAY_MY_RECORD_NORMAL = 0;
	private final int PLAY_MY_RECORD_PLAYING = 1;
	
	private Thread thread;
	private Handler handler;
	private String performance = "";
	/**
	 * Volatile because the playback thread and the completion callback write it while clicks reads
	 * it on the UI thread.
	 */
	private volatile boolean playing = false;
	@InjectInit
	protected void init(){
		pager_rank = (ViewPager) findViewById(R.id.pager_rank);
		rl_rank_title = (RelativeLayout) findViewById(R.id.rl_rank_title);
		httpClient = App.app.getHttpClient();
		
		loadRankData("time");
		setListener();
		
		
		initHandler();
	}
	
	/**
	 * 	初始化Handler
	 */
	public void initHandler(){
		// Created without an explicit Looper, so it binds to the thread running init; the
		// background playback thread posts its icon changes here.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case PLAY_MY_RECORD_NORMAL:
					Glide.with(RankActivity.this).load(R.drawable.img_rank_current_record).into(img_rank_my_record);
					break;
				case PLAY_MY_RECORD_PLAYING:
					Glide.with(RankActivity.this).load(R.drawable.img_rank_current_record_gif).into(img_rank_my_record);
					break;

				default:
					break;
				}
			}
		};
	}
	
	
	@InjectMethod(
		{
			@InjectListener(
				listeners = OnClick.class,
				ids = {R.id.rl_rank_playmyrecord, R.id.ll_rank_back, 
						R.id.rl_rank_orderbytime, R.id.img_rank_share, R.id.rl_rank_orderbyscore}
			),
		}		
	)
	public void clicks(View view){
		switch (view.getId()) {
		case R.id.ll_rank_back:
			closeMedia();
			finish();
			break;
		case R.id.img_rank_share:
			View contentView = getLayoutInflater().inflate(R.layout.activity_rank, null);
            //设置弹出popupWindow
			SharePopupWindow popupWindow = new SharePopupWindow(RankActivity.this, new SharePopupWindow.OnItemClickListener() {
				@Override
				public void onShareWeChatFriendClick() {
					share2Wx(false);
				}
				
				@Override
				public void onShareWeChatMomentsClick() {
					share2Wx(true);
				}
			});
            popupWindow.showPopupWindow(contentView);
			break;
		case R.id.rl_rank_playmyrecord:
			// While playing, a tap stops and releases the player under the same lock as
			// closeMedia, then clears the flag and restores the still icon. The null check covers
			// a player that closeMedia already released. Otherwise each tap starts a new thread to
			// prepare and play.
			if(playing){
				synchronized (this) {
					if(mediaPlayer != null) {
						mediaPlayer.stop();
						mediaPlayer.release();
						mediaPlayer = null;
						playing = false;
						handler.sendEmptyMessage(PLAY_MY_RECORD_NORMAL);
					}
				}
			} else {
				thread = new Thread(new Runnable() {
					@Override
					public void run() {
						playMedia();
					}
				});
				thread.start();
			}

			break;
		case R.id.rl_rank_orderbytime:
			// The same highlight styling is repeated in onPageSelected, so a tapped tab and a
			// swiped page look the same.
			pager_rank.setCurrentItem(0, true);
			view_rank_tag_time.setVisibility(View.VISIBLE);
			view_rank_tag_time.setBackgroundColor(Color.parseColor("#1ab1f8"));
			view_rank_tag_score.setVisibility(View.GONE);
			tv_rank_tmp_time.setTextColor(Color.parseColor("#1ab1f8"));
			tv_rank_tmp_score.setTextColor(Color.parseColor("#999999"));
			break;
		case R.id.rl_rank_orderbyscore:
			pager_rank.setCurrentItem(1, true);
			view_rank_tag_score.setVisibility(View.VISIBLE);
			view_rank_tag_score.setBackgroundColor(Color.parseColor("#1ab1f8"));
			view_rank_tag_time.setVisibility(View.GONE);
			tv_rank_tmp_score.setTextColor(Color.parseColor("#1ab1f8"));
			tv_rank_tmp_time.setTextColor(Color.parseColor("#999999"));
			break;
		default:
			break;
		}
	}
	
	/**
	 * 	返回按钮
	 */
	@Override
	public void onBackPressed() {
		closeMedia();
		super.onBackPressed();
	}
	

	/**
	 * 关闭音频
	 */
	public synchronized void closeMedia(){
		// Shares the lock with playMedia's swap, so a player installed concurrently is either
		// released here or refused by the isFinishing check; the playing flag and icon are left
		// unchanged.
		if(mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	protected void onDestroy() {
		closeMedia();
		super.onDestroy();
	}
	
	/**
	 * 	设置滑动监听
	 */
	public void setListener(){
		this.pager_rank.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if(position == 0) {
					view_rank_tag_time.setVisibility(View.VISIBLE);
					view_rank_tag_time.setBackgroundColor(Color.parseColor("#1ab1f8"));
					view_rank_tag_score.setVisibility(View.GONE);
					tv_rank_tmp_time.setTextColor(Color.parseColor("#1ab1f8"));
					tv_rank_tmp_score.setTextColor(Color.parseColor("#999999"));
				} else if (position == 1) {
					view_rank_tag_score.setVisibility(View.VISIBLE);
					view_rank_tag_score.setBackgroundColor(Color.parseColor("#1ab1f8"));
					view_rank_tag_time.setVisibility(View.GONE);
					tv_rank_tmp_score.setTextColor(Color.parseColor("#1ab1f8"));
					tv_rank_tmp_time.setTextColor(Color.parseColor("#999999"));
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
		});
	}
	
	/**
	 * 	播放录音
	 */
	public void playMedia(){
		// Prepares outside the lock, so Back never waits for a slow load; a player loaded after the
		// screen has finished is released.
		MediaPlayer player = new MediaPlayer();
		// Resets the flag and the icon when the recording ends by itself.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
                playing = false;
                handler.sendEmptyMessage(PLAY_MY_RECORD_NORMAL);
			}
		});
		try {
			player.setDataSource(mediaUrl);
			player.prepare();
		} catch (Exception e) {
			player.release();
			handler.sendEmptyMessage(PLAY_MY_RECORD_NORMAL);
			return;
		}
		synchronized (this) {
			// Checked under the same lock that closeMedia takes, so a player that finishes
			// preparing after the screen has begun finishing is not started.
			if (isFinishing()) {
				player.release();
				return;
			}
			// Releases any earlier player before replacing it, so only one is ever held.
			if(mediaPlayer != null){
				mediaPlayer.release();
			}
			mediaPlayer = player;
			mediaPlayer.start();
			playing = true;
		}
		// Sent after the lock is released; the handler runs the icon change on its own thread.
		handler.sendEmptyMessage(PLAY_MY_RECORD_PLAYING);
	}
	
	/**
	 * 	加载排名模块数据
	 */
	public void loadRankData(final String orderBy){
		RequestParams params = new RequestParams();
		params.put("action", "toplistpressproduct");
		params.put("chapterid", App.app.getCurrentContentID());
		params.put("fromid", 1);
		params.put("functionid", Rank_Type);		
		params.put("orderby", orderBy);
		httpClient.post(this, "http://service.example/service/", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String json = new String(responseBody);
				Gson gson = new Gson(); 
				
				RankDataBean rankDataBean = gson.fromJson(json, RankDataBean.class);
				// Only code 0 adds a page; on any other code the chain stops, no adapter is set,
				// and the pager stays empty.
				if(rankDataBean.getCode() == 0){
					RankDataBean.CountdataBean countData = rankDataBean.getCountdata();
					List<RankDataBean.DataBean> dataBean = rankDataBean.getData();
					fragments.add(RankStudyFragment.newInstance(dataBean));

					// The user panel is filled only from the "score" response's countdata, and the
					// adapter is set only once both pages exist.
					if(orderBy.equals("score")){
						drawUserInfo(countData);

						FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager(), fragments);
						pager_rank.setAdapter(adapter);
					}else{
						loadRankData("score"); //调取下一标签数据
					}
					
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(RankActivity.this, "排名数据加载失败", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * 	配置个人信息
	 * 	@param		countData		用户个人信息bean
	 */
	public void drawUserInfo(RankDataBean.CountdataBean countData){
		
		
		tv_rank_username.setText(countData.getTruename());
		Glide.with(RankActivity.this).load(countData.getUsericon()).into(img_rank_usericon);
		tv_rank_order.setText(countData.getOrder()+"");
		tv_rank_score.setText(countData.getScore()+"");

		// Sharing and playback are hidden when the score is 0, when Rank_Type is 5 or when it is
		// 100 or more.
		if(countData.getScore() == 0 //0分数
			 || Rank_Type == 5
			 || Rank_Type >= 100
					){
			//不显示分享
			img_rank_share.setVisibility(View.GONE);
			rl_rank_playmyrecord.setVisibility(View.GONE);
		}

		// The performance value is a fraction string: "0.5" gives 50.0 and the text "50.0%". A
		// null or non-numeric value throws before the rate text and URLs are set.
		float performanceFloat = Float.parseFloat(countData.getPerformance());
		
		performance = (performanceFloat * 100) +"%";
		String tmpCongratulation = "恭喜您已成功打败 " + performance + " 的用户";
		
		SpannableStringBuilder builder = new SpannableStringBuilder(tmpCongratulation);
		// Finds the percentage inside the sentence so that only that part is colored orange.
		int startIndex = tmpCongratulation.indexOf(performance, 0);
		int endIndex = startIndex + performance.length();
		builder.setSpan(new ForegroundColorSpan(Color.parseColor("#FF6600")), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		tv_rank_rate.setText(builder);
		
		mediaUrl = countData.getMp3url();
		shareUrl = countData.getSharelink();
	}
	
	
	/**
	 * 	Fragment适配器
	 */
	class FragmentAdapter extends FragmentPagerAdapter {
		/**
		 * Keeps the activity's list object itself, so pages added to that list are what getCount
		 * and getItem see.
		 */
		private List<Fragment> fragments; // 每个Fragment对应一个Page

		public FragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}

	/**
	 * 	分享到微信
	 * */
	public void share2Wx(boolean isToWxFriends){
		//分享页面
		WXWebpageObject webPaeg = new WXWebpageObject();
		webPaeg.webpageUrl = shareUrl;
		WXMediaMessage msg = new WXMediaMessage(webPaeg);
		msg.title = "我打败了" + performance + "的选手";
		msg.description = "DemoApp跟读";

		Bitmap thumb = Common.loadBitmapFromViewBySystem(img_rank_usericon);
		int size = thumb.getByteCount()/1024/1024;
		
		msg.thumbData = WXUtil.bitmap2Bytes(thumb, 32000);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// The Moments menu item passes true and gets WXSceneTimeline; the friend item passes false
		// and gets WXSceneSession (a chat).
		if(isToWxFriends){
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}else{
			req.scene = SendMessageToWX.Req.WXSceneSession;
		}
		App.apiInstanceIWX.sendReq(req);
	}
	
	/**
	 * Builds a transaction id from the type plus the current time in milliseconds, such as
	 * "webpage" followed by the digits; a null type gives the digits alone.
	 */
	private String buildTransaction(final String type) {   
		   return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

}
