/*
 * Builds the user's account page. Each time the page resumes it either hides the account rows for
 * a logged-out user or shows them and calls refresh. refresh posts a get_user_info request and
 * fills the VIP orders, the test row, and the phone and WeChat bind rows from the JSON reply. It
 * also stores bindPhone and wxState, which the click handlers bindPhone and bindWx later branch
 * on. Each server request first posts Person_Fragment_Working to the parent handler, and the
 * unbind flows end by calling refresh again to redraw the page.
 */
package com.evvino.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pc.ioc.inject.InjectListener;
import com.android.pc.ioc.inject.InjectMethod;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.view.listener.OnClick;
import com.android.pc.util.Handler_Inject;
import com.evvino.R;
import com.evvino.activity.BindPhoneActivity;
import com.evvino.activity.EditInfoActivity;
import com.evvino.activity.LeadSettingActivity;
import com.evvino.activity.PurchaseActivity;
import com.evvino.activity.SettingPwdActivity;
import com.evvino.activity.TestInfoActivity;
import com.evvino.activity.WordBookActivity;
import com.evvino.application.App;
import com.evvino.application.StringHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint's ValidFragment check is suppressed because the class has a non-default constructor, which
 * the system does not call when it recreates the fragment.
 */
@SuppressLint("ValidFragment")
public class PersonFragment extends BaseFragment {

	/**
	 * Read by the VIP row click to choose between a toast and the purchase page; setVIPState sets
	 * it to false on every successful user-info reply.
	 */
	public boolean IsVip=false;
	/**
	 * Assigned from outside; refresh shows its versionName, or an empty label while it is null.
	 */
	public PackageInfo version = null;
	@InjectView(R.id.rl_person_edit_info) RelativeLayout rl_person_edit_info;
	@InjectView(R.id.rl_person_vip) RelativeLayout rl_person_vip;
	@InjectView(R.id.rl_study_test) RelativeLayout rl_study_test;
	@InjectView(R.id.rl_word_report) RelativeLayout rl_word_report;
	@InjectView(R.id.rl_lead_setting) RelativeLayout rl_lead_setting;

	@InjectView(R.id.rl_person_test) RelativeLayout rl_person_test;
	@InjectView(R.id.rl_person_bind_phone) RelativeLayout rl_person_bind_phone;
	@InjectView(R.id.rl_person_bind_wx) RelativeLayout rl_person_bind_wx;
	@InjectView(R.id.rl_person_set_pwd) RelativeLayout rl_person_set_pwd;

	@InjectView(R.id.tv_me_nickname) TextView tv_me_nickname;
	@InjectView(R.id.tv_person_login) TextView tv_person_login;
	@InjectView(R.id.tv_person_vip) TextView tv_person_vip;
	@InjectView(R.id.tv_person_order_title) TextView tv_person_order_title;
	@InjectView(R.id.tv_person_order_info) TextView tv_person_order_info;

	@InjectView(R.id.tv_person_bind_phone) TextView tv_person_bind_phone;
	@InjectView(R.id.tv_person_bind_wx) TextView tv_person_bind_wx;

	@InjectView(R.id.tv_version) TextView tv_version;

	/**
	 * Message code posted to hParentHandler before each server request starts: in refresh, the
	 * WeChat bind request and both unbind requests.
	 */
	public static final int Person_Fragment_Working = 799;

	Handler hParentHandler;

	@SuppressLint("ValidFragment")
	public PersonFragment(Handler h)
	{
		// This constructor sets hParentHandler, which refresh and the bind flows send
		// messages to. A fragment built with the no-arg constructor gets a local handler
		// whose messages nobody receives.
		this.hParentHandler = h;
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so this constructor must run on a thread
	 * that has one, such as the main thread.
	 */
	public PersonFragment() {
		this.hParentHandler = new Handler();
	}

	/**
	 * True when the account has no mobile bound, so a click opens BindPhoneActivity; false makes a
	 * click offer to unbind. Until the first reply it stays false.
	 */
	private boolean bindPhone = false;
	/**
	 * Holds the server's wxState code: 1, 2 and 3 each give the WeChat row its own label and click
	 * action, and any other value hides it. It is 0 until the first reply, so bindWx does nothing
	 * before then.
	 */
	private int wxState = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View rootView = inflater.inflate(R.layout.fragment_person, container, false);
		// Fills every @InjectView field and wires click; this must happen before onResume, which
		// touches those views.
		Handler_Inject.injectFragment(this, rootView);
		return rootView;
	}

	/**
	 * Reloads the account data from the server and redraws the page from the reply; it is called
	 * from onResume and after each unbind.
	 */
	public void refresh()
	{
		hParentHandler.sendEmptyMessage(Person_Fragment_Working);
		if(version != null)
		{
			// For example, a versionName of 2.1 puts 2.1 after the fixed prefix.
			tv_version.setText(String.format("版本：%s", version.versionName));
		}
		else
		{
			tv_version.setText("");
		}
		// The helpers getJSONInt, getJSONString and getJSONArray read fields from the parsed reply
		// that StringHandler passes to onJSONObject.
		App.getHttp("https://service.example/service/", new StringHandler(){

			private void setVIPState()
			{
				JSONArray orders = getJSONArray("order");
				tv_person_vip.setText("购买会员");
				StringBuilder orderS = new StringBuilder();
				// Each order adds a quoted name, its end date and a blank line; an entry that
				// throws JSONException is skipped, so one bad order does not drop the others.
				for(int i = 0; i < orders.length(); i++)
				{
					try {
						JSONObject o = orders.getJSONObject(i);
						orderS.append("\"").append(o.getString("name")).append("\" \t到期时间 ").append(o.getString("endDate")).append("\n\n");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// With no usable orders the title is hidden and the text cleared, so stale orders
				// from an earlier reply do not stay on screen.
				if(orderS.length() > 0)
				{
					tv_person_order_title.setVisibility(View.VISIBLE);
					tv_person_order_info.setText(orderS);
				}
				else
				{
					tv_person_order_title.setVisibility(View.GONE);
					tv_person_order_info.setText("");
				}

				IsVip = false;
			}


			private void setBindPhone()
			{
				String userName = getJSONString("UserName");
				String phone = getJSONString("LoginMobile");
				// A phone equal to the user name means the account logs in by that number, so the
				// row is hidden and bindPhone keeps its previous value.
				if(phone != null && phone.equals(userName))
				{
					rl_person_bind_phone.setVisibility(View.GONE);
					return;
				}
				else if(phone != null && phone.equals(""))
				{
					// An empty LoginMobile means no phone is bound, so the row offers binding.
					bindPhone = true;
					tv_person_bind_phone.setText("绑定手机号");
				}
				else
				{
					// Any other value is a bound number, so the row offers to unbind it and shows
					// the number.
					bindPhone = false;
					tv_person_bind_phone.setText(String.format("解除手机号邦定(%s)", phone));
				}
				rl_person_bind_phone.setVisibility(View.VISIBLE);
			}

			private void setBindWx()
			{
				wxState = getJSONInt("wxState");
				String userName = getJSONString("UserName");
				getJSONString("LoginMobile");
				// Code 1 is the only WeChat branch that shows the bare nickname; codes 2 and 3
				// append the user name in parentheses.
				if(wxState == 1)
				{
					tv_person_bind_wx.setText("绑定用户");
					rl_person_bind_wx.setVisibility(View.VISIBLE);
					rl_person_edit_info.setVisibility(View.VISIBLE);
					rl_person_set_pwd.setVisibility(View.GONE);
					tv_me_nickname.setText(String.format("%s", getJSONString("NickName")));
				}
				else if(wxState == 2)
				{
					tv_person_bind_wx.setText("绑定微信");
					rl_person_bind_wx.setVisibility(View.VISIBLE);
					rl_person_edit_info.setVisibility(View.VISIBLE);
					rl_person_set_pwd.setVisibility(View.GONE);
					tv_me_nickname.setText(String.format("%s (%s)", getJSONString("NickName"), userName));
				}
				else if(wxState == 3)
				{
					tv_person_bind_wx.setText(String.format("解除微信绑定 - %s", getJSONString("wxNick")));
					rl_person_bind_wx.setVisibility(View.VISIBLE);
					rl_person_edit_info.setVisibility(View.VISIBLE);
					rl_person_set_pwd.setVisibility(View.GONE);
					tv_me_nickname.setText(String.format("%s (%s)", getJSONString("NickName"), userName));
				}
				else
				{
					rl_person_bind_wx.setVisibility(View.GONE);
					rl_person_edit_info.setVisibility(View.GONE);
					rl_person_set_pwd.setVisibility(View.GONE);
					tv_me_nickname.setText(String.format("%s (%s)", getJSONString("NickName"), userName));
				}
			}

			@Override
			public void onJSONObject(JSONObject jsonObject) {
				// Any non-zero code shows the server's desc text. Both branches post 1002 to the
				// parent handler after the reply is handled.
				if(getJSONInt("code") != 0)
				{
					Toast.makeText(getActivity(), getJSONString("desc"), Toast.LENGTH_SHORT).show();
					hParentHandler.sendEmptyMessage(1002);
				}
				else
				{
					setVIPState();
					// IsInspirit decides the test row, overriding the VISIBLE that onResume set
					// just before.
					rl_person_test.setVisibility(getJSONInt("IsInspirit") == 1 ? View.VISIBLE : View.GONE);
					setBindPhone();
					setBindWx();
					hParentHandler.sendEmptyMessage(1002);
				}
				// Cookies are saved after every reply, including error replies.
				App.saveCookiesToManager(activity);
			}
			
		}, "action", "get_user_info");
	}

	@Override
	public void onResume() {
		super.onResume();	
		// A login UID of 0 is treated as logged out: rows are hidden and no request is sent.
		if(App.app.getLoginUID() == 0)
		{
			rl_person_edit_info.setVisibility(View.GONE); 
			tv_person_login.setText("点击登录");

			rl_person_vip.setVisibility(View.GONE); 
			rl_study_test.setVisibility(View.GONE); 
			rl_word_report.setVisibility(View.GONE); 
			rl_lead_setting.setVisibility(View.GONE); 

			rl_person_test.setVisibility(View.GONE); 
			rl_person_bind_phone.setVisibility(View.GONE); 
			rl_person_bind_wx.setVisibility(View.GONE); 
			rl_person_set_pwd.setVisibility(View.GONE); 
			tv_person_order_title.setVisibility(View.GONE); 
			tv_person_order_info.setText(""); 
			
		}
		else
		{
			rl_person_vip.setVisibility(View.VISIBLE); 
			rl_study_test.setVisibility(View.VISIBLE); 
			rl_word_report.setVisibility(View.VISIBLE); 
			rl_lead_setting.setVisibility(View.VISIBLE); 
			rl_person_test.setVisibility(View.VISIBLE); 
			
			tv_person_login.setText("退出登录");
			// The server call runs only for a logged-in user, and its reply then refines the rows
			// shown above.
			refresh();
		}
	}

	/**
	 * One handler serves every listed row and dispatches on the clicked view's id.
	 */
	@InjectMethod(@InjectListener(
			ids = {R.id.rl_person_edit_info, R.id.rl_person_vip, R.id.rl_person_logout,
					R.id.rl_study_test, R.id.rl_word_report, R.id.rl_lead_setting, R.id.rl_make_phone,
					R.id.rl_person_test, R.id.rl_person_bind_phone, R.id.rl_person_bind_wx,
			R.id.rl_person_set_pwd, R.id.rl_privacy},
			listeners = OnClick.class))
	private void click(View view) {

		Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.rl_lead_setting: //设置
		{ 
			intent.setClass(getActivity(), LeadSettingActivity.class);
			startActivity(intent); 
			break;
		}
		case (R.id.rl_person_edit_info): //编辑个人信息
		{
			EditInfoActivity.mLoginHandler = null;
			Intent intent1 = new Intent();
			intent1.setClass(getActivity(), EditInfoActivity.class);
			startActivity(intent1);
			break;
		}
		case (R.id.rl_person_set_pwd): //设置密码
		{
			// SettingPwdActivity reads this static field, so it must be set before the activity
			// starts; bindWx sets it to 1 for its own flow.
			SettingPwdActivity.workState = 0;
			intent.setClass(getActivity(), SettingPwdActivity.class);
			startActivity(intent);
			break;
		}
		case (R.id.rl_person_bind_phone): //绑定手机
		{
			bindPhone();
			break;
		}
		case (R.id.rl_person_bind_wx): //绑定微信
		{
			bindWx();
			break;
		}
		case (R.id.rl_person_logout): //登出
		{
			App.dealLogOut();
			// Calling onResume again redraws the page in its logged-out state straight after
			// logout.
			onResume();
			break;
		}
		case (R.id.rl_study_test): //学情测试
		{
			// Relies on the label that setBindPhone writes: a visible row showing the bind text
			// means no phone is bound, so the test is blocked.
			if(rl_person_bind_phone.getVisibility() != View.GONE && tv_person_bind_phone.getText().toString().equals("绑定手机号"))
			{
				App.makeToast("请先绑定手机号，再进行学情测评。");
			}
			else
				PurchaseActivity.startNewWebViewActivity(getActivity(), 2);
			break;
		}  
		case (R.id.rl_word_report): //单词报告
		{
			intent.setClass(getActivity(), WordBookActivity.class);
			startActivity(intent); 
			break;
		} 
		case (R.id.rl_person_vip): //会员购买
		{
			if(IsVip)
				Toast.makeText(getActivity(), "您已经是会员！", Toast.LENGTH_SHORT).show();
			else
				PurchaseActivity.startNewWebViewActivity(getActivity(), 0);
			break;
		} 
		case (R.id.rl_person_test): //测试信息
		{
			intent.setClass(getActivity(), TestInfoActivity.class);
			startActivity(intent);
			break;
		} 
		case (R.id.rl_make_phone): //拨打电话
		{
			Intent intent3 = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:400-000-0000"));
			// Starts the dialer in a new task.
			intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			startActivity(intent3); 
			break;
		} 
		case (R.id.rl_privacy): //隐私政策
		{
			PurchaseActivity.startNewWebViewActivity(getActivity(), 3);
			break;
		} 
		}
	}

	/**
	 * Does nothing unless the WeChat app is installed. Code 1 opens SettingPwdActivity with
	 * workState 1, code 2 sends a WeChat user-info request tagged WX_BIND_CALL, and code 3
	 * confirms with the row's own label, then unbinds and calls refresh when the server answers.
	 */
	private void bindWx() {
		if(App.checkWXAppInstalled(this.activity))
		{
			if(wxState == 1)
			{
				SettingPwdActivity.workState = 1;
				Intent intent1 = new Intent();
				intent1.setClass(getActivity(), SettingPwdActivity.class);
				startActivity(intent1);
			}
			else if(wxState == 2)
			{
				hParentHandler.sendEmptyMessage(Person_Fragment_Working);
				App.sendWXRequest(App.WX_API_USER_INFO, "WX_BIND_CALL");
			}
			else if(wxState == 3)
			{
				App.showAlertDialog(activity, "" + tv_person_bind_wx.getText(), "取消", "确定", new StringHandler(){
					@Override
					public void onOK() {
						hParentHandler.sendEmptyMessage(Person_Fragment_Working);
						App.getHttp("https://service.example/service/", new StringHandler(){

							@Override
							public void onMessage(String msg) {
								PersonFragment.this.refresh();
							}
							
						}, "action", "un_bind_wx_user");
					}
				});
			}
		}
	}

	/**
	 * Opens the bind screen when no phone is bound; otherwise asks for confirmation using the row
	 * label plus a question mark, then unbinds.
	 */
	private void bindPhone() {
		if(this.bindPhone)
		{
			Intent intent1 = new Intent();
			intent1.setClass(getActivity(), BindPhoneActivity.class);
			startActivity(intent1);
		}
		else
		{
			App.showAlertDialog(activity, tv_person_bind_phone.getText() + "?", "取消", "确定", new StringHandler(){
				@Override
				public void onOK() {
					hParentHandler.sendEmptyMessage(Person_Fragment_Working);
					// Unbinding is sent as bindmobile with an empty mobile value. refresh runs
					// whatever code comes back, so the row always shows the server's current
					// state.
					App.getHttp("https://service.example/service/", new StringHandler() {

						@Override
						public void onJSONObject(JSONObject jsonObject) {
							if(getJSONInt("code") != 0)
							{
								Toast.makeText(getActivity(), getJSONString("desc"), Toast.LENGTH_SHORT).show();
							}
							else
								Toast.makeText(getActivity(), "解绑成功！", Toast.LENGTH_SHORT).show();
							PersonFragment.this.refresh();
						}

					}, "action", "bindmobile", "mobile", "");
				}
			});
		}
	}
}
